/*
 * Builds the forms-based login dialog from a FormsAuth configuration passed in the arguments, with
 * fields for host, username and password. Visibility of the host field and the account-activation
 * and password-reset links comes from that configuration. Login saves the host, initialises
 * APIController and authenticates asynchronously. The HTTP status is mapped to an
 * AuthenticateResultType, and onLogin either reports success to the host activity through
 * ILoginDialogListener or shows an error dialog. Cancel and back report the endpoint to the host,
 * and every outward action goes through that listener.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.auth.FormsAuth;
import uk.co.zenretia.mentor.core.interfaces.IAccountVerificationRequestReciever;
import uk.co.zenretia.mentor.core.interfaces.ILoginDialogListener;
import uk.co.zenretia.mentor.core.interfaces.ILoginRequestReceiver;
import uk.co.zenretia.mentor.core.services.AccountVerificationAsync;
import uk.co.zenretia.mentor.core.services.AccountVerificationRequest;
import uk.co.zenretia.mentor.core.services.RequestResult;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.AccountVerificationType;
import uk.co.zenretia.reachlib.AuthenticateResultType;
import uk.co.zenretia.reachlib.AuthenticationResult;
import uk.co.zenretia.reachlib.api.APIController;

/**
 * The host activity must implement ILoginDialogListener; onAttach rejects any other activity
 * before the dialog is built.
 */
public class FormsLoginDialogFragment extends LoginBaseDialogFragment implements ILoginRequestReceiver, IAccountVerificationRequestReciever {

    private ILoginDialogListener listener;
    private MaterialDialog loginDialog;
    private MaterialDialog progressDialog;

    /**
     * Kept for starting the account verification request in onLogin.
     */
    private Activity activity;

    private EditText hostnameField;
    private EditText usernameField;
    private EditText passwordField;

    private TextView activateAccountButton;
    private TextView forgotPasswordButton;
    private TextView supportText;
    public static final String LOGIN_DIALOG_SETUP = "LoginDialogSetup";
    public static final String IS_SERVER_FIELD_VISIBLE = "isServerFieldVisible";
    public boolean isServerFieldVisible = false;

    public static FormsLoginDialogFragment newInstance() {
        return new FormsLoginDialogFragment();
    }

    // Override the Fragment.onAttach() method to obtain the ILoginDialogListener from the host activity
    @Override
    public void onAttach(Activity activity) {
        // Verify that the host activity implements the callback interface
        if (!(activity instanceof ILoginDialogListener)) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }
        // Stored before super.onAttach so the listener is set for every later callback.
        listener = (ILoginDialogListener) activity;

        this.activity = activity;
        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base call's returned dialog is discarded; only the one built below is returned.
        super.onCreateDialog(savedInstanceState);

        // The arguments must hold a FormsAuth under LOGIN_DIALOG_SETUP; it has to be read before
        // loadView, which uses authConfig throughout.
        authConfig = (FormsAuth)getArguments().getSerializable(LOGIN_DIALOG_SETUP);

        View loginView = loadView();
        // loginDialog is assigned only here, after loadView; updateLoginButton reads it, which is
        // safe because the text watchers fire only on username or password edits.
        loginDialog = getDialogWithView(loginView);

