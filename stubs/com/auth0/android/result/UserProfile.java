// Stand-in for the Auth0 Android SDK's UserProfile: not the real library. It holds what
// GetStartedActivity reads: the extra info and the linked identities' ids.
package com.auth0.android.result;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfile {

    private final Map<String, Object> extraInfo;
    private final List<Identity> identities;

    public UserProfile(String identityId, Map<String, Object> extraInfo) {
        this.extraInfo = extraInfo != null ? new HashMap<>(extraInfo) : new HashMap<String, Object>();
        this.identities = Collections.singletonList(new Identity(identityId));
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public List<Identity> getIdentities() {
        return identities;
    }

    public static class Identity {

        private final String id;

        public Identity(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
