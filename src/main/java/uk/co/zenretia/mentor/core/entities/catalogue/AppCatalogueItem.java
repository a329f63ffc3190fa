/*
 * Wraps one server-supplied UserCatalogueItem and adds the device-side state and behaviour the app
 * needs: where its content sits on disk, whether it is installed, downloading or decrypting,
 * display labels and icons, enrolment, sharing and launching. Downloads and launches run as async
 * tasks held in downloadTask and launchTask. Those tasks report back through setDownloadProgress,
 * setDecryptingProgress, finishDownload and finishLaunch, which notify weakly held observers and
 * send local broadcasts. The on-disk layout depends on the content type, the
 * encryptInstalledContent configuration flag, and whether the device runs Android N or later.
 * Context, categories and observers are transient, so after Java deserialization they are null and
 * setContext and setCategories must be called again before the methods that use them.
 */
package uk.co.zenretia.mentor.core.entities.catalogue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.agylia.searchDialogLib.core.Searchable;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAppCatalogueItemObserver;
import uk.co.zenretia.mentor.core.interfaces.IEnrolmentListener;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.DownloadContentAsync;
import uk.co.zenretia.mentor.core.services.EnrolOnItemAsync;
import uk.co.zenretia.mentor.core.services.LaunchCatalogueItemAsync;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.EncryptionHelper;
import uk.co.zenretia.mentor.core.utils.FileUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.CurriculumUserCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.FileCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentRequest;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentRequestType;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentResponse;
import uk.co.zenretia.reachlib.Events.EnrolmentRequest;
import uk.co.zenretia.reachlib.Events.EnrolmentRequestType;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;
import uk.co.zenretia.reachlib.Events.EventSession;
import uk.co.zenretia.reachlib.Events.EventUserCatalogueItem;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.api.APIController;

/**
 * This is a class to represent items in the catalogue.
 * <p/>
 * This class is like an encapsulation over the model objects sent from
 * the server. This class not only provides a nice abstraction but also
 * handles operations like downloading.
 */

public class AppCatalogueItem implements Serializable, Searchable {

    /**
     * Action broadcast by finishDownload only when the content is found installed afterwards;
     * ITEM_DOWNLOADED_EVENT_UUID is the extra key carrying the item's UUID.
     */
    public static final String ITEM_DOWNLOADED_EVENT = "item-downloaded-event";
    public static final String ITEM_DOWNLOADED_EVENT_UUID = "item-uuid";

    /**
     * Action broadcast by delete() once local files have been removed; the intent carries no
     * extras.
     */
    public static final String ITEM_DELETED_EVENT = "item-deleted-event";

    static final long serialVersionUID = 1L;  // for serialization

    // the underlying catalogue item.
    private UserCatalogueItem item;

    // any categories applied to this catalogue
    private transient Collection<AppCategoryItem> categories;

    // the task being executed to download the content
    public transient DownloadContentAsync downloadTask;

    // the task responsible for launching this catalogue item
    private transient LaunchCatalogueItemAsync launchTask;

    // the Reach LRS activity ID for this item for in app created items.
    public String activityId;

    public int commentCount = 0;

    // used to keep track of how much the catalogue item has been downloaded.
    private transient double downloadProgress;

    // decrypting progress
    private transient double decryptionProgress;

    /**
     * Loaded lazily by getConfig from the app assets; unlike context it is not transient, so it is
     * kept with the serialized item.
     */
    private AppConfiguration config;

    /**
     * Compared with the server's contentVersion in isContentVersionLatest; zero means no version
     * was recorded and is treated as up to date.
     */
    public int installedContentVersion = 0; // installed content version is zero by default

    /**
     * Cache filled by fileSizeValue; zero doubles as "not measured yet", so a size that measures
     * as zero is recomputed on every call.
     */
    private long fileSize = 0;

    /**
     * Progress value at the last observer notification, shared by download and decryption
     * progress; startDownload resets it to 0 so a new download's small steps notify again.
     */
    private double lastNotifiedProgress = 0.0;

    // context used by this catalogue item.
    private transient Context context;
    /**
     * Weak references so the list does not keep observers such as screens alive; field
     * initializers do not run on deserialization, which is why addObserver and notifyObservers
     * rebuild a null list.
     */
    private transient ArrayList<WeakReference<IAppCatalogueItemObserver>> observers = new ArrayList<WeakReference<IAppCatalogueItemObserver>>();

    private transient EnrolOnItemAsync enrolmentRequestAsync;