        return loginDialog;
    }

    /**
     * Passes the updated endpoint to the activity
     */
    private void onCancel() {
        // Trimmed, so a host typed as " example.host " is reported as "example.host".
        listener.dialogDismissed(hostnameField.getText().toString().trim());
    }

    @NonNull
    private View loadView() {
        // Clears dimming on the host activity's window, not on the dialog's window.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Get the layout inflater

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View loginView = inflater.inflate(R.layout.dialog_forms_login, null);

        hostnameField = (EditText) loginView.findViewById(R.id.login_hostname_field);
        usernameField = (EditText) loginView.findViewById(R.id.login_username_field);
        passwordField = (EditText) loginView.findViewById(R.id.login_password_field);

        activateAccountButton = (TextView) loginView.findViewById(R.id.login_activate_account_button);
        forgotPasswordButton = (TextView) loginView.findViewById(R.id.login_reset_password_button);

        supportText = (TextView)loginView.findViewById(R.id.support_txt);

        TextView[] viewArr = {hostnameField, usernameField, passwordField, activateAccountButton, forgotPasswordButton};
        setTextViewsTypeFace(viewArr);

        setTextWatchers();
        setLoginFormButtons();
        // The host field has no watcher, so filling it here does not reach updateLoginButton
        // before loginDialog exists.
        hostnameField.setText(authConfig.endpoint);

        // The visible-password variation combined with no-suggestions keeps the keyboard from
        // offering predictions for the username.
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        setUsernameFieldPlaceholderText();

        // The email link is wired up only when the layout supplies non-empty support text.
        if(supportText.getText().toString().length() > 0) {
            supportText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"helpdesk@support.example"});
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            });
        }

        return loginView;
    }

    private MaterialDialog getDialogWithView(View view) {
        // A text resource of 0 gives the negative button no label when registration is disabled.
        int negative = 0;
        // The button label uses the app-wide config.auth, while the visibility check below uses
        // the authConfig from the arguments.
        if(((FormsAuth)config.auth).registrationEnabled) {
            negative = R.string.cancel;
        }

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.login)
                .customView(view, false)
                .cancelable(false)
                .positiveText(R.string.login)
                .negativeText(negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doLogin();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onCancel(); // Send back the endpoint
                        // Dismissal is explicit here because the host has to receive the endpoint
                        // first.
                        FormsLoginDialogFragment.this.dismiss();
					}
				}).cancelable(false)
                .show();

        if (!authConfig.registrationEnabled) {
            dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(lp);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Reports the endpoint field set through setEndpoint, not the host field's
                    // text; returning false leaves the key event unconsumed.
                    listener.dialogDismissed(endpoint); // Update endpoints
                    dialog.dismiss();
                }

                return false;
            }
        });

        return dialog;
    }

    private void setTextWatchers() {
        usernameField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updateLoginButton();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updateLoginButton();
            }
        });
    }

    /**
     * Enables login only when both fields have at least one character; for example, "bob" with an
     * empty password disables it.
     */
    private void updateLoginButton() {
        View loginButton = loginDialog.getActionButton(DialogAction.POSITIVE);

        if (usernameField.getText().length() > 0 && passwordField.getText().length() > 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    private void setLoginFormButtons() {
        activateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountActivation();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordReset();
            }
        });

        // Each of the three options from authConfig shows its view when true and removes it from
        // the layout with GONE when false.
        if (authConfig.allowEndpointChange) {
            hostnameField.setVisibility(View.VISIBLE);
        } else {
            hostnameField.setVisibility(View.GONE);
        }

        if (authConfig.allowAccountActivation) {
            activateAccountButton.setVisibility(View.VISIBLE);
        } else {
            activateAccountButton.setVisibility(View.GONE);
        }

        if (authConfig.allowPasswordReset) {
            forgotPasswordButton.setVisibility(View.VISIBLE);
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }
    }

    private void showAccountActivation() {
        // Both links pass the host field's untrimmed text, unlike onCancel and onLogin, which trim
        // it.
        listener.showAccountActivationDialog(hostnameField.getText().toString());
    }

    private void showPasswordReset() {
        listener.showPasswordResetDialog(hostnameField.getText().toString());
    }

    private void doLogin() {
        // The host is saved and the API client initialised before the call, so authentication goes
        // to the typed host.
        MyPreferences.setHostName(context, hostnameField.getText().toString());
        APIController.getInstance().init(hostnameField.getText().toString(), MyPreferences.getSecret());
        APIController.getInstance().authenticateCall(usernameField.getText().toString(),
                passwordField.getText().toString(), new Callback<AuthenticationResult>() {
                    @Override
                    public void onResponse(Call<AuthenticationResult> call, Response<AuthenticationResult> response) {
                        // The response message is sent to the login error tracker for every
                        // response, successful ones included.
                        FlurryHelper.trackLoginError(response.message());
                        AuthenticateResultType result = null;
                        // The status maps to a result: 200 is AUTHENTICATED, 404 USER_NOT_FOUND,
                        // 401 UNAUTHENTICATED and 500 INVALID_PASSWORD. Any other status, such as
                        // 403, becomes UNKNOWN and shows error_attempting_authorisation.
                        if (response.code() == 200)
                            result = AuthenticateResultType.AUTHENTICATED;
                        else if (response.code() == 404)
                            result =  AuthenticateResultType.USER_NOT_FOUND;
                        else if (response.code() == 401)
                            result = AuthenticateResultType.UNAUTHENTICATED;
                        else if (response.code() == 500)
                            result = AuthenticateResultType.INVALID_PASSWORD;
                        else
                            result = AuthenticateResultType.UNKNOWN;

                        // Cancelled only when a progress dialog has been set.
                        if (progressDialog != null)
                            progressDialog.cancel();

                        onLogin(result);
                    }

                    // A network failure is reported as an unknown result, so the user sees the
                    // error and can sign in again.
                    @Override
                    public void onFailure(Call<AuthenticationResult> call, Throwable t) {
                        onLogin(AuthenticateResultType.UNKNOWN);
                    }
                });
    }


    /**
     *  Set the place holder text for the username input field
     */
    private void setUsernameFieldPlaceholderText(){
        // The hint depends on the configured app title: two specific titles get an EIN prompt, and
        // all others ask for a username or email.
        if (config.title.equals("Discover") || config.title.equals("Be Heard")){
            usernameField.setHint("EIN number");
        }else{
            usernameField.setHint("Username or email address");
        }
    }

    @Override
    public void onLogin(AuthenticateResultType result) {
        // A message of 0 means no error dialog; resource ids are positive, so any result not
        // matched below shows nothing.
        int message = 0;
        int title = R.string.error;

        // On success the trimmed host and username go to the host activity, and no dialog is shown
        // from here.
        if (result == AuthenticateResultType.AUTHENTICATED) {
            listener.finishLogin(hostnameField.getText().toString().trim(), usernameField.getText().toString().trim());
        } else {
            // The status mapping in doLogin produces only AUTHENTICATED, USER_NOT_FOUND,
            // UNAUTHENTICATED, INVALID_PASSWORD and UNKNOWN; the REQUIRES_APPROVAL and
            // email-verification branches handle results it does not produce.
            if (result == AuthenticateResultType.INVALID_PASSWORD) {
                message = R.string.unable_to_verify_credentials;
            } else if (result == AuthenticateResultType.REQUIRES_APPROVAL) {
                message = R.string.account_verification_required;
            } else if (result == AuthenticateResultType.USER_NOT_FOUND) {
                message = R.string.unable_to_find_user;
            } else if (result == AuthenticateResultType.REQUIRES_NEW_PASSWORD_WITH_EMAIL_VERIFICATION) {
                AccountVerificationRequest request = new AccountVerificationRequest(usernameField.getText().toString(),
                        hostnameField.getText().toString().trim(), String.format("%s://login", config.scheme), AccountVerificationType.VerifyAndSetPassword, this);

                // Requests account verification so the user can set a new password
                new AccountVerificationAsync(activity, request, this).execute();

                // This case alone replaces the default error title.
                title = R.string.account_verification_required;
                message = R.string.account_activation_message;
            } else if (result == AuthenticateResultType.UNAUTHENTICATED) {
                message = R.string.error_authorising_server;
            } else if (result == AuthenticateResultType.UNKNOWN) {
                message = R.string.error_attempting_authorisation;
            }

            if (message > 0) {
                new MaterialDialog.Builder(this.context)
                        .title(title)
                        .content(message)
                        .cancelable(false)
                        .positiveText(R.string.close)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Closing the error asks the host activity to show the login
                                // dialog again.
                                listener.dialogDismissedShowLoginDialog();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Finished verification requests are ignored; the user has already been shown the activation
     * message by onLogin.
     */
    @Override
    public void onAccountVerificationRequestFinished(RequestResult result) {
    }
}
