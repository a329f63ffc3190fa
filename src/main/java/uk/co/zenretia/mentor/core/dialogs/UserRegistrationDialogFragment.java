/*
 * Collects a new user's first name, surname, email and password (typed twice) in a Material dialog
 * hosted by this fragment, checks the input and submits an asynchronous registration request, then
 * shows the outcome. onAttach binds the host activity as the listener. setInitialValues supplies
 * the values that loadView uses to prefill the fields. onCreateDialog inflates the view through
 * loadView and then builds and shows the dialog through getDialogWithView. The Register button and
 * Enter in the confirm field both run onRegister; RegisterUserAsync later calls back
 * onRegistrationFinished with this fragment as the receiver. The register button stays enabled
 * only while both password fields contain text.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.SimpleWebActivity;
import uk.co.zenretia.mentor.core.interfaces.ILoginDialogListener;
import uk.co.zenretia.mentor.core.interfaces.IRegisterUserRequestReceiver;
import uk.co.zenretia.mentor.core.services.RegisterUserAsync;
import uk.co.zenretia.mentor.core.services.RegisterUserRequest;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.reachlib.UserRegistrationResultType;

public class UserRegistrationDialogFragment extends LoginBaseDialogFragment implements IRegisterUserRequestReceiver {

    private EditText firstNameEditView = null;
    private EditText surnameEditView = null;
    private EditText emailEditView = null;
    private EditText passwordEditView = null;
    private EditText passwordConfirmEditView = null;
    private TextView termsText = null;
	private TextView supportText = null;
    /**
     * Host activity, cast in onAttach; it receives the dismissal notices and the request to reopen
     * registration after an error.
     */
    private ILoginDialogListener listener;
    /**
     * Null until onCreateDialog runs; the warning dialogs use it to show the form again, and
     * updateRegisterButton reads its positive button from it.
     */
    private MaterialDialog userRegistrationDialog = null;
    /**
     * Prefill values from setInitialValues; loadView turns a null value into an empty field.
     */
    private String firstname;
    private String surname;
    private String email;
    /**
     * Set lazily from getActivity() whenever it is null; the dialog builders and the connectivity
     * check use it.
     */
    Activity activity;

    public static UserRegistrationDialogFragment newInstance() {
        return new UserRegistrationDialogFragment();
    }

    @Override
    public void onAttach(Context activity) {
        // Throws before super.onAttach, so the fragment never attaches to a host that lacks a
        // listener.
        if (!(activity instanceof ILoginDialogListener)) {
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }

        listener = (ILoginDialogListener) activity;

        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from the superclass is discarded; the one returned is built below.
        super.onCreateDialog(savedInstanceState);

        View registerView = loadView();
        // The builder chain calls show(), so the dialog is already visible when this method
        // returns it.
        userRegistrationDialog = getDialogWithView(registerView);

        return userRegistrationDialog;
    }

    /**
     * Call before onCreateDialog so loadView can prefill the fields; endpoint goes to the listener
     * callbacks and to the registration request.
     */
    public void setInitialValues(String endpoint, String firstname, String surname, String email) {
        this.endpoint = endpoint;
        this.firstname = firstname;
        this.surname = surname;
        this.email = email;
    }

    /**
     * Only notifies the listener; the callers dismiss the fragment themselves.
     */
    private void onCancel() {
        listener.dialogDismissed(this.endpoint);
    }

    @NonNull
    private View loadView() {
        if (activity == null) {
            activity = getActivity();
        }

        // Removes dimming from the activity window; getDialogWithView also sets the dialog's
        // dimAmount to zero.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final LayoutInflater inflater = activity.getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_user_registration, null);

        // get text fields
        firstNameEditView = (EditText) content.findViewById(R.id.firstname);
        surnameEditView = (EditText) content.findViewById(R.id.surname);
        emailEditView = (EditText) content.findViewById(R.id.email);
        passwordEditView = (EditText) content.findViewById(R.id.password);
        passwordConfirmEditView = (EditText) content.findViewById(R.id.password_confirm);
        termsText = (TextView) content.findViewById(R.id.sign_up_terms);
		supportText = (TextView) content.findViewById(R.id.support_txt);
		
		// Tapping the terms text opens SimpleWebActivity.
		termsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), SimpleWebActivity.class);
					startActivity(intent);
				}
			});
			
		// The support link is wired only when the layout gives the text a non-empty value; it
		// opens a chooser for a mailto: intent with a preset recipient.
		if(supportText.getText().toString().length() > 0){
			supportText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"helpdesk@support.example"});
						startActivity(Intent.createChooser(intent, "Send Email"));
					}
				});
		}

        // The watchers fire on typing, and by then getDialogWithView has built the dialog whose
        // button they toggle.
        setPasswordEditViewListeners();

        // set text
        firstNameEditView.setText(this.firstname != null ? this.firstname : "");
        surnameEditView.setText(this.surname != null ? this.surname : "");
        emailEditView.setText(this.email != null ? this.email : "");

        return content;
    }

    private MaterialDialog getDialogWithView(View content) {
        // With cancelable(false) the dialog is not cancelled by outside touches. With
        // autoDismiss(false) a button press does not close it, so the form stays up after a
        // validation failure, and each handler closes it explicitly.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.register_user)
                .titleColorRes(R.color.dialog_title_color)
                .customView(content, false)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.register)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onRegister();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onCancel();
                        listener.dialogDismissed(endpoint);
                        dismiss();
                    }
                })
                .positiveColorRes(R.color.dialog_button_color)
                .negativeColorRes(R.color.dialog_button_color)
                .show();

        // Because the dialog is not cancelable, the back key is handled here: it notifies the
        // listener and dismisses. Returning false leaves the event to default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listener.dialogDismissed(endpoint);
                    dialog.dismiss();
                }

                return false;
            }
        });

        // register button stays disabled until both password fields are filled in
        View registerButton = dialog.getActionButton(DialogAction.POSITIVE);
        // Starts disabled because both password fields are empty; updateRegisterButton enables it
        // later.
        registerButton.setEnabled(false);
        firstNameEditView.requestFocus();

        // A dim amount of zero keeps the screen behind the dialog undimmed.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0f;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    private void onRegister() {

        if (activity == null) {
            activity = getActivity();
        }

        // When the fragment has no activity, onAttach runs again with the cached activity so the
        // listener is bound from it.
        if (getActivity() == null) {
            onAttach((Context) activity);
        }

        // With no network, a notice is shown and none of the checks below run.
        if (CommonUtils.isInternetAvailable(activity)) {
            // validate email, matching passwords and password complexity
            String password = passwordEditView.getText().toString();

            // Checks run in order and only the first failure is shown. For example, an invalid
            // email together with mismatched passwords shows only the email warning.
            if (isValidEmail(emailEditView.getText().toString()) == false) {
                showEmailWarning(getString(R.string.invaild_email_warning));
            } else if (password.contentEquals(passwordConfirmEditView.getText()) == false) {
                showPasswordWarning(getString(R.string.ensure_passwords_match));
            } else if (appPasswordService.checkPasswordComplexity(password) == false) {
                showPasswordWarning(getText(R.string.ensure_password_meets_complexity));
            } else {
                // The form stays open while the request runs; the result comes back through
                // onRegistrationFinished because this fragment is passed as the receiver.
                new RegisterUserAsync(context).execute(new RegisterUserRequest(
                        firstNameEditView.getText().toString(),
                        surnameEditView.getText().toString(),
                        emailEditView.getText().toString(),
                        passwordEditView.getText().toString(),
                        this.endpoint,
                        this)
                );
            }

        } else {
            CommonUtils.showNoInternet(activity);
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Closing the warning calls show() on the registration dialog so the form is on screen for
     * correction.
     */
    private void showPasswordWarning(CharSequence warning) {
        if (activity == null) {
            activity = getActivity();
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.invalid_password)
                .titleColorRes(R.color.dialog_title_color)
                .content(warning)
                .positiveText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        userRegistrationDialog.show();
                    }
                })
                .positiveColorRes(R.color.dialog_button_color)
                .show();
    }

    private void showEmailWarning(CharSequence warning) {

        // The only caller is onRegister, which resolves activity before this point.
        new MaterialDialog.Builder(activity)
                .title(R.string.invalid_email)
                .titleColorRes(R.color.dialog_title_color)
                .content(warning)
                .positiveText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        userRegistrationDialog.show();
                    }
                })
                .positiveColorRes(R.color.dialog_button_color)
                .show();
    }

    private void setPasswordEditViewListeners() {
        // fired as password typed in
        TextWatcher updateButtonWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRegisterButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        passwordEditView.addTextChangedListener(updateButtonWatcher);
        passwordConfirmEditView.addTextChangedListener(updateButtonWatcher);

        // fired when Enter pressed on keyboard
        passwordEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only a key-down Enter event is consumed, and it moves focus to the confirm
                // field. Other editor actions, which may come with a null event, just refresh the
                // button and return false so default handling proceeds.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // move focus to confirm password field
                    passwordConfirmEditView.requestFocus();
                    handled = true;
                } else {
                    updateRegisterButton();
                }

                return handled;
            }
        });

        passwordConfirmEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Enter here submits through the same validation path as the Register button.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // submit the registration
                    onRegister();
                    handled = true;
                } else {
                    updateRegisterButton();
                }

                return handled;
            }
        });
    }

    @Override
    public void onRegistrationFinished(UserRegistrationResultType result) {
        // show a dialog with the registration result
        if (result == UserRegistrationResultType.USER_CREATED) {
            new MaterialDialog.Builder(context)
                    .title(R.string.success)
                    .titleColorRes(R.color.dialog_title_color)
                    .content(R.string.registration_processing)
                    .cancelable(false)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // On success, the listener is notified and the registration fragment
                            // is removed.
                            onCancel();
                            dismiss();
                        }
                    })
                    .positiveColorRes(R.color.dialog_button_color)
                    .show();
        } else {
            String errorMessage;
            // Each result other than USER_CREATED and the two error types named here gets the
            // generic message.
            if( result == UserRegistrationResultType.EMAIL_ADDRESS_IN_USE){
                errorMessage = "This email address has already been registered.";
            } else if ( result == UserRegistrationResultType.COULD_NOT_CREATE_USER){
                errorMessage = "Unabled to create user account.";
            } else {
                errorMessage = "Unable to register user.";
            }
            new MaterialDialog.Builder(context)
                    .title(R.string.error)
                    .titleColorRes(R.color.dialog_title_color)
                    .content(errorMessage)
                    .cancelable(false)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Asks the listener to reopen registration with the typed names and
                            // email, then dismisses this fragment. Passwords are not carried over
                            // and must be typed again.
                            listener.showUserRegistrationDialog(endpoint,
                                    firstNameEditView.getText().toString(),
                                    surnameEditView.getText().toString(),
                                    emailEditView.getText().toString());
                            dismiss();
                        }
                    })
                    .positiveColorRes(R.color.dialog_button_color)
                    .show();
        }
    }

    // only enable register button when both password fields are non-empty
    private void updateRegisterButton() {
        // Checks only that both fields are non-empty, not that they match; "a" and "b" enable the
        // button, and onRegister then reports the mismatch.
        View registerButton = userRegistrationDialog.getActionButton(DialogAction.POSITIVE);

        if (passwordEditView.getText().length() > 0 &&
                passwordConfirmEditView.getText().length() > 0) {
            registerButton.setEnabled(true);
        } else {
            registerButton.setEnabled(false);
        }
    }
}