    /**
     * Constructor
     */
    public AppCatalogueItem(UserCatalogueItem catalogueItem, Context context) {
        item = catalogueItem;
        this.context = context;

        // Null name and description become empty strings so title and search code reading the
        // freshly wrapped model get text rather than null.
        if (item.description == null) {
            item.description = "";
        }

        if (item.name == null) {
            item.name = "";
        }
    }

    public UUID id() {

        return item.id;
    }   // id()


    public UserCatalogueItem item() {

        return item;
    }


    public Collection<AppCategoryItem> categories() {

        return categories;
    }


    public double downloadProgress() {

        return downloadProgress;
    }

    public double decryptionProgress(){
        return decryptionProgress;
    }

    /**
     * This method returns the folder in which the content for this catalogue item may be
     * installed.
     *
     * @return The folder where the content may be found.
     */
    public String installationFolder() {

        // Yields "<app files dir>/<item uuid>"; encrypted SCORM and TinCan content is looked up as
        // this same path with "_encrypted.zip" appended, and FILE content on Android N and later
        // lives inside this folder.
        return context.getFilesDir() + File.separator + item.id.toString();
    }   // installationFolder()


    /**
     * categoriesText and isHidden iterate this collection, so it has to be set before either is
     * called.
     */
    public void setCategories(Collection<AppCategoryItem> categories) {

        this.categories = categories;
    }   // setCategories()


    /**
     * Needed after deserialization, because context is transient and installationFolder, getConfig
     * and broadcasting all dereference it.
     */
    public void setContext(Context context) {

        this.context = context;
    }   // setContext()


    /**
     * This method returns a text representation of the categories for this catalogue item
     *
     * @return The category names separated by commas.
     */
    public String categoriesText() {

        String categoriesText = "";
        String separator = "";

        // An empty collection gives the localized "none" text; otherwise names are joined with a
        // bare comma, e.g. categories Safety and HR give "Safety,HR".
        if (categories.size() == 0) {

            categoriesText = context.getString(R.string.none);
        } else {

            for (AppCategoryItem category : categories) {

                categoriesText += separator + category.categoryItem().name;
                separator = ",";
            }   // for
        }

        return categoriesText;
    }   // categoriesText()


    /**
     * These three types are the ones with a downloadable package, and the same three are the only
     * ones delete and fileSizeValue act on.
     */
    public boolean canDownload() {

        return item.type == ContentType.SCORM || item.type == ContentType.TINCAN || item.type == ContentType.FILE;
    }   // canDownload


    /**
     * Limited to installed FILE items because shareItem casts to FileCatalogueItem and builds a
     * URI to the local copy.
     */
    public boolean canShare() {

        return item.type == ContentType.FILE && isInstalled() ;
    }


    /**
     * PASSED, FAILED and COMPLETED count as finished; ATTEMPTED, NOT_ATTEMPTED, REJECTED and
     * PENDING_APPROVAL do not, which also drives isOverdue.
     */
    public boolean isComplete() {

        return item.completion == CompletionStatus.PASSED ||
                item.completion == CompletionStatus.FAILED ||
                item.completion == CompletionStatus.COMPLETED;
    }   // isComplete()

    public boolean isViewed(){

        // Viewed means any attempt except a LINK that is only ATTEMPTED, any EVENT, or any item
        // older than the new window; e.g. a LINK marked ATTEMPTED and created yesterday fails all
        // three and reads as unviewed.
        return (item.completion != CompletionStatus.NOT_ATTEMPTED &&
                (item().completion != CompletionStatus.ATTEMPTED || item.type != ContentType.LINK)) || item.type == ContentType.EVENT || !isWithinNewDateRange() ;
    }

    public boolean isNew(){
        return isWithinNewDateRange();
    }

    /***
     * method to find new items
     * @return True if the item was created within the configured number of days.
     */
    public boolean isWithinNewDateRange(){

        // The window is 14 days unless the configured count is positive; with a count of 7 the
        // cutoff is now minus 7 days, so an item created 3 days ago is new, and an item with no
        // createdOn is never new.
        Boolean isNew = false;
        int defaultDayRange = 14;

        if(getConfig().catalogueEntryExpirationDayCount > 0){
            defaultDayRange = getConfig().catalogueEntryExpirationDayCount;
        }

        Calendar dateRange = Calendar.getInstance();
        dateRange.add(Calendar.DATE, -defaultDayRange);
        Date dateRangeCal = dateRange.getTime();

        if(item().createdOn != null) {
            isNew = item().createdOn.after(dateRangeCal);
        }

        return isNew;
    }

