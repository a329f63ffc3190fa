package uk.co.zenretia.mentor.core.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.Auth0LoginActivity;
import uk.co.zenretia.mentor.core.entities.auth.Auth0Config;

/**
 * Login dialog for Auth0: its Login button opens the Auth0 sign-in screen, whose result reaches the
 * host activity's onActivityResult. On the first load the sign-in screen opens straight away.
 */
public class Auth0LoginDialogFragment extends DialogFragment {
    public static final String LOGIN_DIALOG_SETUP = "LoginDialogSetup";
    private static final int AUTH0_LOGIN_REQUEST = 1001;

    public boolean isFirstLoad = false;

    public static Auth0LoginDialogFragment newInstance() {
        return new Auth0LoginDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (isFirstLoad) {
            isFirstLoad = false;
            startAuth0Login();
        }

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.login)
                .cancelable(false)
                .positiveText(R.string.login)
                .positiveColorRes(R.color.dialog_button_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startAuth0Login();
                    }
                })
                .build();
    }

    private void startAuth0Login() {
        Auth0Config authConfig = (Auth0Config) getArguments().getSerializable(LOGIN_DIALOG_SETUP);

        Intent intent = new Intent(getActivity(), Auth0LoginActivity.class);
        intent.putExtra(LOGIN_DIALOG_SETUP, authConfig);
        // Started from the activity, so the result goes to its onActivityResult.
        getActivity().startActivityForResult(intent, AUTH0_LOGIN_REQUEST);
    }
}
