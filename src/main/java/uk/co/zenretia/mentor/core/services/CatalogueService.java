/*
 * Holds the one process-wide learning catalogue: it loads the catalogue from stored preferences
 * when first created, refreshes it from ReachService on a pool thread and answers filtered queries
 * over its items. A refresh merges and saves the downloaded catalogue, and may post a new-items
 * notification and request comment counts. Whether or not the download succeeds, it then calls for
 * an LRS sync and notifies registered observers. Comment counts and sync completion come back
 * through the two listener callbacks this class implements. Operations on a single V4 entry
 * (fetch, attachment upload and delete, status, comments) start a background task only when an LRS
 * config is stored, and report network results to the caller's listener from the worker thread.
 */
package uk.co.zenretia.mentor.core.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.catalogue.AppUserCatalogue;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.interfaces.ICatalogueObserver;
import uk.co.zenretia.mentor.core.interfaces.IGetCommentsCountListener;
import uk.co.zenretia.mentor.core.interfaces.IGetV4CatalogueEntryListener;
import uk.co.zenretia.mentor.core.interfaces.IPostCommentForEntryIdListener;
import uk.co.zenretia.mentor.core.interfaces.IPostLrsListener;
import uk.co.zenretia.mentor.core.interfaces.IV4CatalogueListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FileUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.utils.NotificationUtil;
import uk.co.zenretia.reachlib.Catalogue.CompletionMode;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.CurriculumEntry;
import uk.co.zenretia.reachlib.Catalogue.CurriculumUserCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.TargetingMode;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogue;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.ReachService;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionRequest;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionResponse;
import uk.co.zenretia.reachlib.v4Catalogue.V4NewComment;

/**
 * It is passed as the listener to PostLRSAsync and to the gateway's comment-count request, and
 * those report back through the two callbacks below.
 */
