package uk.co.zenretia.mentor.core.services;

import android.app.Activity;
import android.os.AsyncTask;

import uk.co.zenretia.mentor.core.interfaces.IGetLRSConfigListener;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.ReachService;

/**
 * Fetches the user-specific LRS endpoint and auth token.
 */
public class GetLRSConfigAsync extends AsyncTask<Void, String, LrsConfigResponse> {

    IGetLRSConfigListener listener;
    String username;
    Activity activity;

    public GetLRSConfigAsync(Activity activity, String username, IGetLRSConfigListener listener)
    {
        this.activity = activity;
        this.username = username;
        this.listener = listener;
    }

    protected LrsConfigResponse doInBackground(Void... params)
    {
        LrsConfigResponse lrsConfig = null;
        // An empty or null username skips the request and yields null.
        if (username != null && username.length() > 0) {
            // Get the user specific LRS endpoint and auth token
            ReachService reachService = new ReachService(MyPreferences.getHostName(activity), MyPreferences.getSecret());

            try {

                lrsConfig = reachService.GetLrsConfig(username);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lrsConfig;
    }

    protected void onPostExecute(LrsConfigResponse config)
    {
        // if the activity is still running, call the listener
        if (!activity.isFinishing())
        {
            // A null config is handed on too: the listener shows its error for it.
            listener.onLRSConfigDownloaded(config);
        }
        super.onPostExecute(config);
    }
}
