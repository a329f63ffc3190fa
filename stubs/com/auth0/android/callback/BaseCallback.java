// Stand-in for the Auth0 Android SDK's BaseCallback: not the real library.
package com.auth0.android.callback;

import com.auth0.android.Auth0Exception;

public interface BaseCallback<T> {

    void onSuccess(T payload);

    void onFailure(Auth0Exception error);
}
