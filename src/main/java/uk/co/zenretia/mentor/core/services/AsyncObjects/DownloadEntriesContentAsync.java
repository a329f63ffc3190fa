/*
 * Downloads a list of catalogue entries one after another on a background thread and installs each
 * one. doInBackground streams each entry into a temporary zip through doDownload, passes it to the
 * course or file finishing step, and publishes progress. onProgressUpdate runs on the UI thread
 * and updates the entry; on 1.0 or a negative value it finishes the entry and clears the busy
 * flag, which lets the background loop start the next entry. Once every entry has been tried,
 * onPostExecute tells the listener. The entry list, the current entry and the busy flag are shared
 * between the two threads.
 */
package uk.co.zenretia.mentor.core.services.AsyncObjects;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IDownloadAllContentListener;
import uk.co.zenretia.mentor.core.utils.EncryptionHelper;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.utils.ZipHelper;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.FileCatalogueItem;
import uk.co.zenretia.reachlib.ReachService;

/**
 * Progress values are fractions for the current entry: from 0 up to below 0.99 while bytes arrive,
 * 1.0 once it is installed, and -1.0 when it failed.
 */
public class DownloadEntriesContentAsync extends AsyncTask<Void, Double, Boolean> {

    private Context context;
    private ArrayList<AppCatalogueItem> entriesToDownload;
    private IDownloadAllContentListener listener;
    /**
     * Set by the background loop and read by onProgressUpdate, so it has to stay on the same entry
     * until that entry's final progress value has been handled, which the busy flag arranges.
     */
    private AppCatalogueItem currentEntryDownloading;
    private AppConfiguration config;
    private EncryptionHelper encryptionHelper;

    /**
     * True from the moment an entry is picked until onProgressUpdate handles its final value; it
     * is volatile so the background loop sees the reset made on the UI thread.
     */
    private volatile Boolean isBusyDownloadingItem;
    /**
     * Index of the last entry handled, whether it succeeded or failed; starting at -1 makes the
     * first pick index 0.
     */
    private Integer lastDownloadedItemIndex;
    private boolean isExceptionThrown;

