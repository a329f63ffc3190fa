/*
 * A dialog for creating or changing the app password, with an entry field and a confirmation
 * field. Save is enabled only while both fields have text. onSave runs three checks in turn:
 * against the current password, for a match, and for complexity. If all pass it stores the
 * password through AppPasswordService, notifies a GetStartedActivity host and closes. Enter in the
 * first field moves focus to the confirmation, and Enter there saves. A boolean argument switches
 * the explanation text to the new-PIN wording.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.GetStartedActivity;
import uk.co.zenretia.mentor.core.services.AppPasswordService;

public class SetAppPasswordDialogFragment extends DialogFragment {
    /**
     * When this argument is true, the explanation label shows the enter_new_pin text; when it is
     * false or absent, the layout's own text stays.
     */
    public static final String IS_UPDATE_PASSWORD_KEY = "IsUpdatePassword";

    /**
     * Assigned in onCreateDialog; updateSaveButton reads its positive button.
     */
    private MaterialDialog dialog = null;

    private EditText passwordInput = null;
    private EditText passwordConfirm = null;

    /**
     * Created for the host activity each time the dialog is built.
     */
    private AppPasswordService appPasswordService = null;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        this.appPasswordService = new AppPasswordService(getActivity());

        View view = loadView();

        // There is no negative button, and cancelable, autoDismiss and the outside-touch setting
        // below are all off. The only way the dialog closes is the dismiss at the end of a
        // successful onSave.
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.create_app_password)
                .customView(view, false)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onSave();
                    }
                })
                .show();

        dialog.setCanceledOnTouchOutside(false);

        // Save starts disabled because both fields start empty; the text watcher enables it later.
        View saveButton = dialog.getActionButton(DialogAction.POSITIVE);
        saveButton.setEnabled(false);

        // Auto pop the keyboard

        passwordInput.requestFocus();

        return dialog;
    }

    @NonNull
    private View loadView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_app_password, null);

        TextView explanation = (TextView) view.findViewById(R.id.app_password_info_label);
        passwordInput = (EditText) view.findViewById(R.id.app_password);
        passwordConfirm = (EditText) view.findViewById(R.id.app_password_confirm);

        if (getArguments() != null && getArguments().containsKey(IS_UPDATE_PASSWORD_KEY)) {
            boolean isUpdatePassword = getArguments().getBoolean(IS_UPDATE_PASSWORD_KEY);
            if (isUpdatePassword) {
                explanation.setText(getText(R.string.enter_new_pin));
            }
        }

        TextWatcher updateButtonWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        passwordInput.addTextChangedListener(updateButtonWatcher);
        // One watcher serves both fields, so an edit in either one rechecks the button.
        passwordConfirm.addTextChangedListener(updateButtonWatcher);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //This if statement checks if the enter key has been pressed
                if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    //move focus onto the next editable text view in the list
                    passwordConfirm.requestFocus();

                    //return true, shows this action has already been taken
                    return true;
                }
                //If for some reason the if statement above is not fired, call update button
                updateSaveButton();
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });

        passwordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //This if statement checks if the enter key has been pressed
                if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    //save the password
                    onSave();
                    //return true, shows this action has already been taken
                    return true;
                }
                //If for some reason the if statement above is not fired, call update button
                updateSaveButton();
                return false;
            }
        });

        return view;
    }

    private void updateSaveButton() {
        View saveButton = dialog.getActionButton(DialogAction.POSITIVE);

        // Both fields must have text; for example "1234" with an empty confirmation keeps Save
        // disabled.
        if (passwordInput.getText().length() > 0 && passwordConfirm.getText().length() > 0) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    private void onSave() {
        String newPassword = passwordInput.getText().toString();

        // The first failed check shows a warning and returns, so nothing is saved and the dialog
        // stays open. Here the warning is raised when checkPassword accepts the new text, and it
        // asks for a changed password.
        if (appPasswordService.checkPassword(newPassword)) {
            showPasswordWarning(getString(R.string.ensure_password_changed));
            return;
        }

        // Compares against the confirmation field's Editable directly; for example "abcd" against
        // "abce" shows the mismatch warning.
        if (!newPassword.contentEquals(passwordConfirm.getText())) {
            showPasswordWarning(getString(R.string.ensure_passwords_match));
            return;
        }

        if (!appPasswordService.checkPasswordComplexity(newPassword)) {
            showPasswordWarning(getString(R.string.ensure_password_meets_complexity));
            return;
        }

        // Reached only after all three checks pass.
        appPasswordService.savePassword(newPassword);

        // Only a GetStartedActivity host is told the password was set; any other host just sees
        // the dialog close.
        if (getActivity() instanceof GetStartedActivity) {
            ((GetStartedActivity) getActivity()).onAppPasswordSet();
        }

        dialog.dismiss();
    }

    private void showPasswordWarning(CharSequence warningText) {

        // The warning has no callback, so Close only dismisses the warning, and both fields keep
        // their text for correction.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.incorrect_password)
                .content(warningText)
                .positiveText(R.string.close)
                .show();
    }

}
