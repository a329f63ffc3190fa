/*
 * Runs an account verification request (password reset or account activation) against the remote
 * service off the UI thread while a progress dialog is shown. onPreExecute picks the dialog text
 * from the request type and shows the dialog, doInBackground calls the service up to three times
 * and turns its reply into a RequestResult, and onPostExecute closes the dialog and hands that
 * result to the listener held by the request. The activity and the request given to the
 * constructor are used by all three steps.
 */
package uk.co.zenretia.mentor.core.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.interfaces.IAccountVerificationRequestReciever;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.AccountVerificationType;
import uk.co.zenretia.reachlib.ReachError;
import uk.co.zenretia.reachlib.ReachErrorCode;
import uk.co.zenretia.reachlib.ReachService;

public class AccountVerificationAsync extends
		AsyncTask<Void, String, RequestResult> {

	private Activity activity;
	private MaterialDialog progressDialog;
	private AccountVerificationRequest request;
	/**
	 * Stays null when the request type is neither PasswordReset nor VerifyAndSetPassword, so the
	 * dialog is then built with null content.
	 */
	private String operationDescription;

	public AccountVerificationAsync(Activity activity,
			AccountVerificationRequest request,
			IAccountVerificationRequestReciever listener) {

		this.activity = activity;
		this.request = request;
	}

	@Override
	protected void onPreExecute() {

		if (request.requestObject().type == AccountVerificationType.PasswordReset) {
			operationDescription = activity
					.getString(R.string.requesting_password_reset);
		} else if (request.requestObject().type == AccountVerificationType.VerifyAndSetPassword) {
			operationDescription = activity
					.getString(R.string.requesting_account_activation);
		}

		progressDialog = new MaterialDialog.Builder(activity)
				.content(operationDescription).progress(true, 0).show();
		super.onPreExecute();
	}

	@Override
	protected RequestResult doInBackground(Void... params) {

		RequestResult requestResult = new RequestResult();
		requestResult.isValid = true;

		int retry = 0;
		int RETRY_LIMIT = 3;

		// Only a thrown exception leads to another attempt; any reply, success or error, reaches
		// the break and ends the loop.
		while (retry < RETRY_LIMIT) {

			try {

				ReachService reachService = new ReachService(request.endpoint(),
						MyPreferences.getSecret());
				ReachError response = reachService
						.RequestAccountVerification(request.requestObject());

				// A null reply, or one with neither an error code nor a message, counts as
				// success; && binds tighter than ||, so a null reply never reaches the field
				// reads.
				if (response == null || response.errorCode == null
						&& response.message == null) {
					// success, even after an attempt that threw
					requestResult.isValid = true;
					Log.d("API",
							"Successfully requested account verification for user");
				} else {

					// either errorCode or errorMessage can return an error
					if (response.errorCode == ReachErrorCode.USERNOTFOUND) {

						requestResult.isValid = false;
						requestResult.errorCode = ReachErrorCode.USERNOTFOUND;

						Log.d("API",
								"Account verification request failed, unknown username or email address.");

					} else if (response.errorCode == ReachErrorCode.ACCOUNTHASNOEMAIL) {

						requestResult.isValid = false;
						requestResult.errorCode = ReachErrorCode.ACCOUNTHASNOEMAIL;

						Log.d("API",
								"Account verification request failed, your account has not been configured with an email address.");
					} else if (response.errorCode == ReachErrorCode.ACCOUNTLOCKED) {

						requestResult.isValid = false;
						requestResult.errorCode = ReachErrorCode.ACCOUNTLOCKED;

						Log.d("API",
								"Account verification request failed, the user's account is locked, and admin intervention is required.");
					} else if (response.errorCode == ReachErrorCode.INSSOMODE) {

						requestResult.isValid = false;
						requestResult.errorCode = ReachErrorCode.INSSOMODE;

						Log.d("API",
								"Account verification request failed, the endpoint is in SSO mode.");
					} else if (response.errorCode == ReachErrorCode.REGISTEREDEMAILVERIFICATIONNOTALLOWED) {

						requestResult.isValid = false;
						requestResult.errorCode = ReachErrorCode.REGISTEREDEMAILVERIFICATIONNOTALLOWED;

						Log.d("API",
								"Account verification request failed, registered email verification not allowed for this endpoint.");
					} else {

						// Reached for any other error code, or for a reply that has only a
						// message, and leaves errorCode unset on the result.
						requestResult.isValid = false;
						Log.d("API", "Account verification request failed.");
					}
				}
				break; // request went through, no retry needed

			} catch (Exception e) {
				// If all three attempts throw, the task returns with isValid false; a later
				// attempt that succeeds sets it back to true.
				requestResult.isValid = false;

				Log.e("Luminosity", "Error: " + e.getMessage());
			}

			retry++;
		}

		return requestResult;
	}

	@Override
	protected void onPostExecute(RequestResult result) {

		// When the activity is finishing, the dialog is not cancelled and the listener is not
		// called, so the caller gets no callback at all.
		if (!activity.isFinishing()) {
			progressDialog.cancel();
			request.listener().onAccountVerificationRequestFinished(result);
		}

		super.onPostExecute(result);
	}

}
