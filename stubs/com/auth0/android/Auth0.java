// Stand-in for the Auth0 Android SDK's Auth0 account: not the real library. No sign-in service is
// called: the app's stand-in login screen (activities/Auth0LoginActivity) issues a token here for
// the user it signs in, and AuthenticationAPIClient.userInfo answers that user's profile for it.
package com.auth0.android;

import com.auth0.android.result.UserProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Auth0 {

    private static final Map<String, UserProfile> profiles = new ConcurrentHashMap<>();

    private final String domain;

    public Auth0(String clientId, String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Not in the real library: issues an access token for a signed-in user whose profile has one
     * identity with the given id and the given extra info (may be null). userInfo(token) answers
     * that profile; any other token fails.
     */
    public static String issueToken(String identityId, Map<String, Object> extraInfo) {
        String token = UUID.randomUUID().toString();
        profiles.put(token, new UserProfile(identityId, extraInfo));
        return token;
    }

    /** The profile issued for a token, or null for an unknown, empty or null token. */
    public static UserProfile profileFor(String accessToken) {
        return accessToken == null ? null : profiles.get(accessToken);
    }
}
