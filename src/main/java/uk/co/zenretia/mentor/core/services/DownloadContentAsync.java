/*
 * Downloads one catalogue item's content in the background and installs it, reporting progress to
 * the item as bytes arrive. doInBackground streams the server response into a temp zip through
 * doDownload, then branches on content type: SCORM and TINCAN packages go through
 * finishDownloadForCourseCatalogueItem, every other type through
 * finishDownloadForFileCatalogueItem. On success the item's installed content version is updated
 * and the temp file is removed. Whatever the outcome, onPostExecute tells the item the download
 * has finished.
 */
package uk.co.zenretia.mentor.core.services;

import android.annotation.SuppressLint;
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

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.EncryptionHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.utils.ZipHelper;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.FileCatalogueItem;
import uk.co.zenretia.reachlib.ReachService;

public class DownloadContentAsync extends AsyncTask<Void, Double, Boolean> {
    boolean isExceptionThrown;
    public double downloadProgress;
    AppConfiguration config;
    Context context;
    EncryptionHelper encryptionHelper;
    AppCatalogueItem item;

    public DownloadContentAsync(Context ctx, AppCatalogueItem item) {
        this.isExceptionThrown = false;
        this.context = ctx;
        this.item = item;
        this.downloadProgress = 0;
        config = AppConfiguration.get(context.getAssets());
        // encryptionHelper stays null when encryption is off; every use of it sits behind the same
        // config flag.
        if(config.encryptInstalledContent)
            encryptionHelper = EncryptionHelper.getInstance();
    }

    @Override
    @SuppressLint("WorldReadableFiles")
    protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        File tempDownloadedFile = null;

        try {

            //We always download to a temp file
            tempDownloadedFile = File.createTempFile("tmp", ".zip");
            FileOutputStream outputStream = new FileOutputStream(tempDownloadedFile);
            isExceptionThrown = false;

            // The service is built from the stored host name and secret, and is used only to build
            // the file URL.
            ReachService service = new ReachService(MyPreferences.getHostName(context),MyPreferences.getSecret());
            // A failure in download or install is cleaned up here and passed on to the outer catch,
            // so the installed version is left as it was and the method returns false.
            try {
                // doDownload closes outputStream itself when it completes normally.
                doDownload(outputStream, service);

                //Process the downloaded file (from temp to final location)
                if(item.item().type != ContentType.SCORM && item.item().type != ContentType.TINCAN){
                    // Any type other than SCORM or TINCAN is treated as a single file and later
                    // cast to FileCatalogueItem.
                    finishDownloadForFileCatalogueItem(tempDownloadedFile);
                }else{
                    finishDownloadForCourseCatalogueItem(tempDownloadedFile);
                }

                tempDownloadedFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
                // Closes the stream in case doDownload threw before reaching its own close.
                outputStream.close();
                tempDownloadedFile.delete();
                throw e;
            }

            // Marks the item as being at the catalogue's content version, once it is installed.
            item.installedContentVersion =  item.item().contentVersion;

        } catch (Exception e) {
            e.printStackTrace();
            isExceptionThrown = true;
            try{
                // tempDownloadedFile is still null if createTempFile itself threw.
                if(tempDownloadedFile!=null)
                    tempDownloadedFile.delete();
            }catch(Exception ex){
                ex.printStackTrace();
            }

            // The false result reaches onPostExecute, which does not inspect it.
            return false;
        }

        return true;
    }

    private void doDownload(FileOutputStream outputStream, ReachService service) throws IOException {

        // The request URL is keyed by the item's id.
        URL url = new URL(service.getURLForFile(item.id().toString()));

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // The X-Signature header is computed over the full URL with an empty body.
        urlConnection.setRequestProperty("X-Signature", ReachService.buildSignatureForURL(url.toString(), ""));
        urlConnection.setDoOutput(false);
        urlConnection.connect();

        InputStream inputStream = urlConnection.getInputStream();
        // Held as a double so the division below is fractional. For example, with 2048 bytes
        // total, the first 1024-byte read publishes 0.5.
        double totalLength = urlConnection.getContentLength();
        double soFar = 0;
        byte[] buffer = new byte[1024];
        int bufferLength = 0;
        // read returns -1 at the end of the stream, and up to 1024 bytes per call before that.
        while ((bufferLength = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bufferLength);
            soFar += bufferLength;
            // Each value is delivered to onProgressUpdate on the UI thread.
            publishProgress(soFar / totalLength);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // Only the latest fraction, between 0 and 1 for a known length, is passed to the item.
        item.setDownloadProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after both success and failure.
        item.finishDownload();
        super.onPostExecute(result);
    }

    private void finishDownloadForCourseCatalogueItem(File tempDownloadedFile) throws IOException {
        // When encryption is on, the zip is handed to the helper as is. Otherwise it is unzipped
        // into the item's installation folder.
        if(config.encryptInstalledContent) {
            //If we're encrypting the installed content, hand the downloaded archive to the encryption helper
            encryptionHelper.encryptCatalogueContent(tempDownloadedFile, item, context);
        }else {
            String installationPath = item.installationFolder();
            File folder = new File(installationPath);

            // Unzip the course content
            folder.mkdir();
            // mkdir creates only the last path level. If the folder still does not exist, nothing
            // is unzipped and no error is raised.
            if (folder.exists()) {
                ZipHelper.unzip(tempDownloadedFile.getAbsolutePath(), installationPath);
            }
        }
    }

    private void finishDownloadForFileCatalogueItem(File tempDownloadedFile) throws IOException {
        FileCatalogueItem fileItem = (FileCatalogueItem)item.item();
        // From Android N onward, the file is copied into the item's installation folder. Below N,
        // it goes into the app's private files under its original name.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            String localUri = tempDownloadedFile.getAbsolutePath();
            Log.d("",localUri + " - " + Environment.getExternalStorageDirectory());

            //Path to the new file
            String installationPath = item.installationFolder();
            File folder = new File(installationPath);
            folder.mkdir();

            //The file is named after the original filename
            String fileUrl = item.installationFolder() + File.separator + fileItem.originalFilename;
            File contentFile = new File(fileUrl);
            // The resolved file must sit inside the installation folder. The separator is appended
            // so that a sibling such as "abc2" does not pass a prefix check against "abc"; a name
            // resolving elsewhere throws.
            if (!contentFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileItem.originalFilename);
            }
            // createNewFile returns false if the file exists; the FileOutputStream below truncates
            // it either way.
            contentFile.createNewFile();

            //Copy the temp file into it
            FileChannel inChannel = new FileInputStream(tempDownloadedFile).getChannel();
            FileChannel outChannel = new FileOutputStream(fileUrl).getChannel();
            try {
                // Copies the whole temp file, from position 0 for its full size.
                inChannel.transferTo(0, inChannel.size(), outChannel);

            }  finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }

        }else{
            //The downloaded file is copied as is into the app's private files

            FileOutputStream finalOutputStream = context.openFileOutput(fileItem.originalFilename, Context.MODE_WORLD_READABLE);
            FileInputStream inStream = new FileInputStream(tempDownloadedFile);

            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = finalOutputStream.getChannel();

            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);

            } finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
                if (inStream != null) {
                    inStream.close();
                }

                // Encryption runs in the finally block, after both channels and the input stream
                // are closed.
                if (config.encryptInstalledContent) {

                    // Resolves the same private-file name that openFileOutput wrote to.
                    File downloadedFile = context.getFileStreamPath(fileItem.originalFilename);

                    //Encrypt the file
                    encryptionHelper.encryptCatalogueContent(downloadedFile, item, context);
                }
            }
        }
    }
}
