/*
 * Asks the user to confirm logout and, on confirmation, tracks the event and syncs then clears
 * cached xAPI data. It also resets the stored login preferences, clears the app password, deletes
 * the contents of the app files directory and restarts at GetStartedActivity in a new task. The
 * dialog's message depends on whether the configuration requires an app password.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.GetStartedActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.services.AppPasswordService;
import uk.co.zenretia.mentor.core.utils.FileUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public class LogoutDialogFragment extends LoginBaseDialogFragment {

    private MaterialDialog logoutDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base call's dialog is discarded; the one built here is returned.
        super.onCreateDialog(savedInstanceState);

        logoutDialog = getDialogWithView();

        return logoutDialog;
    }

    // Builds the logout confirmation dialog
    private MaterialDialog getDialogWithView() {
        // Apps that require an app password get a message about resetting the PIN; all others are
        // warned that the cache will be cleared.
        int contentText = AppConfiguration.get(getActivity().getAssets()).auth.requireAppPassword ? R.string.logout_reset_app_pin : R.string.logging_out_will_clear_cache;

        // Cancel has no callback, so pressing it only dismisses the dialog without side effects.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.logout)
                .content(getString(contentText))
                .cancelable(false)
                .positiveText(R.string.logout)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        performLogout();
                    }
                })
                .show();

        return dialog;
    }

    /**
     * Logs the user out of the app
     * Clears down data cache and returns to the login screen
     */
    private void performLogout() {
        Intent returnToLoginIntent = new Intent(getActivity(), GetStartedActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing activity stack, so back cannot
        // return to logged-in screens.
        returnToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Flurry Log Logout
        FlurryHelper.trackLogout();

        // Synchronize user's xAPI data before log out
        LrsConfigResponse lrsConfig;
        // Sync runs before the cache clear so pending statements are sent first. An exception at
        // any step skips the remaining steps in this block, including the preference reset, but
        // the steps after the catch still run.
        try {
            lrsConfig = MyPreferences.getLrsConfig(getActivity());
            TinCanCacheService.getInstance(getActivity()).doSync(lrsConfig);
            TinCanCacheService.getInstance(getActivity()).clearCache();

            MyPreferences.setUserName(getActivity(), null);
            MyPreferences.setLogIn(getActivity(), false);
            MyPreferences.setLrsConfig(getActivity(), null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppPasswordService appPasswordService = new AppPasswordService(this.getActivity());
        appPasswordService.clear();

        // Deletes each top-level entry in the app files directory through FileUtils.delete.
        for (File f : this.getActivity().getFilesDir().listFiles()) {
            FileUtils.delete(f);
        }

        // The new activity starts before this one finishes, so the app moves straight to the login
        // screen.
        startActivity(returnToLoginIntent);
        getActivity().finish();
    }
}
