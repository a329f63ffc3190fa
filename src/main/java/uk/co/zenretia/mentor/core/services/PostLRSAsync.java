package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.os.AsyncTask;

import uk.co.zenretia.mentor.core.interfaces.IPostLrsListener;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.LrsConfigResponse;

/**
 * Sends the cached xAPI statements and states to the LRS in the background, then tells the
 * listener on the UI thread.
 */
public class PostLRSAsync extends AsyncTask<LrsConfigResponse, Void, Void> {

    private Context context;
    private IPostLrsListener listener;

    public PostLRSAsync(Context context, IPostLrsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(LrsConfigResponse... params) {
        try {
            TinCanCacheService.getInstance(context.getApplicationContext()).doSync(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onLRSSyncFinished();
    }
}