    /**
     * Determines whether the content has been installed locally on this platform
     * @return Boolean True if the content for this catalogue item has been installed
     */
    public boolean isInstalled() {

        // A running download makes the item report not installed so half-written files are not
        // treated as content; EVENT, TASK, LINK and CURRICULUM have no local content and always
        // report false.
        if (isDownloading() || item().type == ContentType.EVENT ||  item().type == ContentType.TASK || item().type == ContentType.LINK  || item().type == ContentType.CURRICULUM || item().type == ContentType.TASK) {

            return false;
        } else if (item.type == ContentType.SCORM || item.type == ContentType.TINCAN) {

            // With encryption on only the zip archive proves installation; a decrypted folder
            // alone does not count.
            if (getConfig().encryptInstalledContent) {

                File encryptedFile = new File(installationFolder() + "_encrypted.zip");

                return encryptedFile.exists();

            } else {
                File folder = new File(installationFolder());
                return folder.exists() && folder.isDirectory();
            }

        } else if (item.type == ContentType.FILE){

            // On Android N and later FILE content is checked as the installation folder,
            // regardless of the encryption flag; on older versions it is a file named after the
            // original filename in the app files dir, with "_encrypted" appended when encryption
            // is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                File folder = new File(installationFolder());
                return folder.exists() && folder.isDirectory();

            } else {

                FileCatalogueItem fileItem = (FileCatalogueItem) item;
                String internalFilename = fileItem.originalFilename;

                if(getConfig().encryptInstalledContent) {

                    internalFilename += "_encrypted";
                }

                File file = context.getFileStreamPath(internalFilename);

                return file.exists();
            }
        }

