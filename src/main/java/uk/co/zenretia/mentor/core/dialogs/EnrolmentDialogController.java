/*
 * Wraps an indeterminate MaterialDialog that shows a "submitting enrolment" message over the given
 * activity. createController must run before showController or hideController, because both use
 * the dialog it builds.
 */
package uk.co.zenretia.mentor.core.dialogs;

import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.BaseActivity;

public class EnrolmentDialogController {

    private BaseActivity activity;
    private MaterialDialog progressDialog;

    public EnrolmentDialogController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the MaterialDialog mimicking a simple progress bar
     */
    public void createController() {
        // progress(true, 0) makes the bar indeterminate; build() prepares the dialog without
        // showing it.
        progressDialog = new MaterialDialog.Builder(activity)
                .content(R.string.submitting_enrolment_request)
                .progress(true, 0)
                .build();
    }

    public void showController()
    {
        progressDialog.show();
    }

    public void hideController()
    {
        // Dismissing only while showing lets hideController be called repeatedly, or before any
        // show, without error.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