    public DownloadEntriesContentAsync(Context context, ArrayList<AppCatalogueItem> entriesToDownload, IDownloadAllContentListener listener){

        this.context = context;
        this.listener = listener;
        this.entriesToDownload = entriesToDownload;
        this.config = AppConfiguration.get(context.getAssets());
        this.isBusyDownloadingItem = false;
        this.lastDownloadedItemIndex = -1;

        // The helper is only fetched when encryption is on, and the finishing steps only use it
        // under the same flag.
        if (config.encryptInstalledContent) {
            encryptionHelper = EncryptionHelper.getInstance();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        isExceptionThrown = false;
        // One service for the whole run supplies both the file URL and the request signature for
        // every entry.
        ReachService service = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());

        try {
            // With three entries the loop runs until the index reaches 2; while an entry is still
            // busy, the loop keeps going round without starting another.
            while (lastDownloadedItemIndex < entriesToDownload.size() - 1){
                if (!isBusyDownloadingItem){
                    isBusyDownloadingItem = true;
                    // The next entry is always at index + 1; the index only advances after the
                    // entry's outcome is known, in either branch below.
                    currentEntryDownloading = entriesToDownload.get(lastDownloadedItemIndex + 1);

                    try {
                        
                        FlurryHelper.startCatalogueItemDownload(currentEntryDownloading.item().name, currentEntryDownloading.item().id.toString());
                        // The whole body lands in a temporary file first, and the finishing steps
                        // only run after doDownload returns, so an interrupted transfer installs
                        // nothing.
                        File tempDownloadedFile = File.createTempFile("tmp", ".zip");
                        FileOutputStream outputStream = new FileOutputStream(tempDownloadedFile);

                        // Start the actual service file download
                        doDownload(outputStream, service, currentEntryDownloading);

                        // Following download do any necessary processing to the file
                        if (currentEntryDownloading.item().type == ContentType.SCORM | currentEntryDownloading.item().type == ContentType.TINCAN)
                        {
                            // SCORM and TINCAN packages are zips that are unzipped or stored
                            // encrypted, and every other type is handled as a single file.
                            finishDownloadForCourseCatalogueItem(currentEntryDownloading, tempDownloadedFile);
                        }
                        else {
                            finishDownloadForFileCatalogueItem(currentEntryDownloading, tempDownloadedFile);
                        }

                        // The installed version is recorded only after the finishing step has
                        // returned, so a failed install keeps its previous version.
                        currentEntryDownloading.installedContentVersion = currentEntryDownloading.item().contentVersion;

                        // 1.0 is the final value that makes onProgressUpdate finish this entry and
                        // clear the busy flag.
                        publishProgress(1.0);

                        Log.w("LURACI", "Download finished in doBackground: " + currentEntryDownloading.item().name);
                        lastDownloadedItemIndex += 1;

                        // doDownload has already closed this stream; the temporary file is removed
                        // once its content has been installed.
                        outputStream.close();
                        tempDownloadedFile.delete();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // the item failed: move on, and let the UI thread finish it as not installed
                        lastDownloadedItemIndex += 1;
                        // -1.0 makes onProgressUpdate finish the entry without storing a progress
                        // value, so the loop can go on to the next one.
                        publishProgress(-1.0);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The result is always true; a failure is reported only per entry, through -1.0.
        return true;
    }

    @Override
    protected void onProgressUpdate(Double... values) {

        double downloadProgress = values[0];
        // Negative values mark a failure and are never stored as progress.
        if (downloadProgress >= 0) {
            currentEntryDownloading.setDownloadProgress(downloadProgress);
        }

        // Only the final values finish an entry; doDownload never publishes 1.0 itself, because it
        // stops reporting at 0.99.
        if (downloadProgress == 1.0 || downloadProgress < 0) {
            Log.w("LURACI", "Download finished in progressUpdate: " + currentEntryDownloading.item().name);
            currentEntryDownloading.finishDownload();
            // Clearing the flag here, on the UI thread, is what lets the background loop pick the
            // next entry.
            isBusyDownloadingItem = false;
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Called once, after every entry has been tried, whatever each entry's outcome.
        listener.downloadAllFinished();
        super.onPostExecute(aBoolean);
    }


        // ----------------
    // PRIVATE METHODS
    // ----------------

    private void doDownload(FileOutputStream outputStream, ReachService service, AppCatalogueItem entry) throws IOException {

        // The file URL comes from the entry id, and the request is signed over that URL with an
        // empty body in the X-Signature header.
        URL url = new URL(service.getURLForFile(entry.id().toString()));
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");

        urlConnection.setRequestProperty("X-Signature", ReachService.buildSignatureForURL(url.toString(), ""));
        urlConnection.setDoOutput(false);

        // connect
        urlConnection.connect();

        // read stream from URL, writing out to FS
        InputStream inputStream = urlConnection.getInputStream();

        // The content length is held as a double so that the ratio below is a fraction: for
        // example, 8192 bytes read of 16384 gives 0.5.
        double totalSize = urlConnection.getContentLength();
        double downloadedSize = 0;

        byte[] buffer = new byte[4096];
        int bufferLength;

        while ((bufferLength = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bufferLength);
            downloadedSize += bufferLength;
            double progress = downloadedSize / totalSize;

            // Values of 0.99 and above are held back, so only doInBackground's 1.0, sent after
            // installation, ends the entry.
            if(progress < 0.99) {
                publishProgress(progress);
            }
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Installs a course package: with encryption on, the helper stores it encrypted and deletes
     * the plain zip; otherwise it is unzipped into the entry's installation folder.
     */
    private void finishDownloadForCourseCatalogueItem(AppCatalogueItem entry, File tempDownloadedFile) throws IOException {

        if (config.encryptInstalledContent) {
            // ENCRYPTION - SAVE ENCRYPTED FILE
            encryptionHelper.encryptCatalogueContent(tempDownloadedFile, entry, context);
        }
        else {
            // NO ENCRYPTION - UNZIP INTO THE INSTALLATION FOLDER

            // Get location of installation folder
            String installationPath = entry.installationFolder();

            File folder = new File(installationPath);
            // mkdir creates only the last level of the path, so the folder's parent must already
            // exist.
            folder.mkdir();

            // Then proceed to unzip in it
            ZipHelper
                    .unzip(tempDownloadedFile.getAbsolutePath(),
                            installationPath);

        }
    }

    /**
     * Installs a single-file item under its original filename. From Android 7 it is copied into
     * the installation folder; before that it goes into the app's private files, where it may then
     * be encrypted.
     */
    private void finishDownloadForFileCatalogueItem(AppCatalogueItem entry, File tempDownloadedFile) throws IOException {

        FileCatalogueItem fileItem = (FileCatalogueItem) entry.item();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // For Android Nougat (Android 7 and up) - using Filechannels instead of context
            String localUri = tempDownloadedFile.getAbsolutePath();
            Log.d("",localUri + " - " + Environment.getExternalStorageDirectory());

            // Get location of installation folder
            String installationPath = entry.installationFolder();
            File folder = new File(installationPath);
            folder.mkdir();

            // Copy content
            String fileUrl = entry.installationFolder() + File.separator + fileItem.originalFilename;
            File contentFile = new File(fileUrl);
            // Comparing canonical paths rejects a filename such as ../x that would resolve outside
            // the installation folder; the trailing separator stops a sibling folder whose name
            // merely begins with the same text.
            if (!contentFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileItem.originalFilename);
            }
            contentFile.createNewFile();

            FileChannel inChannel = new FileInputStream(tempDownloadedFile).getChannel();
            FileChannel outChannel = new FileOutputStream(fileUrl).getChannel();

            try {
                // transferTo copies the whole temporary file from offset 0 in one call, and the
                // finally block closes both channels even if the copy throws.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
        else {
            // For Android right up to Marshmallow (Android 6) - using context
            FileOutputStream finalOutputStream = context.openFileOutput(fileItem.originalFilename, Context.MODE_WORLD_READABLE);
            FileInputStream inStream = new FileInputStream(tempDownloadedFile);

            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = finalOutputStream.getChannel();

            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
                if (inStream != null)
                    inStream.close();

                // Encryption happens only on this older path, and only after the channels are
                // closed, so the helper reads the complete copy and then deletes the plain one.
                if (config.encryptInstalledContent) {
                    // ENCRYPTION - ENCRYPT DOWNLOADED FILE
                    File downloadedFile = context.getFileStreamPath(fileItem.originalFilename);
                    encryptionHelper.encryptCatalogueContent(downloadedFile, entry, context);
                }
            }
        }
    }
}
