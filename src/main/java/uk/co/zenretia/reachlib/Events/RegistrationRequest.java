/*
 * Fields for registering a new user account, including group names and free-form profile key-value
 * pairs.
 */
package uk.co.zenretia.reachlib.Events;

import java.util.Collection;
import java.util.Map;

public class RegistrationRequest
{
    public String username;
    public String firstName;
    public String surname;
    public String emailAddress;
    public String password;
    public String timeZoneID;
    public Collection<String> groups;
    public Map<String , String> profile;
}
