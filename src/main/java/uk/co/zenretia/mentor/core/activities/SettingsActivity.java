/*
 * Builds the settings screen and routes the user from it to storage, contact, about, legal and
 * logout. loadView inflates the layout, binds the text views, applies the shared typeface, fills
 * in the stored user name and host, and hides the contact and legal entries when the config or
 * assets lack them; setEventHandlers then wires each entry to its destination. In-app navigation
 * goes through startActivityWithIntent so each screen slides in from the right, while finish swaps
 * in a slide-up exit. onStart refreshes the storage label every time the screen becomes visible,
 * so a size change made in the storage screen shows on return.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.dialogs.LogoutDialogFragment;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;

public class SettingsActivity extends BaseActivity {

    private TextView userNameTextView;

    private TextView serverTextView;

    private TextView manageStoreButton;

    private TextView contactButton;

    private TextView aboutButton;

    private TextView logoutButton;

    private TextView versionButton;

    private TextView userHeader;

    private TextView aboutHeader;

    private TextView legalButton;

    private final static String AboutFileLocation = "about/about.html";

    /**
     * loadView checks that the legal asset folder contains legal.html, so this path is only
     * offered when the file exists.
     */
    private final static String LegalFileLocation = "legal/legal.html";

    /**
     * loadView must run before setEventHandlers, because the listeners are attached to the fields
     * that loadView binds.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        loadView();
        setEventHandlers();
    }

    @Override
    public void onStart() {

        super.onStart();

        // The label gains the size only when getTotalFileSize differs from the zero form built
        // from "0 " plus the localized R.string.kb text; a zero total keeps the plain label, and
        // any other value is appended in parentheses after it.
        if (manageStoreButton != null && !catalogueService().getTotalFileSize().equals(String.format("0 %s", EnableMultiDex.context.getString(R.string.kb))))
            manageStoreButton.setText(getText(R.string.manage_storage) + " (" + catalogueService().getTotalFileSize() + ")");
        else
            manageStoreButton.setText(getText(R.string.manage_storage));
    }

    @Override
    public void finish() {
        super.finish();
        // override transitions to skip the standard exit transition
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void loadView() {

        setContentView(R.layout.activity_setting);

        userNameTextView = (TextView) findViewById(R.id.setting_edtUsername);
        serverTextView = (TextView) findViewById(R.id.setting_edtHostname);
        manageStoreButton = (TextView) findViewById(R.id.setting_btnManageStorage);
        contactButton = (TextView) findViewById(R.id.setting_btnContact);
        aboutButton = (TextView) findViewById(R.id.setting_btnAbout);
        legalButton = (TextView) findViewById(R.id.setting_btnLegalNotices);
        logoutButton = (TextView) findViewById(R.id.setting_btnLogout);
        versionButton = (TextView) findViewById(R.id.setting_btnVersion);

        try {
            // Shows the installed versionName; on NameNotFoundException the view keeps whatever
            // text the layout gave it.
            versionButton.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        userHeader = (TextView) findViewById(R.id.user_header);

        aboutHeader = (TextView) findViewById(R.id.setting_btnVersion);

        TextView[] textViews = new TextView[]{
                userNameTextView,
                serverTextView,
                manageStoreButton,
                contactButton,
                aboutButton,
                legalButton,
                logoutButton,
                versionButton,
                userHeader,
                aboutHeader
        };

        // Applies the shared typeface to every view in the array in one call.
        setTextViewsTypeFace(textViews);

        userNameTextView.setText(MyPreferences.getUserName(this));

        serverTextView.setText(MyPreferences.getHostName(this));
        // The host name is still written into the view, but the view is removed from layout, so it
        // never shows.
        serverTextView.setVisibility(View.GONE);

        loadActionBar();


        // With no contact info the contact row is removed, and the about row gets a 40-pixel top
        // margin in its place; setMargins takes pixels, not dp.
        if (config.contactInfo == null) {

            contactButton.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aboutButton.getLayoutParams();

            params.setMargins(0, 40, 0, 0);

            aboutButton.setLayoutParams(params);
        }

        try {

            // Lists the legal asset folder; if legal.html is missing, or the listing throws, the
            // legal entry is hidden, so its click handler never opens a missing file.
            List<String> files = Arrays.asList(getResources().getAssets().list("legal"));

            if (!files.contains("legal.html"))
                legalButton.setVisibility(View.GONE);

        } catch (IOException e) {
            e.printStackTrace();
            legalButton.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void loadActionBar() {

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(R.string.settings);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setEventHandlers() {

        manageStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent manageStorageIntent = new Intent(SettingsActivity.this, ManageStorageActivity.class);

                startActivityWithIntent(manageStorageIntent);

            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records an analytics event before opening the contact screen.
                FlurryHelper.trackContactDetailsViewed();

                Intent contactIntent = new Intent(SettingsActivity.this, ContactDetailsActivity.class);

                startActivityWithIntent(contactIntent);
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlurryHelper.trackAboutNotesViewed();

                Intent aboutIntent = new Intent(SettingsActivity.this, BrowserActivity.class);

                // The title is passed as an int resource id, not as resolved text.
                aboutIntent.putExtra("title", R.string.about);

                aboutIntent.putExtra("url", "file:///android_asset/" + AboutFileLocation);

                startActivityWithIntent(aboutIntent);
            }
        });

        legalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlurryHelper.trackLegalNotesViewed();

                Intent legalIntent = new Intent(SettingsActivity.this, BrowserActivity.class);

                legalIntent.putExtra("title", R.string.legal_notices);

                // When the package name contains "mbnl", the legal notice opens as an external
                // document through ACTION_VIEW with a plain startActivity, so none of the custom
                // slide animation applies; every other build opens the bundled legal.html in
                // BrowserActivity.
                if (getPackageName().contains("mbnl")) {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://intranet.customer.example/hr/policies/staff-privacy-notice.pdf"));
                    startActivity(in);
                } else {
                    legalIntent.putExtra("url", "file:///android_asset/" + LegalFileLocation);

                    startActivityWithIntent(legalIntent);
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogoutDialogFragment logoutDialog = new LogoutDialogFragment();
                // The "LogoutDialog" tag identifies the dialog within the fragment manager.
                logoutDialog.show(getSupportFragmentManager(), "LogoutDialog");
            }
        });
    }

    /**
     * Used for every in-app destination; it pairs slide_in_right for the incoming screen with
     * slide_out_left for this one, building the options from EnableMultiDex.context.
     */
    private void startActivityWithIntent(Intent intent) {
        ActivityOptions options =
                ActivityOptions.makeCustomAnimation(EnableMultiDex.context, R.anim.slide_in_right, R.anim.slide_out_left);

        startActivity(intent, options.toBundle());
    }
}
