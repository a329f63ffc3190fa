package uk.co.zenretia.mentor.core.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.GetStartedActivity;

/**
 * The app PIN, kept in the same store as the app password. In CREATEPIN state the user enters a
 * PIN twice and it is saved; in CHECKPIN state the app stays locked until the PIN is entered or the
 * user logs out. Neither can be cancelled.
 */
public class AppPinDialogFragment extends LoginBaseDialogFragment {
    private static final String DIALOG_STATE_KEY = "DialogState";
    private static final int PIN_LENGTH = 4;

    private AppPinDialogState state;
    private MaterialDialog dialog;
    private EditText pinInput;
    private EditText pinConfirm;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        state = (AppPinDialogState) getArguments().getSerializable(DIALOG_STATE_KEY);
        boolean create = state == AppPinDialogState.CREATEPIN;

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_app_pin, null);
        pinInput = (EditText) view.findViewById(R.id.app_pin);
        pinConfirm = (EditText) view.findViewById(R.id.app_pin_confirm);
        pinConfirm.setVisibility(create ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.app_pin_info)).setText(create ? R.string.create_app_pin_info : R.string.enter_app_pin);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(create ? R.string.create_app_pin : R.string.app_pin)
                .customView(view, false)
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(create ? R.string.save : R.string.enter)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (state == AppPinDialogState.CREATEPIN) {
                            onSave();
                        } else {
                            checkPin();
                        }
                    }
                });
        if (!create) {
            builder.negativeText(R.string.logout)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            new LogoutDialogFragment().show(getActivity().getSupportFragmentManager(), "LogoutWarning");
                        }
                    });
        }
        dialog = builder.build();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        pinInput.addTextChangedListener(watcher);
        pinConfirm.addTextChangedListener(watcher);
        updatePositiveButton();

        // Keeps the lock in place after rotation.
        setRetainInstance(true);
        return dialog;
    }

    /**
     * The button is enabled once each visible field holds a full PIN.
     */
    private void updatePositiveButton() {
        boolean complete = pinInput.length() == PIN_LENGTH
                && (state != AppPinDialogState.CREATEPIN || pinConfirm.length() == PIN_LENGTH);
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(complete);
    }

    private void onSave() {
        if (!pinInput.getText().toString().equals(pinConfirm.getText().toString())) {
            showWarning(R.string.ensure_pins_match);
            return;
        }

        appPasswordService.savePassword(pinInput.getText().toString());

        if (getActivity() instanceof GetStartedActivity) {
            ((GetStartedActivity) getActivity()).onAppPasswordSet();
        }
        dismiss();
    }

    private void checkPin() {
        if (appPasswordService.checkPassword(pinInput.getText().toString())) {
            appPasswordService.clearRequiresPassword();
            dismiss();
        } else {
            pinInput.setText("");
            showWarning(R.string.re_enter_pin);
        }
    }

    private void showWarning(int message) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.incorrect_pin)
                .content(message)
                .positiveText(R.string.close)
                .show();
    }
}
