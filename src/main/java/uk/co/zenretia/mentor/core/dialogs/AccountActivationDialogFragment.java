package uk.co.zenretia.mentor.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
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

/**
 * Asks for a username or email and requests an account activation email, through which the user
 * sets a password. Like the password reset dialog, closing it brings the login dialog back.
 */
public class AccountActivationDialogFragment extends LoginBaseDialogFragment implements IAccountVerificationRequestReciever {
    private MaterialDialog activationDialog;
    private ILoginDialogListener listener;
    private EditText usernameEditView = null;

    public static AccountActivationDialogFragment newInstance() {
        return new AccountActivationDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof ILoginDialogListener)) {
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }
        listener = (ILoginDialogListener) activity;
        super.onAttach(activity);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Same single field as the password reset dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password_reset, null);
        usernameEditView = (EditText) view.findViewById(R.id.username_field);
        setTextViewsTypeFace(new TextView[] { usernameEditView });
        usernameEditView.setHint(R.string.email_address);
        usernameEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        activationDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.activate_account)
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
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        listener.dialogDismissedShowLoginDialog();
                        dismiss();
                    }
                })
                .build();

        activationDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        usernameEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activationDialog.getActionButton(DialogAction.POSITIVE).setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        usernameEditView.requestFocus();

        return activationDialog;
    }

    private void onSubmit() {
        if (CommonUtils.isInternetAvailable(getActivity())) {
            AccountVerificationRequest request = new AccountVerificationRequest(
                    usernameEditView.getText().toString(),
                    endpoint,
                    String.format("%s://login", config.scheme),
                    AccountVerificationType.VerifyAndSetPassword,
                    this);
            new AccountVerificationAsync(getActivity(), request, this).execute();
            dismiss();
        } else {
            CommonUtils.showNoInternet(getActivity());
        }
    }

    @Override
    public void onAccountVerificationRequestFinished(RequestResult result) {
        int titleResId = R.string.error;
        int messageResId;
        MaterialDialog.SingleButtonCallback callback = null;

        // On success closing the message returns to the login dialog; on an error it reopens
        // activation.
        if (result.isValid) {
            titleResId = R.string.success;
            messageResId = R.string.account_activation_message;
            callback = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    listener.dialogDismissedShowLoginDialog();
                }
            };
        } else {
            messageResId = PasswordResetDialogFragment.errorMessageResId(result, R.string.unable_to_request_account_activation);
            callback = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    listener.showAccountActivationDialog(endpoint);
                }
            };
        }

        new MaterialDialog.Builder(context)
                .title(titleResId)
                .content(messageResId)
                .positiveText(R.string.close)
                .onPositive(callback)
                .show();
    }
}
