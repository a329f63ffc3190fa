package uk.co.zenretia.mentor.core.entities;

import android.content.Context;

/**
 * One registration with the notification gateway: where to send it, its Basic-auth credentials and
 * the request body.
 */
public class RegisterNotificationAction {
    public String endpoint;
    public String username;
    public String password;
    public Context applicationContext;
    public RegisterNotificationRequest request;
}
