/*
 * Runs the app's home screen: it shows a grid of configured home entries, keeps the catalogue in
 * sync through a first-load sync and pull-to-refresh, and routes QR codes to a catalogue item or
 * the browser. QR codes come from the camera or from the data string of the launching intent.
 * onCreate builds the view, registers as a catalogue observer and starts the sync. onStart sends
 * users with no stored name to GetStartedActivity. onResume launches any item a scan queued, then
 * checks the user's status on the server and logs out if the user is not active. The stored LRS
 * config gates the sync: if it is missing, it is fetched by username and the sync is retried in
 * onLRSConfigDownloaded.
 */
package uk.co.zenretia.mentor.core.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.agylia.searchDialogLib.core.BaseSearchDialogCompat;
import com.agylia.searchDialogLib.core.SearchResultListener;
import com.baoyz.widget.PullRefreshLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.HomeGridAdapter;
import uk.co.zenretia.mentor.core.dialogs.SearchDialog;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.fragments.HomeTitleFragment;
import uk.co.zenretia.mentor.core.interfaces.ICatalogueObserver;
import uk.co.zenretia.mentor.core.interfaces.IGetLRSConfigListener;
import uk.co.zenretia.mentor.core.services.AppPasswordService;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.GetLRSConfigAsync;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FileUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.views.ExpandableGridView;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.Events.UserStatusResponseType;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.UserStatusResponse;
import uk.co.zenretia.reachlib.api.APIController;

/**
 * Implements ICatalogueObserver so catalogue updates can stop the refresh spinner, and
 * IGetLRSConfigListener so a downloaded LRS config can restart the first-load sync.
 */
@SuppressLint({"UseSparseArrays", "NewApi"})
@SuppressWarnings("deprecation")
public class HomeActivity extends BaseActivity implements ICatalogueObserver, IGetLRSConfigListener {

    // Bundle keys for the state that must survive recreation: first-load flag, sync spinner, open
    // search dialog and its text.
    private static final String isFirstLoadKey = "isFirstLoad";
    private static final String isSyncingKey = "isSyncing";
    private static final String isSearchingKey = "isSearching";
    private static final String searchStringKey = "searchString";
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    // Replaced with a new fixed pool each time onCreate runs; with MAX_DOWNLOAD at 1, tasks
    // submitted to it run one at a time in submission order.
    public static Executor sEXECUTOR;
    private ExpandableGridView gridView;
    // Queued by handleScannedQRCode and launched then cleared in onResume, so one scan opens its
    // item only once.
    private UUID itemToDisplay = null;
    // Stays true until a sync actually starts; it can only become false through
    // syncDataOnFirstLoad or restored state.
    private Boolean isFirstLoad = true;
    private Context context;
    private PullRefreshLayout refreshFrameLayout;
    // Set when a pull-to-refresh starts an update and cleared in notifyCatalogueUpdate; saved so
    // the spinner can be restored.
    private Boolean isSyncing = false;
    private Boolean isSearching = false;
    // Text restored from saved state for the search dialog; set to null when the dialog is
    // dismissed.
    private String searchString;
    private SearchDialog searchDialog;
    private ImageView headingImageView, overImageView, companyLogoView;
    private View homeHeadingImageViewContainer;
    // The grid adapter and the click listener both read this list, so a grid position indexes
    // straight into it.
    private ArrayList<HomeScreenEntry> homeScreenEntries;
    private int MAX_DOWNLOAD = 1;
    // Holds the raw string last passed to handleScannedQRCode, which parses the item id from it.
    private String scannedCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored here as well as in onRestoreInstanceState, because that runs after onCreate and
        // syncDataOnFirstLoad below needs the value now; otherwise a rotation would start the full
        // sync again.
        if (savedInstanceState != null)
            isFirstLoad = savedInstanceState.getBoolean(isFirstLoadKey);

