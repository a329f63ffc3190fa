/*
 * Common base for the app's screens: onCreate fetches the shared services, the asset-based
 * AppConfiguration and the stored LRS config, which the other lifecycle hooks and helpers read.
 * Starting a screen may show an app password or PIN dialog, and the hooks that run on leaving a
 * screen record a suspend time for that check. Pausing schedules removal of decrypted content
 * after four minutes, any screen's onResume cancels it, and onDestroy clears the content at once.
 * Helpers cover push-notification registration through Google Cloud Messaging, runtime
 * permissions, typefaces, keyboard hiding, tablet detection and title localisation.
 */
package uk.co.zenretia.mentor.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Field;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.dialogs.AppPinDialogFragment;
import uk.co.zenretia.mentor.core.dialogs.AppPinDialogState;
import uk.co.zenretia.mentor.core.dialogs.CheckAppPasswordDialogFragment;
import uk.co.zenretia.mentor.core.entities.RegisterNotificationAction;
import uk.co.zenretia.mentor.core.entities.RegisterNotificationRequest;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.services.AppGatewayService;
import uk.co.zenretia.mentor.core.services.AppPasswordService;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.ExternalLearningService;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.EncryptionHelper;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.FontUtils;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.utils.ResourceHelper;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String LOG_TAG = "BaseActivity";

    /**
     * Loaded in onCreate and read by most other methods, so subclasses must call super.onCreate
     * before using these members or the helpers below.
     */
    protected AppConfiguration config;

    protected AppGatewayService gatewayService;
    protected CatalogueService catalogueService;
    protected ExternalLearningService externalLearningService;
    /**
     * One handler for every screen, so the next screen's onResume cancels the cleanup that the
     * previous screen's onPause posted.
     */
    private static final Handler backgroundCleanupHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted from onPause and cancelled in any screen's onResume, so it only runs if no activity
     * resumes within the delay.
     */
    private Runnable backgroundCleanupRunnable = new Runnable() {
        // Reads config and catalogueService when it fires, both set in onCreate; when content
        // encryption is off it does nothing.
        @Override public void run() {
            if(config.encryptInstalledContent)
                EncryptionHelper.getInstance().clearAllDecryptedFile(catalogueService.context);
        }
    };

    /**
     * User settings loaded from preferences in onCreate; may be null, which
     * initializePushNotifications checks before registering.
     */
    protected LrsConfigResponse lrsConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        catalogueService = CatalogueService.getInstance(this);
        externalLearningService = ExternalLearningService.getInstance(this);
        gatewayService = AppGatewayService.getInstance(this);
        config = AppConfiguration.get(getAssets());
        this.lrsConfig = MyPreferences.getLrsConfig(this.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // hide the permanent menu key flag so the overflow menu is always shown
            try {
                ViewConfiguration viewConfig = ViewConfiguration.get(this);
                // If the field does not exist on a device, getDeclaredField throws and the catch
                // below lets creation carry on unchanged.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(viewConfig, false);
                }
            }
            catch (Exception ex) {
                // Ignore
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "OnStart");
        FlurryHelper.startSession(this);

        // The check is skipped on GetStartedActivity; when both a password and a PIN are required,
        // only the password dialog is shown because that branch is tested first.
        if ((config.auth.requireAppPassword || config.auth.requireAppPin) && !(this instanceof GetStartedActivity)) {
            AppPasswordService appPasswordService = new AppPasswordService(this);
            if (appPasswordService.shouldPromptForPassword()) {
                appPasswordService.setRequiresPassword();
                if (config.auth.requireAppPassword) {
                    CheckAppPasswordDialogFragment dialog = new CheckAppPasswordDialogFragment();
                    dialog.show(this.getSupportFragmentManager(), "CheckPassword");
                } else if (config.auth.requireAppPin) {
                    AppPinDialogFragment dialog = new AppPinDialogFragment();
                    Bundle args = new Bundle();
                    // The mode travels as a serializable Bundle argument, which the fragment keeps
                    // if it is recreated.
                    args.putSerializable("DialogState", AppPinDialogState.CHECKPIN);
                    dialog.setArguments(args);
                    dialog.show(this.getSupportFragmentManager(), "CheckPIN");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTaskDescription();
        // Cancels the pending cleanup from a previous pause, this screen's or another's, so
        // decrypted files stay available while the user is active.
        backgroundCleanupHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause, onNavigateUp, onStop and onSaveInstanceState all refresh the suspend time, so
        // whichever exit path runs last sets the value that shouldPromptForPassword sees on the
        // next onStart.
        updateAppPasswordSuspendTime();
        // 240000 ms is four minutes without any screen resuming before decrypted files are
        // cleared.
        backgroundCleanupHandler.postDelayed(backgroundCleanupRunnable, 240000);
    }

    @Override
    public boolean onNavigateUp() {
        updateAppPasswordSuspendTime();
        return super.onNavigateUp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "OnStop");
        updateAppPasswordSuspendTime();
        FlurryHelper.endSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike the delayed cleanup, destroying a screen clears decrypted files at once when
        // encryption is on.
        if(config.encryptInstalledContent)
            EncryptionHelper.getInstance().clearAllDecryptedFile(catalogueService.context);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        updateAppPasswordSuspendTime();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home/up button closes this screen with finish rather than navigating to a parent
            // activity.
            case android.R.id.home:
                this.finish();
                handled = false;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void updateAppPasswordSuspendTime() {
        // Creates a fresh AppPasswordService on each call; no instance is kept between lifecycle
        // hooks.
        AppPasswordService appPasswordService = new AppPasswordService(this);
        appPasswordService.updateSuspendTime();
    }

    private void setTaskDescription(){
        // TaskDescription exists only from Lollipop on, so older versions keep the default recents
        // entry.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
            String appName = this.config.title;
            // The label comes from the configured title rather than the manifest label, and the
            // action bar colour tints the recents card.
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(appName, bm, getResources().getColor(R.color.action_bar_background));
            setTaskDescription(taskDesc);

            // change the app icon and title in the recent apps screen
        }
    }

    public CatalogueService catalogueService() {
        return this.catalogueService;
    }




    /**
     * Uses the focused view's window token; with nothing focused there is no keyboard target and
     * the method does nothing.
     */
    public void hideKeyboard() {
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isTablet() {
        // screenLayout's size bits are NORMAL = 2, LARGE = 3 and XLARGE = 4, so a normal phone (2)
        // gives false and a large or xlarge screen gives true.
        boolean isTablet = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // all LARGE and bigger screens are considered as tablets
        return isTablet;
    }
    /*  Google Play Services / GCM push notifications */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set by initializePushNotifications and also created in registerInBackground if still null,
     * so registration has an instance either way.
     */
    GoogleCloudMessaging gcm;
    static final String TAG = "MentorGCM";
    /**
     * Holds the token from the last successful registration; written on the background thread.
     */
    private String notificationToken;

    //Initilizing Push notifications at Server

    public void initializePushNotifications(){
        /**
         *    Conditions for Push notifications:
         *    1. internet is available
         *    2. lrsconfig item should not be null
         *    3. appconfiguration is not null
         *    4. user is not yet registered for notifications
         *    5. Google Play services are available
        */

        if (CommonUtils.isInternetAvailable(this) &&         lrsConfig!= null && config!=null && !MyPreferences.isUserRegisteredForNotifications(getApplicationContext())){
            // Reached only when all of the above hold; checkPlayServices may show an error dialog,
            // and when it returns false registration is skipped.
            try {
                if(checkPlayServices()) {
                    gcm = GoogleCloudMessaging.getInstance(this);
                    this.registerInBackground();
                }
            }
            catch(Exception e){
                // Any failure here is only printed; nothing is retried.
                e.printStackTrace();
            }
        }
    }


    /**
     * Registers the application with GCM servers asynchronously
     * and sends the registration ID to the backend.
     */
    private void registerInBackground()
    {

        AsyncTask<Void, Void, String> registrationAsync = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // gcm.register blocks on network I/O, which is why this runs in
                    // doInBackground; the token is then sent to the backend on the same worker
                    // thread.
                    notificationToken = gcm.register(config.gcmSenderId);
                    msg = "Device registered";

                    sendRegistrationIdToBackend(notificationToken);
                } catch (IOException ex) {
                    // An IOException skips the backend call, and its message is logged in
                    // onPostExecute.
                    msg = "Error :" + ex.getMessage();
                }


                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                // onPostExecute runs on the main thread and only logs the outcome; nothing in the
                // UI changes.
                Log.i(TAG, msg + "\n");

            }
        };

        // From Honeycomb on, plain execute runs tasks one at a time on a serial executor, so the
        // thread pool executor lets registration run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registrationAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registrationAsync.execute();
        }
    }

    public void sendRegistrationIdToBackend(String notificationToken)
    {
        RegisterNotificationAction registrationAction = new RegisterNotificationAction();
        // With no gatewayService in the configuration, the token is dropped and nothing is sent.
        if (config.gatewayService!=null){
            registrationAction.endpoint = config.gatewayService.endpoint;
            registrationAction.username = config.gatewayService.username;
            registrationAction.password = config.gatewayService.password;
            registrationAction.applicationContext = getApplicationContext();
            registrationAction.request = new RegisterNotificationRequest();
            registrationAction.request.token = notificationToken;
            // The user id comes from lrsConfig, which initializePushNotifications checks for null
            // before the registration path starts.
            registrationAction.request.uid = lrsConfig.UserId;
            registrationAction.request.scope = config.gatewayService.scope;
            gatewayService.registerForNotifications(registrationAction);
        }

    }


    public boolean canMakeRuntimePermissionsRequests(){
        // True from API 23, the first release with runtime permission requests.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void requestUserPermissions(){
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        };
        // The result arrives in onRequestPermissionsResult with this request code, 200, so a
        // handler there must match it.
        int permsRequestCode = 200;
        requestPermissions(perms,permsRequestCode);
    }
   public boolean hasPermissions(){
        if (canMakeRuntimePermissionsRequests()){
           // On API 23 and above the answer comes from the flag stored in MyPreferences rather
           // than from a live permission check; below that, install-time grants make it true.
           return MyPreferences.IsUserPermissionsGranted(BaseActivity.this);
       }else { return true; }
   }
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors show the Play Services dialog with request code 9000;
            // unrecoverable ones just return false with no message.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
    public void setTextViewsTypeFace(TextView textViews[]){
        for(TextView tv: textViews){
            // Looks up the Regular typeface once per view and applies whatever the lookup returns.
            tv.setTypeface(FontUtils.getAppTypeface(getApplicationContext(),"Regular"));
        }
    }
    public void setTextViewsBoldTypeFace(TextView textViews[]){
        for(TextView tv: textViews){
            Typeface typeface = FontUtils.getAppTypeface(getApplicationContext(),"Bold");
            // A missing Bold typeface leaves that view's current typeface in place.
            if(typeface!=null){
                tv.setTypeface(typeface);
            }
        }
    }
    /** getLocalisedTitle- This function is used to localise the Title passed
     * @title[reference] title
     * @output [returns] - the localised title, or the given title if it has no string resource.
     */
    public String getLocalisedTitle(String title )
    {
        try {
            // Maps the title to a string resource id by name; any exception here, such as no
            // matching resource, is printed and the original title is returned unchanged.
            int titleResID = ResourceHelper.getStringResourceIdentifier(title, this);
            if (getResources().getString(titleResID)!= null)
                title = getResources().getString(titleResID);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        return title;
    }


}