        // Any content type not matched by the branches above is reported as installed.
        return true;
    }   // isInstalled()

    /**
     * Chooses the tablet or phone entry of the platforms map by the smallest screen side in dp;
     * e.g. 1080x1920 px at density 3 is 360x640 dp, 360 is below 414, so "PhoneApp" is read, and a
     * missing map or key leaves "visible".
     */
    public String deviceVisibility()
    {
        String visibility = "visible";

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        float density = metrics.density;

        float dpWidth = width / density;
        float dpHeight = height / density;

        float smallestWidth = Math.min(dpWidth,dpHeight);

        if(item.platforms != null) {

            if (smallestWidth >= 414) {
                if (item.platforms.containsKey("TabletApp")) {
                    visibility = item.platforms.get("TabletApp");
                }
            } else if (item.platforms.containsKey("PhoneApp")) {
                visibility = item.platforms.get("PhoneApp");
            }
        }

        return visibility;
    }

    public boolean isVisible(){

        // Only "visible" or a value containing "ShowWithWarning" keeps the item shown; any other
        // platform value hides it on this device.
        return "visible".equals(deviceVisibility()) || deviceVisibility().contains("ShowWithWarning");
    }

    public boolean canDelete() {

        return isInstalled() && (item.type == ContentType.FILE || item.type == ContentType.SCORM || item.type == ContentType.TINCAN);
    }   // canDelete()


    public void delete() {

        // Removes content from every location isInstalled checks, then logs if it still reports
        // installed, records the delete via FlurryHelper, broadcasts ITEM_DELETED_EVENT and
        // notifies observers so lists refresh.
        Log.d("ACI", "Deleting item: " + id().toString() );

        if (item.type == ContentType.SCORM || item.type == ContentType.TINCAN) {

            if (getConfig().encryptInstalledContent){
                File encryptedFile = new File(installationFolder() + "_encrypted.zip");

                if (encryptedFile.exists()) encryptedFile.delete();
            }

            // The plain folder is removed whether or not encryption is on, so both the archive and
            // any unpacked copy go.
            File folder = new File(installationFolder());
            FileUtils.delete(folder);

        } else if (item.type == ContentType.FILE) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // content is stored in the installation folder

                File folder = new File(installationFolder());
                FileUtils.delete(folder);

            } else {

                FileCatalogueItem fileItem = (FileCatalogueItem) item;

                if (getConfig().encryptInstalledContent) {

                    String encryptedFilename = fileItem.originalFilename + "_encrypted";
                    File encryptedFile = context.getFileStreamPath(encryptedFilename);
                    encryptedFile.delete();
                }

                // The plain copy is deleted even when encryption is on, covering a copy left by
                // decrypting for sharing; a false result is only logged.
                boolean success = context.getFileStreamPath(fileItem.originalFilename).delete();

                if (!success)
                    Log.w("ACI", "Deletion failed for file: " + fileItem.originalFilename );
            }
        }

        // Re-running the install check confirms the files are really gone; the failure is only
        // logged and the broadcast still follows.
        if ( isInstalled() )
            Log.w("ACI", "Deletion failed for item: " + id().toString() );

        // flurry delete item event
        FlurryHelper.deleteItem(item.name, item.id);

        Intent intent = new Intent(ITEM_DELETED_EVENT);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        notifyObservers();
    }   // delete()


    /**
     * Set by startDownload and cleared by finishDownload, so this is true exactly while a download
     * task is attached.
     */
    public boolean isDownloading() {

        return downloadTask != null;
    }


    /**
     * Set by executeLaunchTask and cleared by finishLaunch.
     */
    public boolean isDecrypting() {

        return launchTask != null;
    }

    public boolean isHidden() {

        // One category with showContentInCatalogue off is enough to hide the item; an empty
        // collection leaves it shown.
        for (AppCategoryItem c : categories) {

            if (!c.categoryItem().showContentInCatalogue) return true;
        }

        return false;
    }   // isHidden()

    public Boolean isAudioContent(){

        Boolean isAudiocontent = false;
        // Only FILE items qualify, and the ".mp3" test matches anywhere in the name, so "talk.mp3"
        // is audio and "talk.MP3" is not.
        if(item().type == ContentType.FILE){

            FileCatalogueItem fileItem = (FileCatalogueItem) item();
            if(fileItem.originalFilename.contains(".mp3")){

                isAudiocontent = true;
            }
        }

        return isAudiocontent;


    }

    @Override
    public String getTitle(){
        // Title used by the search dialog; it reads the current model, which updateFromReachModel
        // can replace.
        return item().name;
    }


    public Boolean isContentVersionLatest(){

        // Only installed downloadable content is version-checked; e.g. installed version 3 with
        // server version 4 returns false, and launchItem then offers an update instead of
        // launching.
        if(isInstalled() &&
                (item.type == ContentType.TINCAN ||
                        item.type == ContentType.SCORM ||
                        item.type == ContentType.FILE)) {

            if(installedContentVersion > 0 && installedContentVersion != item().contentVersion) {
                return false;
            }
        }

        return true;
    }   // isContentVersionLatest()


    public void updateFromReachModel(UserCatalogueItem reachModel) {

        // For items created in the app (activityId set) and while online, local completion and
        // score survive the server refresh and activityId is cleared so later refreshes take the
        // server values wholesale; offline, the model is replaced and activityId is kept.
        if (activityId != null && CommonUtils.isInternetAvailable(context)) {
            // we need to retain the completion status of any content that was created inside the
            // app and has not yet been synchronised with Reach.

            CompletionStatus tempStatus = item.completion;
            Float tempScore = item.score;

            item = reachModel;

            item.completion = tempStatus;
            item().score = tempScore;

            activityId = null;

        } else {

            item = reachModel;
        }
    }   // updateFromReachModel()


    public void shareItem(FragmentActivity activity) {

        Intent shareItemIntent = new Intent(Intent.ACTION_SEND);

        // The cast fails for anything other than a FILE item, so callers gate this with canShare.
        FileCatalogueItem fileItem = (FileCatalogueItem) item();

        String sharedType = CommonUtils.getMimeType(fileItem.originalFilename);

        shareItemIntent.setType(sharedType);
        shareItemIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
        shareItemIntent.putExtra(Intent.EXTRA_SUBJECT, this.item().name);

        // Encrypted content has to be decrypted first,
        // then we put the URI of the decrypted file into the intent
        if(getConfig().encryptInstalledContent) {

            // Decrypting first leaves a plain copy at the path used below, so the shared URI
            // points at readable content.
            EncryptionHelper.getInstance(activity).decryptCatalogueContent(this, context);
        }

        // The file is where isInstalled looks for it, handed out through the app's file provider
        File sharedFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new File(installationFolder(), fileItem.originalFilename) : context.getFileStreamPath(fileItem.originalFilename);
        // The authority is the package name plus ".provider"; the read grant lets the receiving
        // app open the URI without storage permission.
        shareItemIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", sharedFile));
        shareItemIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser only appears when online; offline the user gets the no-internet message
        // instead.
        if (CommonUtils.isInternetAvailable(activity)) {
            activity.startActivityForResult(Intent.createChooser(shareItemIntent, "Choose how to share this document :"), 0);
        } else {
            CommonUtils.showNoInternet(activity);
        }
    }

    public void downloadItem(FragmentActivity activity) {
        // A second request while a task is attached is ignored, so each item has at most one
        // download running.
        if (!isDownloading()) {
            // initiate the download.
            startDownload();
        }

    }


    private void startDownload() {

        FlurryHelper.startCatalogueItemDownload(item.name, item.id.toString());
        // Resetting here makes the first progress reports of this download pass the 0.02 throttle
        // in setDownloadProgress.
        lastNotifiedProgress = 0.0;

        // The task receives this item and reports back through setDownloadProgress and
        // finishDownload.
        downloadTask = new DownloadContentAsync(context, this);

        // executeOnExecutor is only available from android 3.0
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            downloadTask.execute();
    }   // startDownload()


    public void launchItem(final FragmentActivity activity) {

        // Order of checks: stale content goes to an update dialog (online) or offline prompt;
        // otherwise a "ShowWithWarning" device comes before the pending-enrolment check, so
        // continuing past that warning launches directly; non-event items pending any approval
        // only get a dialog.
        if (isContentVersionLatest() ) {

            if (deviceVisibility().contains("ShowWithWarning")) {

                showContentNotSupportedWarning(activity);

            }else if(item.type != ContentType.EVENT && (item.enrolment == EnrolmentStatus.PENDING_ADMIN_APPROVAL ||  item.enrolment == EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL || item.enrolment ==  EnrolmentStatus.PENDING_USER_APPROVAL)){

                showEnrolmentPendingDialog(activity);

            } else {

                executeLaunchTask(activity);
            }

        } else {

            if (CommonUtils.isInternetAvailable(activity)) {

                showAvailableContentUpdateDialog(activity);

            } else {

                showOfflineAvailableContentUpdateDialog(activity);
            }

        }   // if installed content is out of date
    }


    public void performEnrolment( final IEnrolmentListener listener )
    {
        //For enrolment Reach Call
        EnrolmentRequest enrolmentRequest = new EnrolmentRequest();
        enrolmentRequest.entryID = id();
        enrolmentRequest.requestType = EnrolmentRequestType.CATALOGUEENTRY;

        // Needs a stored LRS configuration, because its UserId is sent as the learner in the
        // enrolment call.
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        ContentEnrolmentRequest req = new ContentEnrolmentRequest();
        req.Status = ContentEnrolmentRequestType.Enrolled;

        // The API controller is re-initialised with the stored host and secret before each call.
        APIController.getInstance().init(MyPreferences.getHostName(context), MyPreferences.getSecret());

        // The listener always hears back once: with the response body on success, and with null on
        // an HTTP error status or a transport failure.
        APIController.getInstance().contentEnrolmentCall(lrsConfig.UserId, String.valueOf(item.id), req, new Callback<ContentEnrolmentResponse>() {

            @Override
            public void onResponse(Call<ContentEnrolmentResponse> call, Response<ContentEnrolmentResponse> response) {

                Log.v("RETROFIT", "OnResponse");

                if(response.isSuccessful()){

                    listener.enrolmentComplete( response.body() );

                } else {

                    listener.enrolmentComplete( null );
                }

            }

            @Override
            public void onFailure(Call<ContentEnrolmentResponse> call, Throwable t) {

                listener.enrolmentComplete( null );

            }
        });
    }   // performEnrolment()


    private void executeLaunchTask(Activity activity) {

        // The thread pool executor lets a launch run in parallel instead of queueing behind
        // downloads on the serial executor used by startDownload.
        launchTask = new LaunchCatalogueItemAsync(context, activity, this);
        launchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }  // executeLaunchTask()


    public String getStatus( Activity activity ) {

        // This placeholder is returned when the enrolment or completion value matches none of the
        // branches below.
        String status = "-Empty status-";

        if(item.enrolment == EnrolmentStatus.NOT_ENROLLED){

            status = activity.getString(R.string.not_enrolled);

        } else if (item.enrolment == EnrolmentStatus.PENDING_USER_APPROVAL || item.enrolment == EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL || item.enrolment ==  EnrolmentStatus.PENDING_ADMIN_APPROVAL ){

            if(item.type == ContentType.EVENT){

                // Events take their label from session enrolment rather than the item's
                // completion.
                status =  getEventStatus(activity);

            } else {

                status = activity.getString(R.string.pending_enrolment);
            }
        } else if ( item.enrolment == EnrolmentStatus.ENROLLED || item.enrolment == EnrolmentStatus.NOT_REQUIRED){

            if(item.type == ContentType.EVENT){

                status = getEventStatus(activity);

            } else if(item.type == ContentType.CURRICULUM){

                // Curriculum progress is derived by CatalogueService rather than read from this
                // item's own completion; anything other than the four checked results shows as not
                // started.
                CatalogueService catalogueService = CatalogueService.getInstance(activity);
                CurriculumUserCatalogueItem curriculumItem = (CurriculumUserCatalogueItem)(item());
                CompletionStatus curriculumStatus = catalogueService.getCurriculumCompletionStatus(curriculumItem);

                String curriculumStatusStr = activity.getString(R.string.not_started);
                if( curriculumStatus == CompletionStatus.COMPLETED ) {
                    curriculumStatusStr = activity.getString(R.string.completed);
                } else if ( curriculumStatus == CompletionStatus.ATTEMPTED ) {
                    curriculumStatusStr = activity.getString(R.string.in_progress);
                } else if ( curriculumStatus == CompletionStatus.PASSED ) {
                    curriculumStatusStr = activity.getString(R.string.passed);
                } else if ( curriculumStatus == CompletionStatus.FAILED ) {
                    curriculumStatusStr = activity.getString(R.string.failed);
                }

                status = curriculumStatusStr;

            } else {

                if (item.completion == CompletionStatus.ATTEMPTED) {

                    status = activity.getString(R.string.in_progress);

                } else if (item.completion == CompletionStatus.NOT_ATTEMPTED) {
                    // FILE and LINK items use viewed/not-viewed wording, other content
                    // started/completed wording.
                    if (item.type == ContentType.LINK || item.type == ContentType.FILE) {

                        status = activity.getString(R.string.not_viewed);

                    } else {

                        status = activity.getString(R.string.not_started);
                    }

                } else if (item.completion == CompletionStatus.FAILED) {

                    status = activity.getString(R.string.failed);

                } else if (item.completion == CompletionStatus.REJECTED) {

                    status = activity.getString(R.string.rejected);

                } else if (item.completion == CompletionStatus.PASSED) {

                    status = activity.getString(R.string.passed);

                } else if (item.completion == CompletionStatus.PENDING_APPROVAL) {

                    status = activity.getString(R.string.pending_enrolment);

                } else if (item.completion == CompletionStatus.COMPLETED) {
                    if (item.type == ContentType.FILE || item.type == ContentType.LINK) {

                        status = activity.getString(R.string.viewed);

                    } else {
                        status = activity.getString(R.string.completed);
                    }
                }
            }
        }

        return status;
    } // getStatus()


    @NonNull
    private String getEventStatus(Activity activity) {
        String status;
        EventUserCatalogueItem eventUserCatalogueItem = (EventUserCatalogueItem) item;

        for (EventSession eventSession : eventUserCatalogueItem.sessions) {

            if(eventSession.enrolment.equals(EnrolmentStatus.ENROLLED )){

                return activity.getString(R.string.enrolled);
            }
        }

        for (EventSession eventSession : eventUserCatalogueItem.sessions) {

            if(eventSession.enrolment.equals(EnrolmentStatus.PENDING_ADMIN_APPROVAL ) ||  eventSession.enrolment.equals(EnrolmentStatus.PENDING_SECOND_LEVEL_APPROVAL ) ){

                return activity.getString(R.string.pending_enrolment);
            }
        }

        if(eventUserCatalogueItem.enrolment.equals(EnrolmentStatus.PENDING_ADMIN_APPROVAL)){

            status = activity.getString(R.string.expressed_interest);

        } else {

            status = activity.getString(R.string.not_enrolled);
        }

        return status;
    }


    public boolean setDownloadProgress(double downloadProgress) {

        this.downloadProgress = downloadProgress;

        boolean notified = false;

        // Notifies only when progress rises more than 0.02 past the last notified value; e.g. last
        // 0.10, then 0.11 is skipped and 0.13 notifies and becomes the new baseline, while equal
        // or lower values never notify; the result tells the caller whether observers were told.
        if (downloadProgress - lastNotifiedProgress > 0.02) {

            lastNotifiedProgress = downloadProgress;

            notifyObservers();

            notified = true;
        }

        return notified;
    }   // setDownloadProgress()


    public boolean setDecryptingProgress(double decryptionProgress) {

        this.decryptionProgress = decryptionProgress;

        // Every decryption update notifies, with no throttle, and moves the shared baseline used
        // by download throttling.
        lastNotifiedProgress = decryptionProgress;

        notifyObservers();

        return true;
    }


    /**
     * Synchronized so concurrent registrations cannot interleave; an observer already present,
     * compared by identity, is not added twice.
     */
    public synchronized void addObserver(IAppCatalogueItemObserver newObserver) {

        if (observers == null) {

            Log.w("LURACI", "Null observers in addObservers for: " + id().toString() );

            observers = new ArrayList<WeakReference<IAppCatalogueItemObserver>>();
        }

        for (WeakReference<IAppCatalogueItemObserver> observer : observers) {
            if (observer.get() == newObserver) {
                // catalogue item is already being observer by this class,
                return;
            }
        }

        observers.add(new WeakReference<IAppCatalogueItemObserver>(newObserver));
    }


    public void notifyObservers() {

        if (observers == null) {

            Log.w("LURACI", "Null observers in notifyObservers for: " + id().toString() );

            observers = new ArrayList<WeakReference<IAppCatalogueItemObserver>>();
        }

        // Observers whose referents were collected are skipped but their entries stay in the list.
        for (WeakReference<IAppCatalogueItemObserver> o : observers) {
            if (o.get() != null) {
                o.get().itemUpdate(this);
            }
        }
    }   // notifyObservers()


    public void finishDownload() {

        // Cleared first so that isInstalled below no longer reports false just because the
        // download was running.
        downloadTask = null;

        FlurryHelper.endCatalogueItemDownload();

        boolean notifiedObservers = false;

        // Installed content reports 1.0 and broadcasts the item UUID; otherwise progress drops to
        // 0.0 and nothing is broadcast.
        if (isInstalled()) {
            notifiedObservers = this.setDownloadProgress(1.0);

            Intent intent = new Intent(ITEM_DOWNLOADED_EVENT);

            intent.putExtra(ITEM_DOWNLOADED_EVENT_UUID, id());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else {

            notifiedObservers = this.setDownloadProgress(0.0);
        }

        // The throttle can swallow the final update, e.g. last notified 0.99 then 1.0 differs by
        // only 0.01, or 0.0 to 0.0 after a failure, so observers are told once here.
        if (notifiedObservers == false) {
            notifyObservers();
        }
    }


    public void finishLaunch() {

        // Cleared before notifying so observers reading isDecrypting see the launch as over;
        // observers are told twice, once via setDecryptingProgress and once explicitly.
        launchTask = null;

        setDecryptingProgress(0.0);

        notifyObservers();
    }   // finishLaunch()


    public void removeObserver(IAppCatalogueItemObserver o) {

        // Matches by identity and removes only the first match.
        for (int i = 0; i < observers.size(); i++) {
            WeakReference<IAppCatalogueItemObserver> w = observers.get(i);
            if (w.get() == o) {
                observers.remove(i);
                return;
            }
        }
    }   // removeObserver()


    public boolean isOverdue() {

        // Overdue means not finished, a due date set, and that date not after now; a due date
        // equal to the current instant already counts.
        return !isComplete() && item.dueDate != null && !item.dueDate.after(new Date());
    } // isOverdue()


    public String getFriendlyType(Context context) {

        String friendlyType = "";

        switch(item.type) {
            case LINK:
                friendlyType = context.getString(R.string.web_link);
                break;
            case SCORM:
                friendlyType = context.getString(R.string.course);
                break;
            case TINCAN:
                friendlyType = context.getString(R.string.course);
                break;
            case EVENT:
                friendlyType = context.getString(R.string.event);
                break;
            case CURRICULUM:
                friendlyType = context.getString(R.string.curriculum);
                break;
            case TASK:
                friendlyType = context.getString(R.string.task);

                break;
            default:
                // The default branch covers FILE items; matching is case-sensitive, so
                // "Report.DOC" falls through to the generic file label.
                FileCatalogueItem fileItem = (FileCatalogueItem) item;

                String fileName = fileItem.originalFilename;
                if(fileName == null)
                {
                    friendlyType = context.getString(R.string.file) ;
                }
                else if(fileName.endsWith(".doc") || fileName.endsWith(".docx"))
                {
                    friendlyType = context.getString(R.string.document) ;
                }
                else if(fileName.endsWith(".mp4"))
                {
                    friendlyType = context.getString(R.string.video);
                }
                else if(fileName.contains(".ppt") || fileName.endsWith(".pptx"))
                {
                    friendlyType = context.getString(R.string.presentation);
                }
                else
                {
                    friendlyType = context.getString(R.string.file);
                }
                break;

        }

        return friendlyType;
    }

    public int getAppropriateIcon()
    {
        int icon;

        switch (item.type) {
            case LINK:
                icon = R.drawable.link;
                break;
            case SCORM:
                icon = R.drawable.course;
                break;
            case TINCAN:
                icon = R.drawable.course;
                break;
            case EVENT:
                icon = R.drawable.date;
                break;
            case CURRICULUM:
                icon = R.drawable.documents;
                break;
            case TASK:
                icon = R.drawable.documents;
                break;
            default:
                icon = R.drawable.document;
                FileCatalogueItem fileItem = (FileCatalogueItem) item;

                String fileName = fileItem.originalFilename;

                // Only ".mp4" names get the video icon; every other file, including one with no
                // name, keeps the document icon.
                if(fileName != null) {
                    if (fileName.endsWith(".mp4")) {
                        icon = R.drawable.videotype;
                    }
                }
                break;
        }

        return icon;
    }

    public String getScoreText() {

        // "#.##" keeps at most two decimals and drops trailing zeros; e.g. 87.456 gives "87.46%"
        // and 80.0 gives "80%".
        DecimalFormat myFormat = new DecimalFormat("#.##");

        return String.format("%s%%", myFormat.format( item.score));
    }


    private AppConfiguration getConfig() {

        // Loaded once per instance from the app assets, so context must be set before the first
        // call.
        if (config == null) {

            config = AppConfiguration.get(context.getAssets());
        }

        return config;
    }


    public long fileSizeValue(){

        // A nonzero result is cached; it measures the same location isInstalled checks, and
        // returns 0 when the item is not installed.
        if(fileSize == 0) {

            if (isInstalled()) {

                if (item.type == ContentType.SCORM || item.type == ContentType.TINCAN) {

                    File folder;
                    if (getConfig().encryptInstalledContent) {
                        folder = new File(installationFolder() + "_encrypted.zip");
                    } else {
                        folder = new File(installationFolder());
                    }

                    if (folder.exists())
                        fileSize = FileUtils.folderSize(folder);
                } else if (item.type == ContentType.FILE) {

                    File file;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // On Android N and later the size is that of the file inside the
                        // installation folder, not the whole folder.
                        file = new File(installationFolder() + File.separator + ((FileCatalogueItem) item).originalFilename);

                    } else {
                        String fileName = ((FileCatalogueItem) item).originalFilename;
                        if (getConfig().encryptInstalledContent) {

                            fileName += "_encrypted";
                        }

                        file = context.getFileStreamPath(fileName);
                    }

                    if (file.exists()) {

                        fileSize = file.length();
                    }
                }
            }
        }

        return fileSize;
    }

    /**
     * Shows a dialog when the user tries to launch the pending enrolment item/session.
     *
     */
    private void showEnrolmentPendingDialog(FragmentActivity activity) {

        // Only offers Close; any exception while building or showing the dialog is printed and
        // swallowed, and the item is not launched.
        try {
            new MaterialDialog.Builder(activity)
                    .title(R.string.pending_enrolment)
                    .content(R.string.enrolment_pending_approval_text)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            dialog.dismiss();
                        }
                    }).show();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }   // showEnrolmentPendingDialog()


    /**
     * Shows a download update dialog as the catalogue item to launch is out of date.
     * This dialog is only shown when the app is offline.
     */
    private void showOfflineAvailableContentUpdateDialog(final FragmentActivity activity) {

        // Offline the newer version cannot be fetched, so Yes launches the installed older content
        // and No does nothing.
        try {

            new MaterialDialog.Builder(activity)
                    .title(R.string.warning)
                    .content(R.string.new_version_available_offline_message)
                    .positiveText(R.string.yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            executeLaunchTask(activity);
                        }
                    })
                    .negativeText(R.string.no)
                    .show();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Shows an update dialog as the catalogue item to launch is out of date.
     * This dialog is only shown when the app is online.
     */
    private void showAvailableContentUpdateDialog(final FragmentActivity activity) {

        // Yes calls startDownload directly, bypassing the running-download guard in downloadItem;
        // No launches the installed older content.
        try {

            new MaterialDialog.Builder(activity)
                    .title(R.string.warning)
                    .content(R.string.new_version_available_download_update_message)
                    .positiveText(R.string.yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            startDownload();
                        }
                    })
                    .negativeText(R.string.no)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            executeLaunchTask(activity);
                        }
                    })
                    .show();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }   // showAvailableContentUpdateDialog()


    /**
     * Shows a dialog to warn the user that the content type may not visible on their device.
     */
    private void showContentNotSupportedWarning(final FragmentActivity activity) {

        // Continue launches despite the warning; Cancel just closes the dialog.
        try {

            new MaterialDialog.Builder(activity)
                    .title(R.string.warning)
                    .content(R.string.content_type_warning)
                    .positiveText(R.string.continue_text)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            executeLaunchTask(activity);
                        }
                    })
                    .negativeText(R.string.cancel)
                    .show();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }   // showContentNotSupportedWarning()
}
