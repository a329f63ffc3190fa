/*
 * Posts a notification registration to its endpoint as JSON with basic authentication on a
 * background thread, and marks the user as registered in preferences when the server answers 202
 * Accepted. Status codes and errors are sent to the analytics helper and logged, and the task
 * result is always null.
 */
package uk.co.zenretia.mentor.core.services;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

import uk.co.zenretia.mentor.core.entities.RegisterNotificationAction;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;

public class RegisterForNotificationsAsync extends AsyncTask<RegisterNotificationAction, Void, Boolean> {
    final boolean DEBUG;
    final HttpRequestFactory requestFactory;

    public RegisterForNotificationsAsync() {
        DEBUG = false;
        // The initializer sets a Gson JSON parser on each request this factory builds, so
        // responses can be parsed as JSON.
        requestFactory = new NetHttpTransport()
                .createRequestFactory(new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                        request.setParser(new JsonObjectParser(new GsonFactory()));
                    }
                });
    }

    @Override
    protected Boolean doInBackground(RegisterNotificationAction... params) {
        // Only the first action is sent; any further arguments are ignored.
        final RegisterNotificationAction notificationRegistration = params[0];

        final GenericUrl url = new GenericUrl(notificationRegistration.endpoint);

        try {
            HttpRequest request = requestFactory.buildPostRequest(url, new JsonHttpContent(new GsonFactory(), notificationRegistration.request));

            final BasicAuthentication auth = new BasicAuthentication(notificationRegistration.username, notificationRegistration.password);

            // intercept adds the basic Authorization header to this one request, because the
            // factory adds no authentication of its own.
            auth.intercept(request);

            final HttpResponse response = request.execute();
            final int code = response.getStatusCode();

            FlurryHelper.trackNotificationRegistration(code);

            // Only 202 counts as success; any other status that reaches here, including 200,
            // leaves the preference unset.
            if(code == HttpStatusCodes.STATUS_CODE_ACCEPTED) {
                Log.d("RFNA", "Success registering for notifications");
                MyPreferences.setIsUserRegisteredForNotifications(notificationRegistration.applicationContext, true);
            } else {
                Log.e("RFNA", String.format("Error registering for notifications: %d", code));
            }
        } catch (Exception ex) {
            Log.e("RFNA", "Error registering for notifications", ex);
            FlurryHelper.trackNotificationRegistrationError(ex.toString());
        }
        return null;
    }
}
