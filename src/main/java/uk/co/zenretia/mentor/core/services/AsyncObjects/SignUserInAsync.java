/*
 * Signs a user in on a background thread and hands the response to the listener on the UI thread.
 * doInBackground builds a request from the username, with the sign-in context sent as the
 * platform, and returns null when the username is empty or the call throws. onPostExecute calls
 * the listener only with a non-null response.
 */
package uk.co.zenretia.mentor.core.services.AsyncObjects;

import android.content.Context;
import android.os.AsyncTask;

import uk.co.zenretia.mentor.core.interfaces.IUserSignInListener;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.ReachService;
import uk.co.zenretia.reachlib.v4Catalogue.UserSignInRequest;
import uk.co.zenretia.reachlib.v4Catalogue.V4UserSignInResponse;

public class SignUserInAsync extends AsyncTask<Void, String, V4UserSignInResponse> {

    private Context context;
    private String username;
    private String signInContext;
    private IUserSignInListener listener;

    public SignUserInAsync(Context context, String username, String signInContext, IUserSignInListener listener){
        this.context = context;
        this.username = username;
        this.signInContext = signInContext;
        this.listener = listener;
    }

    @Override
    protected V4UserSignInResponse doInBackground(Void... params) {

        V4UserSignInResponse response = null;

        if (username != null && username.length() > 0){
            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            try {
                UserSignInRequest data = new UserSignInRequest();
                data.username = username;
                data.platform = signInContext;
                // Any exception from this call is printed and swallowed, so a failed call and an
                // empty username both reach onPostExecute as null.
                response = service.SignUserIn(data);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(V4UserSignInResponse result) {

        // A null result skips the listener entirely, so it only ever receives non-null responses.
        if (result != null){
            listener.userSignInFinished(result);
        }
        super.onPostExecute(result);
    }
}
