/*
 * Checks a username and password against the remote service off the UI thread behind a progress
 * dialog, then passes the outcome to the login listener carried by the request. doInBackground
 * tries up to three times, retrying only when the call throws, and maps each exception message to
 * a result type; onPostExecute closes the dialog and calls onLogin with that type.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.AuthenticateResultType;
import uk.co.zenretia.reachlib.ReachService;

public class AuthenticateUserAsync extends
        AsyncTask<AuthenticateUserRequest, String, AuthenticateResultType> {

    private Context context;
    private MaterialDialog progressDialog;
    /**
     * Set in doInBackground from the first request passed to execute and read in onPostExecute,
     * which AsyncTask runs only after doInBackground returns; calling execute with no request
     * throws.
     */
    private AuthenticateUserRequest req;

    public AuthenticateUserAsync(Context context) {

        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        progressDialog = new MaterialDialog.Builder(context)
                .content(R.string.verifying_credentials).progress(true, 0).show();
        super.onPreExecute();
    }

    @Override
    protected AuthenticateResultType doInBackground(AuthenticateUserRequest... request) {

        //Only need to service one request at a time, grab first in array.
        req = request[0];

        AuthenticateResultType result = AuthenticateResultType.UNKNOWN;
        int retry = 0;
        int RETRY_LIMIT = 3;

        // After three attempts that all throw, the result is the one mapped from the last
        // exception's message.
        while (retry < RETRY_LIMIT) {

            try {

                ReachService reachService = new ReachService(req.endpoint(), MyPreferences.getSecret());

                result = reachService.Authenticate(req.username(), req.password());
                break; // Success don't need to retry
            } catch (Exception e) {

                Log.e("Luminosity", "Error: " + e.getMessage());
                FlurryHelper.trackLoginError(e.getMessage());

                // The type is chosen from the HTTP status at the start of the exception message; an
                // exception without a message gives UNKNOWN.
                if (e.getMessage() == null) {
                    result = AuthenticateResultType.UNKNOWN;
                } else if (e.getMessage().startsWith("404")) {
                    result = AuthenticateResultType.USER_NOT_FOUND;
                } else if (e.getMessage().startsWith("401")) {
                    result = AuthenticateResultType.UNAUTHENTICATED;
                } else if (e.getMessage().startsWith("500")) {
                    result = AuthenticateResultType.INVALID_PASSWORD;
                } else {
                    result = AuthenticateResultType.UNKNOWN;
                }
            }

            retry++;
        }

        return result;
    }

    @Override
    protected void onPostExecute(AuthenticateResultType result) {
        // Runs on the UI thread for every outcome, so onLogin is called once per execution,
        // including after three failed attempts.
        progressDialog.cancel();

        req.listener().onLogin(result);

        super.onPostExecute(result);
    }
}
