/*
 * Base class for the login-related dialog fragments. onCreate fills the shared context, app
 * password service and app configuration from the host activity, so subclasses can use them in
 * onCreateDialog, which runs later. It also stores an endpoint set by the creator and applies the
 * app's regular typeface to views.
 */
package uk.co.zenretia.mentor.core.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import uk.co.zenretia.mentor.core.entities.auth.FormsAuth;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.services.AppPasswordService;
import uk.co.zenretia.mentor.core.utils.FontUtils;

public class LoginBaseDialogFragment extends DialogFragment {
    protected Context context;
    /**
     * Set only through setEndpoint; it stays null unless the creator calls it before the dialog is
     * used.
     */
    protected String endpoint;
    protected AppConfiguration config;
    /**
     * Left for subclasses to fill; the forms login reads it from its arguments.
     */
    protected FormsAuth authConfig;
    protected AppPasswordService appPasswordService = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        appPasswordService = new AppPasswordService(getActivity());
        // The configuration is read from the app's assets each time a fragment is created.
        config = AppConfiguration.get(getActivity().getAssets());
    }


    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Applies a typeface to TextViews
     *
     * @param textViews - TextViews to change font of
     */
    public void setTextViewsTypeFace(TextView[] textViews) {

        // Each entry must be non-null; the typeface is looked up once per view.
        for (TextView textView : textViews) {
            textView.setTypeface(FontUtils.getAppTypeface(getContext(), "Regular"));
        }

    }
}
