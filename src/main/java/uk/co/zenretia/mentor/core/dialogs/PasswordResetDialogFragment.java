/*
 * A screen that asks for a username or email address and sends a password reset request for it.
 * The host activity becomes the listener in onAttach, and onCreateDialog inflates the input view
 * and builds a MaterialDialog around it. Submit checks for a network connection, starts
 * AccountVerificationAsync with a request built from the inherited endpoint and config, and closes
 * this dialog. The result later arrives in onAccountVerificationRequestFinished, which shows a
 * success or error dialog. Its Close button either returns the user to the login dialog or reopens
 * the reset dialog for the same endpoint.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.interfaces.IAccountVerificationRequestReciever;
import uk.co.zenretia.mentor.core.interfaces.ILoginDialogListener;
import uk.co.zenretia.mentor.core.services.AccountVerificationAsync;
import uk.co.zenretia.mentor.core.services.AccountVerificationRequest;
import uk.co.zenretia.mentor.core.services.RequestResult;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.reachlib.AccountVerificationType;
import uk.co.zenretia.reachlib.ReachErrorCode;

public class PasswordResetDialogFragment extends LoginBaseDialogFragment implements IAccountVerificationRequestReciever {
    /**
     * Assigned in onCreateDialog and read by updateSubmitButton, so the text watcher depends on it
     * being set before the user types.
     */
    private MaterialDialog passwordResetDialog;
    /**
     * The host activity, cast in onAttach; every route out of this dialog goes back through it.
     */
    private ILoginDialogListener listener;
    private EditText usernameEditView = null;

    public PasswordResetDialogFragment() {
    }

    public static PasswordResetDialogFragment newInstance() {
        return new PasswordResetDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // The check runs before super.onAttach, so a host without ILoginDialogListener fails at
        // attach time and not later at first use.
        if (!(activity instanceof ILoginDialogListener)) {
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }

        listener = (ILoginDialogListener) activity;

        super.onAttach(activity);

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // loadView must run first, because it assigns usernameEditView, which the focus request
        // below uses.
        View passwordResetView = loadView();

        passwordResetDialog = getDialogWithView(passwordResetView);

        // Auto pop the keyboard
        usernameEditView.requestFocus();

        return passwordResetDialog;
    }

    private MaterialDialog getDialogWithView(View view) {

        // Because autoDismiss is false, button presses do not close the dialog, so onSubmit and
        // onCancel dismiss it themselves. Because cancelable is false, back and outside taps
        // cannot bypass the return to login. show() is called here, so the dialog is already
        // visible when it is returned.
        MaterialDialog passwordResetDialog =
                new MaterialDialog.Builder(this.getContext())
                        .title(R.string.forgot_password)
                        .customView(view, false)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveText(R.string.submit)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                onSubmit();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                onCancel();
                            }
                        })
                        .negativeText(R.string.cancel)
                        .show();

        /*
         * This removes the background dim
         */

        WindowManager.LayoutParams lp = passwordResetDialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        passwordResetDialog.getWindow().setAttributes(lp);

        return passwordResetDialog;
    }

    @NonNull
    private View loadView(){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the MaterialDialog custom view hosts it.
        View passwordResetView = inflater.inflate(R.layout.dialog_password_reset, null);

        usernameEditView = (EditText) passwordResetView.findViewById(R.id.username_field);
        // The inherited typeface helper takes an array, so the single field is wrapped in a
        // one-element array.
        TextView[] textViews = new TextView[] { usernameEditView };
        this.setTextViewsTypeFace(textViews);

        setEditViewListeners();
        setUsernameFieldPlaceholderText();
        // These flags give a plain text field with keyboard suggestions turned off.
        usernameEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        return passwordResetView;
    }

    private void onCancel() {
        // The host shows the login dialog again before this one closes.
        listener.dialogDismissedShowLoginDialog();
        this.dismiss();
    }

    private void onSubmit() {
        // When there is no connection, only a message is shown, and since autoDismiss is false the
        // dialog stays open with the text kept.
        if (CommonUtils.isInternetAvailable(getActivity())) {



            AccountVerificationRequest request = new AccountVerificationRequest(
                    usernameEditView.getText().toString(),
                    endpoint,
                    String.format("%s://login", config.scheme),
                    AccountVerificationType.PasswordReset,
                    this
            );
            new AccountVerificationAsync(getActivity(), request, this ).execute();
            // The dialog closes straight after the task starts; the outcome is handled later in
            // onAccountVerificationRequestFinished.
            dismiss();

        } else {
            CommonUtils.showNoInternet(getActivity());
        }

    }

    private void setEditViewListeners() {
        TextWatcher updateButtonWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        usernameEditView.addTextChangedListener(updateButtonWatcher);

    }

    private void setUsernameFieldPlaceholderText() {

        // One configured title gets a hint that also mentions an EIN number; every other title
        // uses the email address string resource.
        if (this.config.title.equals("Discover")) {
            usernameEditView.setHint("EIN number or email address");
        } else {
            usernameEditView.setHint(R.string.email_address);
        }
    }

    @Override
    public void onAccountVerificationRequestFinished(RequestResult result) {

        int titleResId;
        int messageResId;
        MaterialDialog.SingleButtonCallback callback;


        // On success, Close sends the user back to login. On failure, Close reopens the reset
        // dialog for the same endpoint so they can try again.
        if (result.isValid) {

            titleResId = R.string.password_reset_sent;
            messageResId = R.string.password_reset_instructions_in_email;
            callback   = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    listener.dialogDismissedShowLoginDialog();
                }
            };

        } else {

            titleResId = R.string.error;

            // The error code is turned into a message, and reset-specific text is used for codes
            // with no message of their own.
            messageResId = errorMessageResId(result, R.string.unable_to_request_password_reset);

            callback   = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    listener.showPasswordResetDialog(endpoint);
                }
            };

        }


        // The inherited context is used here because this dialog has already been dismissed by the
        // time the result arrives.
        new MaterialDialog.Builder(context)
                .title(titleResId)
                .content(messageResId)
                .positiveText(R.string.close)
                .onPositive(callback)
                .show();

    }

    /**
     * The message for a failed verification request; codes without their own message get
     * otherErrorMessageResId. The account activation dialog shares it.
     */
    static int errorMessageResId(RequestResult result, int otherErrorMessageResId) {
        int errorMessageResId;

        // The codes are tested in order and the first match wins; for example ACCOUNTLOCKED gives
        // account_locked_message.
        if (result.errorCode == ReachErrorCode.USERNOTFOUND) {

            errorMessageResId = R.string.unable_to_find_user;

        } else if (result.errorCode == ReachErrorCode.ACCOUNTHASNOEMAIL) {

            errorMessageResId = R.string.account_has_no_email_message;

        } else if (result.errorCode == ReachErrorCode.ACCOUNTLOCKED) {

            errorMessageResId = R.string.account_locked_message;

        } else if (result.errorCode == ReachErrorCode.INSSOMODE) {

            errorMessageResId = R.string.endpoint_in_sso_mode;

        } else if (result.errorCode == ReachErrorCode.REGISTEREDEMAILVERIFICATIONNOTALLOWED) {

            errorMessageResId = R.string.email_verification_not_allowed_message;

        } else {
            errorMessageResId = otherErrorMessageResId;
        }
        return errorMessageResId;
    }

    private void updateSubmitButton() {
        // The button is enabled only while the field has text: typing "a" enables it, and clearing
        // the field disables it again. Nothing disables it at creation, so it starts out enabled.
        View submitButton = passwordResetDialog.getActionButton(DialogAction.POSITIVE);

        if (usernameEditView.getText().length() > 0)  {
            submitButton.setEnabled(true);
        }
        else {
            submitButton.setEnabled(false);
        }
    }


}
