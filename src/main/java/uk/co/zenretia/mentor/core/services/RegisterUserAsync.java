/*
 * Registers a new user through ReachService while a spinning progress dialog is shown, then maps
 * the service's reply to a UserRegistrationResultType and passes it to the request's listener on
 * the UI thread. onPreExecute shows the dialog, doInBackground stores the request and makes the
 * call, and onPostExecute closes the dialog and reports the result.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.ReachError;
import uk.co.zenretia.reachlib.ReachErrorCode;
import uk.co.zenretia.reachlib.ReachService;
import uk.co.zenretia.reachlib.UserRegistrationResultType;

public class RegisterUserAsync extends AsyncTask<RegisterUserRequest, String, UserRegistrationResultType> {
	private MaterialDialog progressDialog;
	private RegisterUserRequest req;
	private Context context;
	
	public RegisterUserAsync(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new MaterialDialog.Builder(context)
			.content(R.string.registering_user)
			.progress(true, 0)
			.widgetColorRes(R.color.dialog_button_color)
			.show();

		super.onPreExecute();
	}

	@Override
	protected UserRegistrationResultType doInBackground(RegisterUserRequest... params) {
		// Kept in a field because onPostExecute needs the listener it carries.
		req = params[0];
		int maxAttempts = 3;
		UserRegistrationResultType requestResult = UserRegistrationResultType.UNKNOWN;
		// Up to three attempts are made, but only an exception causes a retry, and any reply, even
		// an unmapped error code, breaks out. Example: two exceptions and then success give
		// USER_CREATED, while three exceptions or an unmapped error leave UNKNOWN.
		for (int i = 0; i < maxAttempts; i++) {
			try {
				ReachService service = new ReachService(req.endpoint(), MyPreferences.getSecret());

				ReachError result = service.RegisterUser(req.userRequest());
				if (result == null) {
					requestResult = UserRegistrationResultType.USER_CREATED;
					Log.d("API", "Successfully registered user");
				} else if (result.errorCode == ReachErrorCode.USERNAMEINUSE) {
					requestResult = UserRegistrationResultType.EMAIL_ADDRESS_IN_USE;
					Log.d("API", "User registration result: " + result.errorCode.toString());
				} else if (result.errorCode == ReachErrorCode.COULDNOTCREATEUSER) {
					requestResult = UserRegistrationResultType.COULD_NOT_CREATE_USER;
					Log.d("API", "User registration result: " + result.errorCode.toString());
				}
				break;
			} catch (Exception e) {
				Log.e("Luminosity", "Error: " + e.getMessage());
			}
		}
		return requestResult;
	}

  @Override
  protected void onPostExecute(final UserRegistrationResultType result) {
	  progressDialog.cancel();
      req.listener().onRegistrationFinished(result);
      super.onPostExecute(result);
  }

}
