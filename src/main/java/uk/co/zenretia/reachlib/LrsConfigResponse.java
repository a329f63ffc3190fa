/*
 * @Key lets the Google HTTP client's JSON parser fill these fields by their exact names.
 */
package uk.co.zenretia.reachlib;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class LrsConfigResponse implements Serializable {

    @Key public String AgentJSON;
    @Key public String AuthToken;
    @Key public String Endpoint;
    @Key public String UserId;

}
