/*
 * Contact details that Gson fills by field name from the contactInfo object in config.json.
 */
package uk.co.zenretia.mentor.core.entities.config;

import java.io.Serializable;

public class ContactInfoConfig implements Serializable
{
    public String phoneNumber, emailAddress, emailSubject;
}
