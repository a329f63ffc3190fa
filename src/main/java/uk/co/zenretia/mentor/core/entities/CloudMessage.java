package uk.co.zenretia.mentor.core.entities;

import java.io.Serializable;

/**
 * A push message received from the gateway.
 */
public class CloudMessage implements Serializable {
    public String Message;
}
