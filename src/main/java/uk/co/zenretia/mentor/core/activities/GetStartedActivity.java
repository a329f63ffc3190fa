package uk.co.zenretia.mentor.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.UserProfile;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.dialogs.AccountActivationDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.AppPinDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.AppPinDialogState;
import uk.co.zenretia.mentor.core.dialogs.Auth0LoginDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.FormsLoginDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.PasswordResetDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.SetAppPasswordDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.UserRegistrationDialogFragment;
import uk.co.zenretia.mentor.core.entities.auth.Auth0Config;
import uk.co.zenretia.mentor.core.entities.auth.FormsAuth;
import uk.co.zenretia.mentor.core.entities.auth0.AuthenticationActivityResult;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IGetLRSConfigListener;
import uk.co.zenretia.mentor.core.interfaces.ILoginDialogListener;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.GetLRSConfigAsync;
import uk.co.zenretia.mentor.core.services.StoreTinCanMessageAsync;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public class GetStartedActivity extends BaseActivity implements ILoginDialogListener, IGetLRSConfigListener {

	private Button getStartedButton;
	private RelativeLayout loginTextLayout;
	private DialogFragment loginDialog;
	private boolean isFirstLoad = true;
	private boolean isServerFieldVisible = false;
	protected AppConfiguration config;
	private MaterialDialog progressDialog;
	private String username = null;
	private String endpoint = null;
	private ImageView companyLogo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		config = AppConfiguration.get(getAssets());
		endpoint = config.auth.endpoint;

        catalogueService = CatalogueService.getInstance(this);

		setContentView(R.layout.activity_get_started);
		
		getStartedButton = (Button) findViewById(R.id.get_started_button);
		loginTextLayout = (RelativeLayout) findViewById(R.id.login_relative_layout);
		companyLogo = (ImageView) findViewById(R.id.company_logo);

		getStartedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGetStartedButtons();

				showUserRegistrationDialog(endpoint);
			}
		});

		loginTextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A normal tap always hides the server field; only the logo long press turns it
				// on.
				isServerFieldVisible = false;

				hideGetStartedButtons();
				showLoginDialog();

			}
		});
		
		//Phones are always locked to portrait
		if (!isTablet()) {
			// Tablets keep free rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup customViewGroup = (ViewGroup) inflater.inflate(R.layout.custom_actionbar, null);

		ActionBar mActionBar = getSupportActionBar();

		// The action bar is hidden, so the title set below does not show while it stays hidden.
		mActionBar.hide();

		// The long press that opens the login dialog with the server field exists only when the
		// title is exactly "Agylia"; any other title is shown on the action bar instead.
		if(config.title.equals("Agylia")){
			companyLogo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					isServerFieldVisible = true;
					hideGetStartedButtons();
					showLoginDialog();
					return true;
				}
			});
		}
		else{
			mActionBar.setTitle(config.title);
		}

		isFirstLoad = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		//show the login dialog straight away when registration isn't available or Auth0 is used
		if(config.auth instanceof FormsAuth && (!((FormsAuth) config.auth).registrationEnabled)){
			hideGetStartedButtons();
			showLoginDialog();
		}
		else if (config.auth instanceof Auth0Config){
			showLoginDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		handleCallBackFromAuth0(resultCode, data);
	}

	@Override
	public void finishLogin(String endpoint, String userName) {

		// The host is saved before the password or PIN step, so it is kept even if the user leaves
		// that step.
		MyPreferences.setHostName(this, endpoint);

		this.username = userName;

		// An app password takes priority over a PIN. In both cases the LRS download waits until
		// the dialog reports back, for a password through onAppPasswordSet.
		if(config.auth.requireAppPassword){
			SetAppPasswordDialogFragment dialog = new SetAppPasswordDialogFragment();
			dialog.show(getSupportFragmentManager(), "SetAppPassword");
		}
		else if(config.auth.requireAppPin){
			AppPinDialogFragment dialog = new AppPinDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("DialogState", AppPinDialogState.CREATEPIN);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "SetAppPin");
		}
		else{

			GetLRSConfigAsync getLRSConfigTask = new GetLRSConfigAsync(this, userName, this);
			getLRSConfigTask.execute();
		}
	}

	@Override
	public void showUserRegistrationDialog(String endpoint) {


		this.endpoint = endpoint;

		UserRegistrationDialogFragment dialog = UserRegistrationDialogFragment.newInstance();
		dialog.setEndpoint(this.endpoint);
		dialog.show(getSupportFragmentManager(), "UserRegistration");
	}

	@Override
	public void showUserRegistrationDialog(String endpoint, String firstname, String surname, String email) {

		this.endpoint = endpoint;

		UserRegistrationDialogFragment dialog = UserRegistrationDialogFragment.newInstance();
		dialog.setInitialValues(endpoint, firstname, surname, email);
		dialog.setRetainInstance(true);
		dialog.show(getSupportFragmentManager(), "UserRegistration");
	}

	@Override
	public void showAccountActivationDialog(String endpoint) {

		// Unlike showPasswordResetDialog, this does no null check, so it expects the login dialog
		// to have been shown and added already.
		loginDialog.getDialog().hide();

		this.endpoint = endpoint;

		AccountActivationDialogFragment dialog = AccountActivationDialogFragment.newInstance();
		dialog.setEndpoint(this.endpoint);
		dialog.show(getSupportFragmentManager(), "AccountActivation");
	}

	@Override
	public void showPasswordResetDialog(String endpoint) {
		if (loginDialog.getDialog() != null)
			loginDialog.getDialog().hide();

		this.endpoint = endpoint;

		PasswordResetDialogFragment dialog = PasswordResetDialogFragment.newInstance();
		dialog.setEndpoint(this.endpoint);
		dialog.show(getSupportFragmentManager(), "PasswordReset");
	}

	/**
	 * Called when the LRS config associated to this learner has been downloaded. If the LRS was
	 * successfully downloaded set it and log the user in, otherwise show a dialog to explain the error
	 */
	@Override
	public void onLRSConfigDownloaded(LrsConfigResponse lrsConfig) {
		// The progress dialog only exists on the Auth0 path; on the forms path it is null or
		// already dismissed.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		
		if (lrsConfig != null) {
			// This stores the response in a field that finishLogin() reads and saves to
			// preferences.
			this.lrsConfig = lrsConfig;
			// lrsConfig must be set above, because finishLogin() saves it along with username.
			finishLogin();
		} else {
			new MaterialDialog.Builder(this).title(R.string.error).titleColorRes(R.color.dialog_title_color).content("Unable to download learner profile")
					.cancelable(false).positiveText(R.string.ok).positiveColorRes(R.color.dialog_button_color).show();
			// show the login dialog again if we weren't able to download the LRS
			this.showLoginDialog();
		}
	}

	/**
	 * Called if a user dismisses a dialog without logging in (i.e. If the back button is pressed)
	 */
	@Override
	public void dialogDismissed(String endpoint) {
		this.endpoint = endpoint;
		showGetStartedButtons();
	}

	@Override
	public void dialogDismissedShowLoginDialog() {
		// If the login fragment was shown before, re-show its hidden dialog so entered values
		// stay; otherwise build a new one.
		if (loginDialog.getDialog() != null)
			loginDialog.getDialog().show();
		else
			showLoginDialog();
	}

	/**
	 * Check we're coming back from auth0 with valid data or whether there was an error with authentication.
	 * If we're coming back with valid data then sync the user's profile to get their xAPI data.
	 * @param resultCode whether we have a response (Activity.RESULT_OK) or an error from auth0
	 * @param data the intent holding the authentication result
	 */
	private void handleCallBackFromAuth0(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			Toast.makeText(getBaseContext(), "Login Successful", Toast.LENGTH_LONG).show();

			progressDialog = new MaterialDialog.Builder(this)
					.content(R.string.downloading_learner_profile)
					.progress(true, 0)
					.cancelable(false)
					.widgetColorRes(R.color.dialog_button_color)
					.show();

			// The Auth0 branch needs an "AUTHENTICATION_RESULT" extra; without it result is null
			// and the next line throws before the try block can catch it.
			AuthenticationActivityResult result = (AuthenticationActivityResult) data.getSerializableExtra("AUTHENTICATION_RESULT");
			String accessToken = result.accessToken;

			// Obtain user profile with access token
			try {
				// This cast only holds when the app is configured for Auth0; with FormsAuth it
				// throws ClassCastException, which the catch turns into a stack trace and a
				// dismissed progress dialog.
				final Auth0Config authConfig = (Auth0Config)config.auth;
				Auth0 account = new Auth0(authConfig.clientID, authConfig.domain);
				AuthenticationAPIClient authentication = new AuthenticationAPIClient(account);
				authentication.userInfo(accessToken).start(
						new BaseCallback() {

							@Override
							public void onSuccess(Object payload) {
								// The dialog is dismissed before the payload type is checked, so a
								// payload that is not a UserProfile leaves the user on this screen
								// with no message.
								progressDialog.dismiss();

								if (payload instanceof UserProfile) {
									String userName;

									UserProfile userProfile = (UserProfile) payload;

									Object propertyValue = userProfile.getExtraInfo().get(authConfig.propertyName);
									userName = propertyValue != null ? propertyValue.toString() : "";

									// A property that is missing and one that is present but empty
									// both end up as "", so either case falls back to the first
									// linked identity.
									if(userName.isEmpty()){
										// identity may have a linked social login, fallback to that if the property isn't found
										userName = userProfile.getIdentities().get(0).getId();
									}

									// Login always goes through config.auth.endpoint here, not the
									// endpoint field, which dialogs may have replaced. The client
									// calls back on its own thread, so the login goes to the UI thread.
									final String user = userName;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finishLogin(config.auth.endpoint, user);
										}
									});
								}
							}

							@Override
							public void onFailure(Auth0Exception error) {
								// Failed with error
								progressDialog.dismiss();
							}
						}
				);

			} catch (Exception e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}
		} else {
			new MaterialDialog.Builder(this).title(R.string.error).titleColorRes(R.color.dialog_title_color).content(R.string.unable_to_authenticate)
					.cancelable(false).positiveText(R.string.close).positiveColorRes(R.color.dialog_button_color).cancelable(false).show();
			// show the login dialog again if authentication failed
			this.showLoginDialog();
		}
	}

	/**
	 * Shows the login dialog
	 */
	private void showLoginDialog() {
		Bundle b = new Bundle();
		// The whole auth config goes to the dialog, which reads its mode and endpoint from these
		// arguments.
		b.putSerializable("LoginDialogSetup", config.auth);

		// An auth type that is neither FormsAuth nor Auth0Config leaves loginDialog as it was,
		// which on first use is null.
		if(config.auth instanceof FormsAuth){
			loginDialog = FormsLoginDialogFragment.newInstance();
		}
		else if(config.auth instanceof Auth0Config){
			loginDialog = Auth0LoginDialogFragment.newInstance();
			((Auth0LoginDialogFragment)loginDialog).isFirstLoad = isFirstLoad;
		}

		loginDialog.setArguments(b);
		loginDialog.show(getSupportFragmentManager(), "LoginDialog");

		// Ensure the dialog gets added to the fragment manager so we can hide it
		getSupportFragmentManager().executePendingTransactions();
	}

	private void hideGetStartedButtons() {
		getStartedButton.setVisibility(View.INVISIBLE);
		loginTextLayout.setVisibility(View.INVISIBLE);
	}

	private void showGetStartedButtons() {
		getStartedButton.setVisibility(View.VISIBLE);
		loginTextLayout.setVisibility(View.VISIBLE);
	}

	private void finishLogin() {
		// Mark the user as logged in
		MyPreferences.setLogIn(getBaseContext(), true);
		MyPreferences.setUserName(getBaseContext(), username);
		MyPreferences.setLrsConfig(getBaseContext(), lrsConfig);

		// Fire off install event
		new StoreTinCanMessageAsync(this, "http://activitystrea.ms/schema/1.0/install", AppConfiguration.get(getAssets()).appActivityId).execute();

		FlurryHelper.trackLogin(username, endpoint);

		// Finish activity and load either catalogue or home
		finish();
		navigateToHome();
	}

	/**
	 * Navigates to the home page
	 */
	public void navigateToHome() {
        if (config.skipHomePage) {
			Intent catalogueIntent = new Intent(this, CatalogueActivity.class);
			// CLEAR_TASK drops this screen and any other activity from the back stack, so pressing
			// back from the catalogue exits the app instead of returning to login.
			catalogueIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(catalogueIntent);
		} else {
			Intent homeIntent = new Intent(this, HomeActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(homeIntent);
		}
	}

	public void onAppPasswordSet(){
		GetLRSConfigAsync getLRSConfigTask = new GetLRSConfigAsync(this, username, this);
		getLRSConfigTask.execute();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes this screen; it only brings the start buttons
		// back.
		showGetStartedButtons();
	}
}
