/*
 * Gateway connection settings that Gson fills by field name from the gatewayService object in
 * config.json.
 */
package uk.co.zenretia.mentor.core.entities.config;

import java.io.Serializable;

public class GatewayServiceConfig implements Serializable
{
    public String endpoint;
    public String scope;
    public String username;
    public String password;
}
