// Stand-in for the Auth0 Android SDK's AuthenticationAPIClient: not the real library. userInfo
// answers the profile that Auth0.issueToken stored for the token, on a background thread
// (AsyncTask.THREAD_POOL_EXECUTOR) as the real client does; an unknown token fails.
package com.auth0.android.authentication;

import android.os.AsyncTask;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.UserProfile;

public class AuthenticationAPIClient {

    private final Auth0 account;

    public AuthenticationAPIClient(Auth0 account) {
        this.account = account;
    }

    public UserInfoRequest userInfo(String accessToken) {
        return new UserInfoRequest(accessToken);
    }

    public class UserInfoRequest {

        private final String accessToken;

        UserInfoRequest(String accessToken) {
            this.accessToken = accessToken;
        }

        public void start(final BaseCallback<UserProfile> callback) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    UserProfile profile = Auth0.profileFor(accessToken);
                    if (profile != null) {
                        callback.onSuccess(profile);
                    } else {
                        callback.onFailure(new Auth0Exception("Unauthorized: invalid access token for " + account.getDomain()));
                    }
                }
            });
        }
    }
}
