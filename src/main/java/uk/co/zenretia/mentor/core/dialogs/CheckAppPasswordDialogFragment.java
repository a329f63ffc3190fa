/*
 * Shows a non-cancellable prompt for the app password with the input in a custom view. Enter or
 * the positive button checks the typed text against AppPasswordService. A match either opens
 * SetAppPasswordDialogFragment in update mode (when a reset is required) or clears the
 * requires-password flag, and then this dialog closes. A wrong password opens a notice while this
 * dialog stays up. The negative button hands off to LogoutDialogFragment.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.services.AppPasswordService;

public class CheckAppPasswordDialogFragment extends LoginBaseDialogFragment {
    /**
     * This field hides the base class's protected field of the same name, so checkPassword uses
     * the instance created in onCreateDialog.
     */
    private AppPasswordService appPasswordService = null;
    private EditText passwordInput = null;
    private MaterialDialog dialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created here rather than relying on the base onCreate, because the methods of this class
        // read this class's own field.
        appPasswordService = new AppPasswordService(getActivity());
        View view = loadView();

        // show() is called while building so the window exists for the dim change below;
        // autoDismiss(false) keeps the prompt open after a button press, so only checkPassword's
        // dismiss() closes it.
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.app_password)
                .cancelable(false)
                .autoDismiss(false)
                // The prompt text is in the custom view: a dialog takes content or a custom view,
                // not both.
                .customView(view, false)
                .positiveText(R.string.enter)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        checkPassword();
                    }
                })
                .negativeText(R.string.logout)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showLogoutWarningDialog();
                    }
                })
                .show();

        // A dim amount of 0 leaves the screen behind the prompt undimmed.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }


    /**
     * Returns the view to load into the Dialog window
     * @return View to be loaded
     */
    @NonNull
    private View loadView() {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because MaterialDialog attaches the view itself through
        // customView.
        View loginView = inflater.inflate(R.layout.dialog_enter_app_password, null);

        passwordInput = (EditText)loginView.findViewById(R.id.app_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only a key event that is an Enter press going down triggers a check; an editor
                // action delivered with a null event returns false, leaving it to the default
                // handling.
                if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            checkPassword();
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });

        // Keeps this fragment instance across configuration changes, so the dialog and its fields
        // are not rebuilt from scratch.
        setRetainInstance(true);

        return loginView;
    }

    /**
     * Checks the submitted application password
     */
    private void checkPassword() {
        // Compares the current input text with the stored password; every branch that accepts the
        // password ends in dismiss(), while the rejecting branch leaves this dialog open for
        // another try.
        if (appPasswordService.checkPassword(passwordInput.getText().toString())) {
            if (appPasswordService.requiresPasswordReset()) {
                DialogFragment newFragment = new SetAppPasswordDialogFragment();

                Bundle args = new Bundle();
                // The flag tells the next dialog that it is updating an existing password, shown
                // under the tag "UpdatePassword".
                args.putBoolean(SetAppPasswordDialogFragment.IS_UPDATE_PASSWORD_KEY, true);
                newFragment.setArguments(args);
                newFragment.show(getActivity().getSupportFragmentManager(), "UpdatePassword");
            } else {
                // With no reset pending, the password requirement is cleared for this session.
                appPasswordService.clearRequiresPassword();
            }

            dismiss();
        } else {
            showIncorrectPasswordDialog();
        }
    }

    /**
     * Shows a dialog stating that the password is incorrect
     */
    private void showIncorrectPasswordDialog() {
        // The notice is shown on top of the still-open prompt and only has a close button.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.incorrect_password)
                .content(R.string.re_enter_password)
                .positiveText(R.string.close)
                .show();
    }

    /**
     * Shows a dialog warning the user that they are about to be logged out
     */
    private void showLogoutWarningDialog() {
        DialogFragment dialogFragment = new LogoutDialogFragment();
        dialogFragment.show(getActivity().getSupportFragmentManager(), "LogoutWarning");
    }
}