public class CatalogueService
        implements IPostLrsListener,
        IGetCommentsCountListener {
    /**
     * Local broadcast actions. The first is sent when an LRS sync reports completion, the second
     * after a V4 entry has been fetched from the network and cached. Receivers must register
     * through LocalBroadcastManager to hear them.
     */
    public static final String LRS_SYNC_FINISHED_EVENT = "lrs-sync-finished-event";
    public static final String TASK_FETCH_FINIHSED_EVENT = "task-fetch-finished-event";

    private static final String TAG = "CATS";

    /**
     * Created lazily by getInstance and kept for the life of the process, so all callers share one
     * catalogue, one observer list and one set of running tasks.
     */
    private static CatalogueService singleton = null;
    public Context context;
    /**
     * Set to false each time updateLRSAsync finds a stored LRS config, and set to true by
     * onLRSSyncFinished. It stays unchanged when no config is stored.
     */
    public Boolean isLRSSyncFinished = false;
    protected AppConfiguration config;
    private PostLRSAsync postLRSAsync;
    private AppUserCatalogue catalogue;
    private NotificationUtil notificationUtil;
    private UpdateCatalogueAsync updateAsyncTask;
    private AppGatewayService gatewayService;
    private ArrayList<ICatalogueObserver> observers;
    /**
     * Time of the last successful catalogue download. It starts at the epoch, so the first
     * non-forced updateAsync always downloads, and sendNewItemsNotification compares item creation
     * dates against it.
     */
    private Date lastUpdateTime = new Date(0);
    /**
     * Each of these holds only the most recently started task of its kind. A new call replaces the
     * reference, while an earlier task keeps running to completion.
     */
    private deleteCatalogueEntryAttachmentIdAsync deleteCatalogueEntryAttachmentIdAsync;
    private getV4CatalogueEntryWithIdAsync getV4CatalogueEntryWithIdAsync;
    private postCatalogueEntryAttachmentAsync postCatalogueEntryAttachmentAsync;
    private postCatalogueEntryStatusWithIdAsync postCatalogueEntryStatusWithIdAsync;
    private postCatalogueEntryCommentAsync postCatalogueEntryCommentAsync;

    /**
     * The AppUserCatalogue built first is replaced by the stored one. Each stored item is given
     * the context, then category references are rebuilt for the loaded items. The notification,
     * gateway and configuration helpers are made once here and shared by every later call.
     */
    private CatalogueService(Context ctx) {
        context = ctx;
        catalogue = new AppUserCatalogue();
        notificationUtil = new NotificationUtil(context);
        gatewayService = AppGatewayService.getInstance(context);
        observers = new ArrayList<>();
        // Read from the app's assets. Its showComments flag decides whether each successful update
        // also requests comment counts.
        config = AppConfiguration.get(context.getAssets());

        catalogue = MyPreferences.getAppCatalogue(context);
        for (AppCatalogueItem item : catalogue.items()) {
            item.setContext(ctx);
        }
        catalogue.buildCategoryReferences();
    }

    /**
     * Only the activity's application context is kept, so the singleton does not hold on to the
     * activity that first asked for it. The lock is taken only while the instance is still null;
     * later calls return it without locking.
     */
    public static CatalogueService getInstance(Activity activity) {

        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        if (CatalogueService.singleton == null) {
            synchronized (CatalogueService.class) {
                // double-check to ensure only spawned one
                if (CatalogueService.singleton == null) {
                    CatalogueService.singleton = new CatalogueService(activity.getApplicationContext());
                }
            }
        }
        return CatalogueService.singleton;
    }

    /**
     * Marks the sync done and broadcasts LRS_SYNC_FINISHED_EVENT, so local receivers can react
     * without holding a reference to this service.
     */
    @Override
    public void onLRSSyncFinished() {
        isLRSSyncFinished = true;
        Intent intent = new Intent(LRS_SYNC_FINISHED_EVENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each key of the JSON object is an entry id in UUID form, and its value is that entry's
     * comment count. getString also returns numbers as text, so an object mapping one entry's id
     * to 3 sets that item's commentCount to 3. Ids with no matching item are ignored. A key that
     * is not a UUID, or a value that is not an integer, raises an unchecked exception that the
     * JSONException handler does not catch.
     */
    @Override
    public void onCommentCountReturned(JSONObject commentCountJson) {
        try {

            Iterator<String> keys = commentCountJson.keys();
            while (keys.hasNext()) {
                String entryId = String.valueOf(keys.next());
                String entryCommentCount = commentCountJson.getString(entryId);
                if (entryCommentCount != null) {
                    AppCatalogueItem entry = getAppCatalogueItemForId(UUID.fromString(entryId));
                    if (entry != null) {
                        entry.commentCount = Integer.parseInt(entryCommentCount);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AppUserCatalogue getCatalogue() {
        return catalogue;
    }

    /**
     * Linear scan that returns the first item whose activityId equals the argument, or null when
     * none does. Items without an activityId are skipped.
     */
    public AppCatalogueItem getAppCatalogueItemForActivityId(String activityId) {
        AppCatalogueItem catalogueItem = null;
        for (AppCatalogueItem item : catalogue.items()) {
            if (item.activityId != null && item.activityId.equals(activityId)) {
                catalogueItem = item;
                break;
            }
        }
        return catalogueItem;
    }

    /**
     * Matches on the id of the wrapped catalogue item and skips wrappers whose item() is null.
     * Returns the first match, or null.
     */
    public AppCatalogueItem getAppCatalogueItemForId(UUID entryId) {
        AppCatalogueItem catalogueItem = null;
        for (AppCatalogueItem item : catalogue.items()) {
            if (item.item() != null && item.item().id.equals(entryId)) {
                catalogueItem = item;
                break;
            }
        }
        return catalogueItem;
    }

    /**
     * Keeps items targeted as mandatory that are both not hidden and visible. item() is read
     * without a null check here, so every stored item must wrap one.
     */
    public ArrayList<AppCatalogueItem> getMyLearningItems() {
        ArrayList<AppCatalogueItem> items = new ArrayList<>();
        for (AppCatalogueItem item : catalogue.items()) {
            if (item.item().targetingMode == TargetingMode.IS_MANDATORY && item.isHidden() == false && item.isVisible()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Keeps visible new items that are neither events nor NOT_DIRECTLY_TARGETED, then sorts them
     * by createdOn descending so the newest comes first.
     */
    public ArrayList<AppCatalogueItem> getWhatsNewItems() {
        ArrayList<AppCatalogueItem> items = new ArrayList<>();
        for (AppCatalogueItem item : catalogue.items()) {
            if (item.isNew() && item.isVisible() && item.item().type != ContentType.EVENT && item.item().targetingMode != TargetingMode.NOT_DIRECTLY_TARGETED) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<AppCatalogueItem>() {
            @Override
            public int compare(AppCatalogueItem o1, AppCatalogueItem o2) {
                return o2.item().createdOn.compareTo(o1.item().createdOn);
            }
        });
        return items;
    }

    /**
     * Unlike getAllVisibleItems, hidden items are kept here; an item qualifies only if it is
     * unviewed, visible and directly targeted. sendNewItemsNotification counts this list.
     */
    public ArrayList<AppCatalogueItem> appCatalogueItemsNotViewed() {
        ArrayList<AppCatalogueItem> items = new ArrayList<>();
        for (AppCatalogueItem item : catalogue.items()) {
            if (!item.isViewed() && item.isVisible() && item.item().targetingMode != TargetingMode.NOT_DIRECTLY_TARGETED) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Every visible, unhidden item except those that are NOT_DIRECTLY_TARGETED, whatever its
     * content type.
     */
    public ArrayList<AppCatalogueItem> getAllVisibleItems() {
        ArrayList<AppCatalogueItem> items = new ArrayList<>();
        for (AppCatalogueItem item : catalogue.items()) {
            if (item.item().targetingMode != TargetingMode.NOT_DIRECTLY_TARGETED && item.isHidden() == false && item.isVisible()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Installed items other than events, tasks, links and curricula. getTotalFileSize sums over
     * this list.
     */
    public ArrayList<AppCatalogueItem> getAllInstalledItems() {
        ArrayList<AppCatalogueItem> items = new ArrayList<>();
        for (AppCatalogueItem item : catalogue.items()) {
            if (item.isInstalled()
                    && item.item().type != ContentType.EVENT
                    && item.item().type != ContentType.TASK
                    && item.item().type != ContentType.LINK
                    && item.item().type != ContentType.CURRICULUM
                    && item.item().type != ContentType.TASK) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * For each curriculum entry that refers to the item, looks up every prerequisite id in the
     * catalogue and drops ids with no catalogue item. If the curriculum lists the item more than
     * once, the prerequisites of every such entry are collected, so duplicates can appear.
     */
    public ArrayList<AppCatalogueItem> getPrerequitItemsForCatalogueItem(AppCatalogueItem item, CurriculumUserCatalogueItem curriculum) {
        ArrayList<AppCatalogueItem> prerequisitesItems = new ArrayList<>();
        for (CurriculumEntry curriculumEntry : curriculum.entries) {
            if (curriculumEntry.itemId.equals(item.id())) {
                for (UUID id : curriculumEntry.prerequisiteIDs) {
                    AppCatalogueItem catalogueItem = this.getCatalogue().getCatalogueItemWithId(id);
                    if (catalogueItem != null) {
                        prerequisitesItems.add(catalogueItem);
                    }
                }
            }
        }
        return prerequisitesItems;
    }

    /**
     * Compares attachment ids as strings and returns the first match among the entry's user
     * attachments, or null when none matches.
     */
    public V4CatalogueEntryAttachment getAttachmentForAttachmentId(V4CatalogueEntry catalogueEntry, String attachmentId) {
        V4CatalogueEntryAttachment matchingAttachment = null;
        for (V4CatalogueEntryAttachment attachment : catalogueEntry.userAttachments) {
            if (attachment.id.equals(attachmentId)) {
                matchingAttachment = attachment;
                break;
            }
        }
        return matchingAttachment;
    }

    /**
     * Returns the first curriculum entry whose itemId equals the item's id, or null.
     */
    public CurriculumEntry getCurriculumEntryForId(AppCatalogueItem item, CurriculumUserCatalogueItem curriculum) {
        CurriculumEntry matchingEntry = null;
        for (CurriculumEntry entry : curriculum.entries) {
            if (entry.itemId.equals(item.id())) {
                matchingEntry = entry;
                break;
            }
        }
        return matchingEntry;
    }

    /**
     * Adds fileSizeValue over getAllInstalledItems and lets FileUtils format the total for
     * display. With nothing installed, the formatted total is zero.
     */
    public String getTotalFileSize() {
        long totalFileSize = 0;
        for (AppCatalogueItem item : getAllInstalledItems()) {
            totalFileSize += item.fileSizeValue();
        }
        return FileUtils.fileSizeString(context, totalFileSize);
    }

    /**
     * Differs from getCurriculumEntryForId in taking a raw id and in scanning the whole list
     * without stopping. When several entries share the id, the last one is returned; null when
     * none matches.
     */
    public CurriculumEntry curriculumEntryForId(CurriculumUserCatalogueItem curriculum, UUID id) {
        CurriculumEntry item = null;
        for (CurriculumEntry entry : curriculum.entries) {
            if (entry.itemId.equals(id)) {
                item = entry;
            }
        }
        return item;
    }

    /**
     * Builds three lists: required entries, required entries whose catalogue item reports
     * isComplete(), and entries of any kind whose item is ATTEMPTED. A required entry with no
     * catalogue item joins only the first list, so it keeps the curriculum from ever reaching the
     * all-complete branch. For example, three required entries with one complete give ATTEMPTED,
     * and with all three complete the pass-mark branch decides.
     */
    public CompletionStatus getCurriculumCompletionStatus(CurriculumUserCatalogueItem curriculumUserCatalogueItem) {
        ArrayList<CurriculumEntry> mandatoryCourses = new ArrayList<>();
        ArrayList<AppCatalogueItem> completedCourses = new ArrayList<>();
        ArrayList<AppCatalogueItem> attemptedCourses = new ArrayList<>();

        for (CurriculumEntry entry : curriculumUserCatalogueItem.entries) {
            if (entry.isRequiredForCompletion) {
                mandatoryCourses.add(entry);
            }
        }

        for (CurriculumEntry entry : mandatoryCourses) {
            AppCatalogueItem catalogueItem = catalogue.getCatalogueItemWithId(entry.itemId);
            if (catalogueItem != null && catalogueItem.isComplete()) {
                completedCourses.add(catalogueItem);
            }
        }

        for (CurriculumEntry entry : curriculumUserCatalogueItem.entries) {
            AppCatalogueItem catalogueItem = catalogue.getCatalogueItemWithId(entry.itemId);
            if (catalogueItem != null && catalogueItem.item().completion == CompletionStatus.ATTEMPTED) {
                attemptedCourses.add(catalogueItem);
            }
        }

        Float averagePassedScore;
        Float totalPassedScores = 0F;
        int scoredCourses = 0;

        // Only required entries whose status is PASSED add to the score total, and the divisor is
        // the required entries that were passed or failed. A required entry that is COMPLETED
        // without a pass has no score, so it leaves the average as it is; a FAILED one adds zero.
        for (CurriculumEntry entry : curriculumUserCatalogueItem.entries) {
            AppCatalogueItem catalogueItem = catalogue.getCatalogueItemWithId(entry.itemId);
            if (catalogueItem != null && entry.isRequiredForCompletion) {
                if (catalogueItem.item().completion == CompletionStatus.PASSED) {
                    totalPassedScores += catalogueItem.item().score;
                }
                if (catalogueItem.item().completion != CompletionStatus.COMPLETED) {
                    scoredCourses += 1;
                }
            }
        }

        // With no passed or failed required entries this divides by zero; float division gives
        // NaN rather than throwing, and a pass mark compared against NaN gives FAILED.
        averagePassedScore = (totalPassedScores / scoredCourses);

        // The branches are tested in order. No required entries, plus a non-empty completed or
        // attempted list, gives COMPLETED. All required entries complete gives the pass-mark
        // result. Any attempted or completed entry gives ATTEMPTED, and otherwise the result is
        // NOT_ATTEMPTED.
        if (mandatoryCourses.size() == 0 && (completedCourses.size() > 0 || attemptedCourses.size() > 0)) {
            return CompletionStatus.COMPLETED;
        } else if (mandatoryCourses.size() > 0 && completedCourses.size() == mandatoryCourses.size()) {
            // All required entries are complete. A pass mark above zero turns the result into
            // PASSED or FAILED against the mean score of passed and failed entries (a failed one
            // counting zero); with no pass mark the result is plain COMPLETED. For example, pass
            // mark 70 and passed scores 80 and 60 give a mean of 70, which is PASSED.
            return (curriculumUserCatalogueItem.passMark != null) && (curriculumUserCatalogueItem.passMark > 0) ?
                    (curriculumUserCatalogueItem.passMark <= averagePassedScore) ?
                            CompletionStatus.PASSED : CompletionStatus.FAILED :
                    CompletionStatus.COMPLETED;
        } else if (attemptedCourses.size() > 0 || completedCourses.size() > 0) {
            return CompletionStatus.ATTEMPTED;
        } else {
            return CompletionStatus.NOT_ATTEMPTED;
        }
    }

    /**
     * Decides whether the item is locked within the curriculum and records the answer in
     * curriculum.lockedEntries by adding or removing the item's id. Prerequisites already recorded
     * as locked are not counted, so the result depends on earlier calls: prerequisites should be
     * evaluated before the entries that depend on them. A null curriculum, an empty entry list or
     * an item not in the curriculum gives false.
     */
    public boolean isCatalogueItemLocked(AppCatalogueItem item, CurriculumUserCatalogueItem curriculum) {
        Boolean isLocked = false;
        if (curriculum != null) {
            if (curriculum.entries != null && curriculum.entries.size() == 0) {
                return isLocked;
            }

            if (curriculum.lockedEntries == null) {
                curriculum.lockedEntries = new ArrayList<>();
            }

            int completedPrerequisites = 0;

            for (CurriculumEntry curriculumEntry : curriculum.entries) {
                if (curriculumEntry.itemId.equals(item.id())) {
                    for (UUID id : curriculumEntry.prerequisiteIDs) {
                        AppCatalogueItem catalogueItem = this.catalogue.getCatalogueItemWithId(id);
                        CurriculumEntry prereqCurriculumEntry = this.curriculumEntryForId(curriculum, id);
                        // A prerequisite that is itself locked, or whose item is not in the
                        // catalogue, is skipped, so it never counts toward the required count.
                        if (catalogueItem != null && !curriculum.lockedEntries.contains(prereqCurriculumEntry.itemId)) {
                            // A MUST_PASS prerequisite counts only when it is COMPLETED or PASSED;
                            // any other mode also accepts FAILED. For example, with
                            // requiredPrereqCount 2, one PASSED prerequisite and one FAILED
                            // MUST_PASS prerequisite give a count of 1, so the item is locked.
                            if (prereqCurriculumEntry.completionMode == CompletionMode.MUST_PASS) {
                                if (catalogueItem.item().completion == CompletionStatus.COMPLETED
                                        || catalogueItem.item().completion == CompletionStatus.PASSED) {
                                    completedPrerequisites += 1;
                                }
                            } else {
                                if (catalogueItem.item().completion == CompletionStatus.COMPLETED
                                        || catalogueItem.item().completion == CompletionStatus.PASSED
                                        || catalogueItem.item().completion == CompletionStatus.FAILED) {
                                    completedPrerequisites += 1;
                                }
                            }
                        }
                    }
                    // Fewer satisfied prerequisites than required locks the item, so a
                    // requiredPrereqCount of zero never locks it.
                    isLocked = completedPrerequisites < curriculumEntry.requiredPrereqCount;

                    if (isLocked) {
                        if (!curriculum.lockedEntries.contains(item.id())) {
                            curriculum.lockedEntries.add(item.id());
                        }
                    } else {
                        if (curriculum.lockedEntries.contains(item.id())) {
                            curriculum.lockedEntries.remove(item.id());
                        }
                    }
                    break;
                }
            }
        }
        return isLocked;
    }

    // Observers

    // Observers are added and removed on the UI thread but notified from the update task's
    // thread as well, so these three methods take the same lock.
    public synchronized void addObserver(ICatalogueObserver observer) {
        // Adding an observer that is already registered is ignored, so each observer is told at
        // most once per notification.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(ICatalogueObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    /**
     * Called from the update task's worker thread as well as from updateAsync. Observers may
     * therefore run off the UI thread and must switch threads themselves before touching views.
     */
    private synchronized void notifyObservers() {
        for (ICatalogueObserver observer : observers) {
            observer.notifyCatalogueUpdate();
        }
    }

    // Methods

    public void updateLRSAsync() {
        // Starts a PostLRSAsync with the stored LRS config unless one is still running, so at most
        // one sync from this service runs at a time. The finished flag is reset even when the
        // running sync is kept. Any exception while starting is logged and dropped.
        try {
            Log.d(TAG, "Syncing TinCan statements and states");
            LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
            if (lrsConfig != null) {
                isLRSSyncFinished = false;
                if (postLRSAsync == null || postLRSAsync.getStatus() != AsyncTask.Status.RUNNING) {
                    postLRSAsync = new PostLRSAsync(this.context, this);
                    postLRSAsync.execute(lrsConfig);
                    Log.d(TAG, "TinCan statements and states synced");
                }
            } else {
                Log.w(TAG, "Unable to sync statements and states due to missing LrsConfig");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error syncing TinCan statements and states");
        }
    }

    /**
     * Collects the id of every catalogue item and asks the gateway for all counts in one request.
     * The answer arrives through onCommentCountReturned.
     */
    public void updateCatalogueCommentCounts() {
        ArrayList<UUID> entryIds = new ArrayList<>();
        for (AppCatalogueItem entry : catalogue.items()) {
            entryIds.add(entry.item().id);
        }
        gatewayService.getCommentCountForIds(entryIds, this);
    }

    /**
     * Does nothing without a stored user name. A call that is not forced, made within 600000 ms
     * (ten minutes) of the last successful download, skips the network and only notifies observers
     * with the current catalogue. For example, a last download at 12:00 and a call at 12:05 give
     * 300000 ms, so no download happens. A forced call always starts a new task on the thread
     * pool, even while one is running.
     */
    public void updateAsync(boolean forceUpdate) {
        String username = MyPreferences.getUserName(this.context);
        if (username != null && username.length() > 0) {
            Log.d(TAG, "Trying update");
            long timeSinceUpdate = new Date().getTime() - lastUpdateTime.getTime();
            if (!forceUpdate && timeSinceUpdate <= 600000L) {
                Log.d(TAG, "Update already in progress");
                notifyObservers();
            } else {
                if (forceUpdate) {
                    FlurryHelper.startContentRefresh("explicit");
                }
                updateAsyncTask = new UpdateCatalogueAsync();
                updateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public boolean isUpdating() {
        // True from the moment the task is queued until it has finished.
        return updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Writes the whole in-memory catalogue to preferences. The update task calls this right after
     * merging, while still holding the catalogue lock.
     */
    public void saveCatalogue() {
        MyPreferences.setAppCatalogue(this.context, this.catalogue);
    }

    /**
     * Sorts the unviewed items newest first and posts one notification counting all of them, but
     * only when the newest was created after lastUpdateTime. The update task calls this before
     * moving lastUpdateTime forward, so the comparison is against the previous successful
     * download. For example, a last download at 09:00 and four unviewed items, the newest created
     * at 10:00, give a notification for 4. Because lastUpdateTime starts at the epoch, the first
     * download after launch notifies for any unviewed item.
     */
    private void sendNewItemsNotification() {
        if (appCatalogueItemsNotViewed().size() > 0) {
            ArrayList<AppCatalogueItem> appCatalogueItems = appCatalogueItemsNotViewed();
            Collections.sort(appCatalogueItems, new Comparator<AppCatalogueItem>() {
                @Override
                public int compare(AppCatalogueItem item1, AppCatalogueItem item2) {
                    return item2.item().createdOn.after(item1.item().createdOn) ? 1 : -1;
                }

            });
            AppCatalogueItem latestCatalogueItemNotViewed = appCatalogueItems.get(0);
            if (latestCatalogueItemNotViewed.item().createdOn.after(lastUpdateTime)) {
                notificationUtil.sendNewItemsNotification(appCatalogueItems.size());
            }
        }
    }

    /**
     * Reads the copy that getV4CatalogueEntryWithIdAsync stores after each successful fetch.
     */
    public V4CatalogueEntry loadV4CatalogueEntryFromCache(UUID entryId) {
        return MyPreferences.getV4CatalogueEntryFromCache(this.context, entryId);
    }

    /**
     * Sends one delete request per id on a pool thread. A failing id is logged and the rest still
     * run, and the listener is told once when all have been tried.
     */
    public void deleteCatalogueEntryAttachments(UUID taskId, ArrayList<String> attachmentIds, IAttachmentItemListener listener) {
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        // As in updateLRSAsync, nothing runs without a stored LRS config. Then, as when offline,
        // the listener is never called.
        if (CommonUtils.isInternetAvailable(context) && lrsConfig != null) {
            deleteCatalogueEntryAttachmentIdAsync = new deleteCatalogueEntryAttachmentIdAsync(lrsConfig.UserId, taskId, attachmentIds, listener);
            deleteCatalogueEntryAttachmentIdAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Wraps the single id in a list and reuses the batch delete task, so the listener behaves the
     * same as for a batch.
     */
    public void deleteCatalogueEntryAttachment(UUID taskId, String attachmentId, IAttachmentItemListener listener) {
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        if (CommonUtils.isInternetAvailable(context) && lrsConfig != null) {
            ArrayList<String> attachmentIdAsArray = new ArrayList<>();
            attachmentIdAsArray.add(attachmentId);
            deleteCatalogueEntryAttachmentIdAsync = new deleteCatalogueEntryAttachmentIdAsync(lrsConfig.UserId, taskId, attachmentIdAsArray, listener);
            deleteCatalogueEntryAttachmentIdAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Unless ignoreCache is set, the listener is first called on the caller's thread with the
     * cached entry and true. It is called again from the worker thread with false once the network
     * copy arrives. No internet check is made here. With no LRS config, or when the fetch fails or
     * returns nothing, only the cached call happens.
     */
    public void getV4CatalogueEntryWithId(IGetV4CatalogueEntryListener listener, UUID catalogueEntryId, Boolean ignoreCache) {
        if (!ignoreCache) {
            listener.getV4CatalogueEntryWithIdFinished(loadV4CatalogueEntryFromCache(catalogueEntryId), true);
        }
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        if (lrsConfig != null) {
            getV4CatalogueEntryWithIdAsync = new getV4CatalogueEntryWithIdAsync(listener, lrsConfig.UserId, catalogueEntryId);
            getV4CatalogueEntryWithIdAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Uploads each attachment in turn on a pool thread. When offline or without an LRS config,
     * nothing starts and the listener is never called.
     */
    public void postCatalogueEntryAttachments(IV4CatalogueListener listener, UUID catalogueEntryId, ArrayList<V4CatalogueEntryAttachment> newAttachments) {
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        if (CommonUtils.isInternetAvailable(context) && lrsConfig != null) {
            postCatalogueEntryAttachmentAsync = new postCatalogueEntryAttachmentAsync(lrsConfig.UserId, catalogueEntryId, newAttachments, listener);
            postCatalogueEntryAttachmentAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Single-attachment form of postCatalogueEntryAttachments, using the same task.
     */
    public void postCatalogueEntryAttachment(IV4CatalogueListener listener, UUID catalogueEntryId, V4CatalogueEntryAttachment newAttachment) {
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        if (CommonUtils.isInternetAvailable(context) && lrsConfig != null) {
            ArrayList<V4CatalogueEntryAttachment> attachmentAsArray = new ArrayList<>();
            attachmentAsArray.add(newAttachment);
            postCatalogueEntryAttachmentAsync = new postCatalogueEntryAttachmentAsync(lrsConfig.UserId, catalogueEntryId, attachmentAsArray, listener);
            postCatalogueEntryAttachmentAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Posts the completion request in the background. The listener receives the server's response
     * only when a non-null one comes back.
     */
    public void postCatalogueEntryStatusWithId(IV4CatalogueListener listener, UUID catalogueEntryId, V4CatalogueEntryCompletionRequest completionRequest) {
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        if (CommonUtils.isInternetAvailable(context) && lrsConfig != null) {
            postCatalogueEntryStatusWithIdAsync = new postCatalogueEntryStatusWithIdAsync(lrsConfig.UserId, catalogueEntryId, completionRequest, listener);
            postCatalogueEntryStatusWithIdAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Posts the comment in the background. When offline or without an LRS config, nothing is sent
     * and the listener is not called.
     */
    public void postCommentForCatalogueEntryId(IPostCommentForEntryIdListener listener, UUID catalogueEntryId, V4NewComment comment) {
        LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(context);
        if (CommonUtils.isInternetAvailable(context) && lrsConfig != null) {
            postCatalogueEntryCommentAsync = new postCatalogueEntryCommentAsync(lrsConfig.UserId, catalogueEntryId, comment, listener);
            postCatalogueEntryCommentAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Async Classes

    class postCatalogueEntryCommentAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * Posts one comment to a V4 entry.
         */
        private IPostCommentForEntryIdListener listener;
        private String userId;
        private UUID catalogueEntryId;
        private V4NewComment comment;

        public postCatalogueEntryCommentAsync(String userId, UUID catalogueEntryId, V4NewComment comment, IPostCommentForEntryIdListener listener) {
            this.listener = listener;
            this.userId = userId;
            this.catalogueEntryId = catalogueEntryId;
            this.comment = comment;
        }

        /**
         * Builds a ReachService from the stored host name and secret for this one request. The
         * listener is called on this worker thread only when the service returns a non-null
         * result; a null result or an exception leaves it uncalled. The returned Boolean is not
         * read, since the task has no onPostExecute.
         */
        protected Boolean doInBackground(Void... actions) {
            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());

            try {
                Boolean isPosted = service.PostCatalogueEntryComment(userId, catalogueEntryId, comment);
                if (isPosted != null) {
                    Log.d("RFNA", "Success posting v4Catalogue entry comment");
                    listener.postedV4CommentForEntryIdFinished();
                    return true;
                }
            } catch (Exception e) {
                Log.e("RFNA", "Error posting v4Catalogue entry comment", e);
                return false;
            }

            return true;
        }
    }

    /**
     * Sends one completion-status request for a V4 entry and forwards the response to the
     * listener.
     */
    class postCatalogueEntryStatusWithIdAsync extends AsyncTask<Void, Void, Boolean> {

        private IV4CatalogueListener listener;
        private String userId;
        private UUID catalogueEntryId;
        private V4CatalogueEntryCompletionRequest completionRequest;

        public postCatalogueEntryStatusWithIdAsync(String userId, UUID catalogueEntryId, V4CatalogueEntryCompletionRequest completionRequest, IV4CatalogueListener listener) {
            this.listener = listener;
            this.userId = userId;
            this.catalogueEntryId = catalogueEntryId;
            this.completionRequest = completionRequest;
        }

        /**
         * As in the comment task, the listener hears only of a non-null response, on this worker
         * thread. Failures are logged under the RFNA tag.
         */
        protected Boolean doInBackground(Void... actions) {
            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());

            try {
                V4CatalogueEntryCompletionResponse response = service.PostCatalogueEntryCompletionStatus(userId, catalogueEntryId, completionRequest);
                if (response != null) {
                    Log.d("RFNA", "Success posting v4Catalogue entry status: " + completionRequest.toString());
                    listener.postCatalogueEntryStatusWithIdFinished(response);
                    return true;
                }
            } catch (Exception e) {
                Log.e("RFNA", "Error posting v4Catalogue entry status", e);
                return false;
            }

            return true;
        }
    }

    /**
     * Uploads a list of attachments to one entry, one request each.
     */
    class postCatalogueEntryAttachmentAsync extends AsyncTask<Void, Void, Boolean> {

        private IV4CatalogueListener listener;
        private String userId;
        private UUID taskId;
        private ArrayList<V4CatalogueEntryAttachment> newAttachments;

        public postCatalogueEntryAttachmentAsync(String userId, UUID taskId, ArrayList<V4CatalogueEntryAttachment> newAttachments, IV4CatalogueListener listener) {
            this.listener = listener;
            this.userId = userId;
            this.taskId = taskId;
            this.newAttachments = newAttachments;
        }

        /**
         * Each attachment is posted in its own try block, so one failure does not stop the rest.
         * The listener is called once after the loop whatever the individual results, so it cannot
         * tell which uploads succeeded.
         */
        protected Boolean doInBackground(Void... actions) {
            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            for (V4CatalogueEntryAttachment attachment : newAttachments) {
                try {
                    Boolean isPosted = service.PostCatalogueEntryAttachment(userId, taskId, attachment);
                    if (isPosted != null) {
                        Log.d("RFNA", "Success posting v4Catalogue entry attachment: " + attachment.body);
                    }
                } catch (Exception e) {
                    Log.e("RFNA", "Error posting v4Catalogue entry attachment", e);
                }
            }

            listener.postV4CatalogueEntryAttachmentFinished();
            return true;
        }
    }

    /**
     * Deletes a list of attachment ids from one entry, one request each.
     */
    class deleteCatalogueEntryAttachmentIdAsync extends AsyncTask<Void, Void, Boolean> {

        private String userId;
        private IAttachmentItemListener listener;
        private UUID taskId;
        private ArrayList<String> attachmentIds;

        public deleteCatalogueEntryAttachmentIdAsync(String userId, UUID taskId, ArrayList<String> attachmentIds, IAttachmentItemListener listener) {
            this.listener = listener;
            this.userId = userId;
            this.taskId = taskId;
            this.attachmentIds = attachmentIds;
        }

        /**
         * As in the upload task, each id has its own try block, and failures are only logged.
         */
        protected Boolean doInBackground(Void... actions) {
            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            for (String attachmentId : attachmentIds) {
                try {
                    Boolean isDeleted = service.DeleteCatalogueEntryAttachment(userId, taskId, attachmentId);
                    if (isDeleted != null) {
                        Log.d("RFNA", "Success deleting v4Catalogue entry attachment: " + attachmentId);
                    }
                } catch (Exception e) {
                    Log.e("RFNA", "Error deleting v4Catalogue entry attachment", e);
                }
            }

            // The listener is notified here on the worker thread. Returning false keeps
            // onPostExecute from notifying it a second time on the UI thread.
            listener.deleteAttachmentFileFinished();
            return false;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            if (response) {
                if (listener != null) {
                    listener.deleteAttachmentFileFinished();
                }
            }
        }
    }

    /**
     * Fetches a single V4 entry from the network and caches it.
     */
    class getV4CatalogueEntryWithIdAsync extends AsyncTask<Void, Void, Void> {

        private IGetV4CatalogueEntryListener listener;
        private String userId;
        private UUID catalogueEntryId;

        public getV4CatalogueEntryWithIdAsync(IGetV4CatalogueEntryListener listener, String userId, UUID catalogueEntryId) {
            this.listener = listener;
            this.userId = userId;
            this.catalogueEntryId = catalogueEntryId;
        }

        /**
         * On a non-null result, the entry is cached under its own Id before the listener is called
         * with false, so a listener that reloads from the cache sees the new copy. The broadcast
         * then goes out to local receivers. Failures and null results are only logged.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());

            try {
                V4CatalogueEntry catalogueEntry = service.GetV4CatalogueEntry(userId, catalogueEntryId);
                if (catalogueEntry != null) {
                    Log.d("RFNA", "Success getting v4Catalogue entry: " + catalogueEntryId);
                    MyPreferences.setV4CatalogueEntryForId(context, catalogueEntry.Id, catalogueEntry);
                    listener.getV4CatalogueEntryWithIdFinished(catalogueEntry, false);
                    Intent intent = new Intent(TASK_FETCH_FINIHSED_EVENT);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (Exception e) {
                Log.e("RFNA", "Error getting v4Catalogue entry from ReachV4 API", e);
            }

            return null;
        }
    }

    /**
     * Downloads and merges the catalogue on a pool thread and returns null. All follow-up work
     * runs inside doInBackground rather than in onPostExecute.
     */
    class UpdateCatalogueAsync extends AsyncTask<Void, String, UserCatalogue> {

        @Override
        protected UserCatalogue doInBackground(Void... params) {
            // The steps after the download run only when it succeeds. The LRS sync, the observer
            // notification and the end of content-refresh timing run on every attempt, including a
            // failed one.
            ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            final String username = MyPreferences.getUserName(context);

            try {
                UserCatalogue newCatalogue = service.GetCatalogue(username);
                Log.d(TAG, "Catalogue downloaded");
                // Two updates can run at once on the pool, so each merges and saves in turn.
                synchronized (catalogue) {
                    catalogue.updateWithReachCatalogue(newCatalogue, context);
                    saveCatalogue();
                }
                // Must run before lastUpdateTime changes below, since it compares item dates
                // against the previous download time.
                sendNewItemsNotification();
                if (config.showComments) {
                    updateCatalogueCommentCounts();
                }
                Log.d(TAG, "Catalogue updated");
                // Set only on success, so after a failed download the ten-minute throttle in
                // updateAsync still measures from the last good download.
                lastUpdateTime = new Date();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error updating catalogue");
            }

            updateLRSAsync();
            notifyObservers();
            FlurryHelper.endContentRefresh();
            return null;
        }
    }
}
