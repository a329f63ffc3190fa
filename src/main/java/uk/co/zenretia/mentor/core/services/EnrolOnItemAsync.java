/*
 * Sends one enrolment request to the server on a background thread and reports to a listener. The
 * listener hears enrolmentStarted on the UI thread before the call, then enrolmentComplete with
 * the server response, or null if the call threw.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.os.AsyncTask;

import uk.co.zenretia.mentor.core.interfaces.IEnrolmentListener;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Events.EnrolmentRequest;
import uk.co.zenretia.reachlib.Events.EnrolmentResponse;
import uk.co.zenretia.reachlib.ReachService;

public class EnrolOnItemAsync extends AsyncTask<Void, String, EnrolmentResponse> {

    protected Context context;
    protected IEnrolmentListener listener;
    protected EnrolmentRequest request;

    public EnrolOnItemAsync(Context context, IEnrolmentListener callback, EnrolmentRequest enrolmentRequest) {
        this.context = context;
        this.listener = callback;
        this.request = enrolmentRequest;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.enrolmentStarted();
    }

    @Override
    protected EnrolmentResponse doInBackground(Void... params) {

        // Prepare service for authenticated calls to REACH server
        ReachService service = new ReachService(
                MyPreferences.getHostName(context),
                MyPreferences.getSecret());

        EnrolmentResponse response = null;
        try {
            // Any exception is printed and swallowed, so response stays null.
            response = service.PerformEnrolment(MyPreferences.getUserName(context), request);
        } catch (Exception e) {
            e.printStackTrace();

        }

        return response;
    }

    @Override
    protected void onPostExecute(EnrolmentResponse enrolmentResponse) {
        super.onPostExecute(enrolmentResponse);
        // Listeners must handle a null response, which is what they receive when the call failed.
        listener.enrolmentComplete(enrolmentResponse);
    }
}
