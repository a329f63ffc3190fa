package uk.co.zenretia.mentor.core.entities.auth;

import java.io.Serializable;

/**
 * Sign-in settings loaded from the auth object in config.json. AuthModelDeserializer picks the
 * concrete subclass.
 */
public abstract class AuthModelBase implements Serializable
{
    public String endpoint;
    public boolean requireAppPassword;
    public boolean requireAppPin;
}
