package uk.co.zenretia.mentor.core.services;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.interfaces.IDownloadAllContentListener;
import uk.co.zenretia.mentor.core.services.AsyncObjects.DownloadEntriesContentAsync;

/**
 * Service responsible for downloading catalogue items
 */
public class ContentDownloadService {

    /**
     * Holds the one shared instance; it is created from the first caller's application context, so
     * it does not keep any Activity alive.
     */
    private static ContentDownloadService singleton = null;
    public Context context;
    private DownloadEntriesContentAsync downloadEntriesContentAsyncTask;

    private ContentDownloadService(Context ctx) {
        this.context = ctx;
    }

    /**
     * Singleton instance
     *
     * @param activity Activity whose application context is used by the service
     * @return a ContentDownloadService instance
     */
    public static ContentDownloadService getInstance(Activity activity) {
        // Rejects a null Activity before the singleton check, so callers must always pass one even
        // when the instance already exists.
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        // Double checked locking pattern
        if (singleton == null) { // check 1
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building an instance.
            synchronized (ContentDownloadService.class) {
                if (singleton == null) { // check 2
                    // The application context outlives any single Activity, so the singleton does
                    // not leak the Activity passed in here.
                    singleton = new ContentDownloadService(activity.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * Downloads the content of a catalogue entry.
     *
     * @param item     the bound object to download
     * @param activity An activity used to inflate materialcomponent dialog
     */
    public void downloadCatalogueEntry(AppCatalogueItem item,FragmentActivity activity, IDownloadAllContentListener listener) {
        // Wraps the single item in a list so it can share the list-based charge dialog and
        // download path.
        final ArrayList<AppCatalogueItem> entries = new ArrayList<AppCatalogueItem>();
        entries.add(item);

        if (!isNetworkAvailable(activity))
            showNoConnectivityMessage(activity);
        else {
            if (!isWifiAvailable(activity))
                showDownloadChargesMessage(entries, activity, listener);
            else {
                // On Wi-Fi the item is only started when it can download and no download is
                // running. Off Wi-Fi the dialog path comes to the same check in
                // doDownloadOfCatalogueEntries, which passes over an item already downloading.
                if(item.canDownload() && !item.isDownloading())
                    doDownloadOfCatalogueEntries(entries, activity, listener);
            }
        }
    }

    /**
     * Downloads each content item in the list.
     *
     * @param items    the list of catalogue items
     * @param activity An activity used to inflate materialcomponent dialog
     */
    public void downloadCatalogueEntries(final ArrayList<AppCatalogueItem> items, final FragmentActivity activity, IDownloadAllContentListener listener) {
        if (!isNetworkAvailable(activity)) {
            showNoConnectivityMessage(activity);
            // Without a network the listener is told at once that everything finished, so callers
            // are not left waiting. The single-item method above does not do this.
            listener.downloadAllFinished();
        }
        else {
            // Any active network that is not Wi-Fi counts as metered, so the user must confirm
            // before anything starts.
            if (!isWifiAvailable(activity))
                showDownloadChargesMessage(items, activity, listener);
            else
                doDownloadOfCatalogueEntries(items, activity, listener);
        }
    }

    /**
     * Starts downloading the catalogue items that can be downloaded and are not yet installed
     *
     * @param items    the list of catalogue items
     * @param activity An activity used to inflate materialcomponent dialog
     */
    private void doDownloadOfCatalogueEntries(final ArrayList<AppCatalogueItem> items, final FragmentActivity activity, IDownloadAllContentListener listener) {

        ArrayList<AppCatalogueItem> files = new ArrayList<AppCatalogueItem>();
        for (AppCatalogueItem item : items) {

            // Only items that can download, are not yet installed and are not downloading already
            // get a task. A batch task is still launched when this filters the list down to empty.
            if (item.canDownload() && !item.isInstalled() && !item.isDownloading()) {
                files.add(item);
                item.downloadTask = new DownloadContentAsync(context, item);
            }

        }
        downloadEntriesContentAsyncTask = new DownloadEntriesContentAsync(activity, files, listener);
        // The thread pool executor lets this batch run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        downloadEntriesContentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Display MaterialComponent warning user that there is no connectivity to access the internet
     *
     * @param activity Activity user to display dialog
     */
    private void showNoConnectivityMessage(FragmentActivity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.warning)
                .content(R.string.device_must_be_connected)
                .positiveText(R.string.close)
                .show();
    }

    /**
     * Warns user that downloading may incur charges and prompts user if they wish to download
     * content over a non Wi-Fi connection
     *
     * @param items    collection of app catalogue items to download
     * @param activity Activity user to display dialog
     */
    private void showDownloadChargesMessage(final ArrayList<AppCatalogueItem> items, final FragmentActivity activity, IDownloadAllContentListener listener) {
        new MaterialDialog.Builder(activity)
                .title(R.string.warning)
                .content(R.string.download_may_incur_charges)
                .positiveText(R.string.download)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Runs only when the user picks the positive button. Cancel starts nothing
                        // and tells the listener that the download is over.
                        doDownloadOfCatalogueEntries(items, activity, listener);
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        listener.downloadAllFinished();
                    }
                })
                .show();
    }

    /**
     * Checks to see if devices has internet connectivity
     *
     * @param activity Activity user to access conectivity manager
     * @return true if there is connectivity
     */
    private boolean isNetworkAvailable(FragmentActivity activity) {

        // Get Connectivity Manager
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Get active network info
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Check if there is internet connection
        return activeNetInfo != null && activeNetInfo.isConnected();

    }

    /**
     * Checks to see if the device is connected via Wi-Fi
     *
     * @param activity Activity user to access connectivity manager
     * @return true if connected otherwise false
     */
    private boolean isWifiAvailable(FragmentActivity activity) {
        // Get Connectivity Manager
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get active network info
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

        // Check if available network is wifi
        return activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