        sEXECUTOR = Executors.newFixedThreadPool(MAX_DOWNLOAD);
        context = getApplicationContext();

        initializePushNotifications();
        // Copied before loadView, because the adapter built there reads this list.
        homeScreenEntries = new ArrayList<>(config.homeEntries);
        loadView();

        // Paired with removeObserver in onDestroy, so a destroyed instance gets no callbacks.
        catalogueService.addObserver(this);

        syncDataOnFirstLoad();

        //Start the activity and handle QR codes from intent filters
        try {
            // A deep link's data string goes through the same handler as a camera scan; an item it
            // queues is launched in onResume.
            String intentDataString = getIntent().getDataString();
            if(intentDataString != null) {
                scannedCode = intentDataString;
                handleScannedQRCode(scannedCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The title fragment is added only when a title or a description is configured; either may
        // be null in the arguments.
        if (config.homeTitle != null || config.homeDescription != null){
            HomeTitleFragment homeTitleFragment = new HomeTitleFragment();
            Bundle args = new Bundle();

            args.putString(HomeTitleFragment.titleKey, config.homeTitle);
            args.putString(HomeTitleFragment.descriptionKey, config.homeDescription);

            homeTitleFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, homeTitleFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only the first, so a cleared user name always sends the user
        // back to GetStartedActivity.
        if (MyPreferences.getUserName(this) == null || MyPreferences.getUserName(this).isEmpty()) {
            Intent myIntent = new Intent(this, GetStartedActivity.class);
            startActivity(myIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();

        // onActivityResult runs before onResume, so a scan result queued there is launched here
        // once the activity is in the foreground.
        if (itemToDisplay != null) {
            // call the activity on the main thread
            viewScannedContent(itemToDisplay);
            itemToDisplay = null;
        }

        // The status check runs only when an LRS config is stored; the API controller is
        // initialised again on each resume with the stored host and secret.
        final LrsConfigResponse LrsConfig = MyPreferences.getLrsConfig(context);
        if (LrsConfig != null) {
            APIController.getInstance().init(MyPreferences.getHostName(context), MyPreferences.getSecret());
            APIController.getInstance().userStatusCall(LrsConfig.UserId, new retrofit2.Callback<UserStatusResponse>() {
                @Override
                public void onResponse(Call<UserStatusResponse> call, Response<UserStatusResponse> response) {
                    if (response.isSuccessful()) {
                        UserStatusResponse userStatusResponse = response.body();
                        // Any status other than Active logs the user out; failed calls and
                        // unsuccessful responses leave the session as it is.
                        if (userStatusResponse.status != UserStatusResponseType.Active)
                            performLogout();
                        }
                }

                @Override
                public void onFailure(Call<UserStatusResponse> call, Throwable t) {
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        catalogueService.removeObserver(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-right animation whenever the activity closes, whatever path leads to
        // finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Always stores false, whatever the current flag, so a recreated activity never repeats
        // the first-load sync.
        savedInstanceState.putBoolean(isFirstLoadKey, false);
        savedInstanceState.putBoolean(isSyncingKey, isSyncing);
        savedInstanceState.putBoolean(isSearchingKey, isSearching);
        // The search text is saved only once a dialog has been created; until then no text is
        // saved and searchString restores as null.
        if (searchDialog!=null)
            savedInstanceState.putString(searchStringKey, searchDialog.searchBox.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isFirstLoad = savedInstanceState.getBoolean(isFirstLoadKey);
        isSyncing = savedInstanceState.getBoolean(isSyncingKey);
        isSearching = savedInstanceState.getBoolean(isSearchingKey);
        searchString = savedInstanceState.getString(searchStringKey);

        // Reopens the dialog that was showing before recreation, passing the saved text.
        if (isSearching){
            showSearchDialog(searchString);
        }

        // The spinner comes back only if a sync was running and internet is available; for
        // example, isSyncing true while offline leaves the spinner off.
        refreshFrameLayout.setRefreshing(isSyncing && CommonUtils.isInternetAvailable(getApplicationContext()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The whole layout is inflated again so the heading height is recomputed for the new
        // orientation, and the title fragment is added again to the new container.
        loadView();

        if (config.homeTitle != null || config.homeDescription != null){
            HomeTitleFragment homeTitleFragment = new HomeTitleFragment();
            Bundle args = new Bundle();

            args.putString(HomeTitleFragment.titleKey, config.homeTitle);
            args.putString(HomeTitleFragment.descriptionKey, config.homeDescription);

            homeTitleFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, homeTitleFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int actionbarBackgroundColour, actionBarIconColour;
        // Colours come from resources; the title is recoloured with a span over its full length,
        // because the action bar has no direct title-colour setter.
        actionbarBackgroundColour = getResources().getColor(R.color.action_bar_background);
        actionBarIconColour = getResources().getColor(R.color.action_bar_icon_color);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(actionbarBackgroundColour));
        getMenuInflater().inflate(R.menu.menu_home, menu);

        Spannable text = new SpannableString(actionBar.getTitle());
        text.setSpan(new ForegroundColorSpan(actionBarIconColour), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);


        Drawable searchIcon = menu.findItem(R.id.action_search).getIcon();
        Drawable settingsIcon = menu.findItem(R.id.action_settings).getIcon();
        // The scan item is looked up only when the menu holds more than two items, since findItem
        // would return null if the inflated menu had no scan entry.
        if (menu.size() > 2) {
            Drawable scan = menu.findItem(R.id.action_scan).getIcon();
            scan.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
        }

        // Search and settings icons are tinted with SRC_IN, so the icon shape keeps its alpha and
        // takes the icon colour.
        searchIcon.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
        settingsIcon.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
        searchIcon.mutate();
        settingsIcon.mutate();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled = true;
        int itemId = item.getItemId();
        // Search opens with no prefilled text; settings slides down over this screen while the
        // "hold" animation keeps this screen in place.
        if (itemId == R.id.action_search) {
            showSearchDialog(null);
        } else if (itemId == R.id.action_settings) {
            Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
            ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_down, R.anim.hold);
            startActivity(intent,options.toBundle());
        } else {
            // The ZXing scan returns through onActivityResult with IntentIntegrator.REQUEST_CODE;
            // camera 0 is used whenever the device reports at least one camera.
            if (itemId == R.id.action_scan) {
                IntentIntegrator integrator = new IntentIntegrator(HomeActivity.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Scan a QR Code");
                integrator.setOrientationLocked(false);

                if (Camera.getNumberOfCameras() > 0) {
                    integrator.setCameraId(0);
                    integrator.initiateScan();
                } else {
                    Toast.makeText(this, "No camera found", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "No camera found", Toast.LENGTH_LONG).show();
            }
            handled = false;
        }
        return handled;
    }

    // Search Dialog
    private void showSearchDialog(String searchText) {
        // Set before the dialog is built so that recreation while it is open reopens it through
        // onRestoreInstanceState.
        isSearching = true;
        // The dialog filters the current catalogue items; choosing a result launches that item
        // from this activity.
        searchDialog = new SearchDialog(this, "Search...", null, catalogueService().getCatalogue().items(), searchText, new SearchResultListener<AppCatalogueItem>() {
            @Override
            public void onSelected(BaseSearchDialogCompat dialog,
                                   AppCatalogueItem item, int position) {
                item.launchItem(HomeActivity.this);
            }
        });
        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing both values on dismiss stops a closed dialog from coming back after
                // recreation.
                isSearching=false;
                //Clears the saved search text when the search dialog is closed
                searchString=null;
            }
        });

        searchDialog.show();
        // Restored text is appended and the filter is run at once, so the results shown match the
        // text in the box.
        if (searchText!=null) {
            searchDialog.searchBox.append(searchText);
            searchDialog.performFilter(searchDialog.getItems());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Navigation is passed to onBackPressed, and false is returned after it.
        return false;
    }

    @Override
    public void notifyCatalogueUpdate() {
        // The work is posted with runOnUiThread, so the view change runs on the UI thread
        // whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSyncing = false;
                refreshFrameLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Only ZXing scan results are handled here; any exception is printed, and super still
            // receives every result.
            if(requestCode==IntentIntegrator.REQUEST_CODE){ // This is scan result
                handleScanResult(requestCode, resultCode, intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //Handles the result of a QR code scan
    private void handleScanResult(int requestCode, int resultCode, android.content.Intent intent) {
        // parseActivityResult returns null for other requests, and null contents are skipped, so
        // an empty scan changes nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            scannedCode = scanResult.getContents();
            if(scannedCode!=null) {
                handleScannedQRCode(scannedCode);
            }
        }
    }

    @Override
    public void onLRSConfigDownloaded(LrsConfigResponse lrsConfig) {
        // The config is stored first, so syncDataOnFirstLoad now finds it and starts the catalogue
        // update.
        MyPreferences.setLrsConfig(context, lrsConfig);
        syncDataOnFirstLoad();
    }

    private void loadView() {
        // Every view reference is fetched again after setContentView, since the old views are gone
        // after a configuration change.
        setContentView(R.layout.activity_home);
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_actionbar, null);
        ActionBar mActionBar = getSupportActionBar();
        setActionBar(actionBarLayout, mActionBar);
        gridView = (ExpandableGridView) findViewById(R.id.home_gridView);
        gridView.setExpanded(true);
        setRefreshFrame();
        headingImageView = (ImageView) findViewById(R.id.home_headingImageView);
        overImageView = (ImageView) findViewById(R.id.home_image_over);
        companyLogoView = (ImageView) findViewById(R.id.company_logo);

        homeHeadingImageViewContainer = findViewById(R.id.home_headingImageViewContainer);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double newHeight;
        // Heading height is a share of screen height: for example 1920 px in portrait gives 576 px
        // (0.3), and 1080 px in landscape gives 540 px (0.5).
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            newHeight = displayMetrics.heightPixels * 0.3;
        } else {
            newHeight = displayMetrics.heightPixels * 0.5;
        }

        homeHeadingImageViewContainer.getLayoutParams().height = (int) newHeight;

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly to homeScreenEntries, the same list the adapter
                // shows, so each entry runs its own action.
                HomeScreenEntry entry = homeScreenEntries.get(position);
                entry.performAction(HomeActivity.this);
            }
        });

        HomeGridAdapter homeGridAdapter = new HomeGridAdapter(this, R.layout.gridview_home_cell, homeScreenEntries);
        gridView.setAdapter(homeGridAdapter);
    }

    private void setActionBar(ViewGroup actionBarLayout, ActionBar mActionBar) {
        //check if there is a company logo set up. If it has then the logo will show on the action bar, if not then the title will be displayed
        int companayLogoId = getResources().getIdentifier("action_bar_logo", "drawable", getPackageName());
        if (companayLogoId != 0) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(actionBarLayout);

            // Once it is set as the custom view, the layout's parent is the Toolbar; its insets
            // are set to zero so the logo layout can reach the edges.
            Toolbar parent = (Toolbar) actionBarLayout.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        } else {
            mActionBar.setTitle(config.title);
        }
    }

    private void setRefreshFrame() {
        refreshFrameLayout = (PullRefreshLayout) findViewById(R.id.refresh_frame_layout);
        if (refreshFrameLayout != null) {
            refreshFrameLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull is ignored while the catalogue is already updating; otherwise
                    // isSyncing is set so the spinner can be restored after recreation.
                    if (!catalogueService.isUpdating()) {
                        isSyncing = true;
                        catalogueService.updateAsync(true);
                        externalLearningService.updateAsync();
                    }
                }
            });
            refreshFrameLayout.setRefreshStyle(0);
            refreshFrameLayout.setColor(R.color.dialog_button_color);
        }
    }

    private void syncDataOnFirstLoad() {

        final LrsConfigResponse LrsConfig = MyPreferences.getLrsConfig(context);

        // There are three cases: a stored config starts both updates and clears the flag; no
        // config but a user name fetches the config, whose callback calls this again; neither does
        // nothing and leaves the flag true.
        if (isFirstLoad) {
            String username = MyPreferences.getUserName(context);
            if (LrsConfig != null) {
                catalogueService.updateAsync(true);
                externalLearningService.updateAsync();
                isFirstLoad = false;

            } else if (username != null && username.length() > 0) {
                GetLRSConfigAsync getLRSConfigTask = new GetLRSConfigAsync(this, username, this);
                getLRSConfigTask.execute();
            }
        }
    }

    private void handleScannedQRCode(String scannedQRCode) {

        // Each scan is tracked with its raw text before parsing.
        FlurryHelper.trackQRScan(scannedQRCode);
        String GUID = "";

        //Take the last path segment of the scanned code
        String[] pieces = scannedQRCode.split("/");
        GUID = pieces[pieces.length - 1].trim(); // this will be the unique id

        //Handles the QR Code
        if (scannedQRCode.startsWith(AppConfiguration.get(getAssets()).scheme)) {
            // Only codes with the configured scheme that end in "view" queue an item; for example,
            // a final segment of 48 characters keeps its first 36 characters as the UUID text.
            if (scannedQRCode.endsWith("view")) {
                //The last 12 characters are not part of the item id
                itemToDisplay = UUID.fromString(GUID.substring(0, GUID.length() - 12));
            }
        //Launch link in browser
        } else if (scannedQRCode.startsWith("https://") || scannedQRCode.startsWith("http://")) {

            // http and https codes open in a viewer through ACTION_VIEW; any other text is
            // ignored.
            Intent intnt = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(scannedQRCode));
            startActivity(intnt);

        }

    }

    private void viewScannedContent(UUID id) {
        // A null item means the id is not in the current catalogue, and the user gets a toast
        // instead.
        final AppCatalogueItem item = CatalogueService.getInstance(this).getCatalogue().getCatalogueItemWithId(id);

        if (item != null) {

            // The launch is posted to the UI thread even though onResume already runs there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item.launchItem(HomeActivity.this);
                }
            });
        } else {
            Toast.makeText(getBaseContext(), "Unable to locate item in catalogue", Toast.LENGTH_LONG).show();
        }
    }

    private void performLogout() {
        Intent returnToLoginIntent = new Intent(this, GetStartedActivity.class);

        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to the
        // home screen after logout.
        returnToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // clear anything else in stack

        FlurryHelper.trackLogout();

        try {
            //look to issue an upload of any xapi.
            final LrsConfigResponse LrsConfig = MyPreferences.getLrsConfig(this);

            TinCanCacheService.getInstance(this).doSync(LrsConfig);

            //remove any cached xapi
            TinCanCacheService.getInstance(this).clearCache();

            // User name, login flag and LRS config are cleared together inside the try; if an
            // earlier step throws, these stay set and the exception is printed.
            MyPreferences.setUserName(this, null);
            MyPreferences.setLogIn(this, false);
            MyPreferences.setLrsConfig(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //clear saved credientials
        AppPasswordService appPasswordService = new AppPasswordService(this);
        // Runs outside the try, so stored credentials are cleared even if the xAPI steps fail.
        appPasswordService.clear();

        //clear anything else saved
        File[] files = getFilesDir().listFiles();

        // Each top-level entry in the app's files directory is passed to FileUtils.delete.
        for (File file : files)
            FileUtils.delete(file);

        // return to login screen
        startActivity(returnToLoginIntent);
        // The login screen is started before finish, so the finish animation plays as this
        // activity leaves.
        finish();
    }


}
