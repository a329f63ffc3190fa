/*
 * Wraps the gateway's HTTP calls for attachments, comments, comment counts and notification
 * registration behind one process-wide instance. Apart from the URL builders and cache helpers,
 * each public method starts an AsyncTask inner class. For most attachment calls it first checks
 * connectivity and does nothing when offline. Each task's doInBackground sends a blocking Apache
 * HttpClient request with a Basic Authorization header. Its onPostExecute, on the UI thread,
 * usually parses JSON with a Gson made from the shared static builder and calls the given
 * listener. Fetched comments and activity attachments are written to MyPreferences, and the
 * comment and activity-attachment getters hand the listener that cached value before the network
 * result.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.zenretia.mentor.core.entities.RegisterNotificationAction;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.IAttachmentItemListener;
import uk.co.zenretia.mentor.core.interfaces.IGetAttachmentsForActivityIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetAttachmentsForTaskIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetCommentsCountListener;
import uk.co.zenretia.mentor.core.interfaces.IGetCommentsForEntryIdListener;
import uk.co.zenretia.mentor.core.interfaces.IPostCommentForEntryIdListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FileUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Attachments.AttachmentResponse;
import uk.co.zenretia.reachlib.Attachments.Attachments;
import uk.co.zenretia.reachlib.Attachments.AttachmentsDeserializer;
import uk.co.zenretia.reachlib.Attachments.NewAttachmentRequest;
import uk.co.zenretia.reachlib.Comments.Comments;
import uk.co.zenretia.reachlib.Comments.CommentsDeserializer;
import uk.co.zenretia.reachlib.Comments.GetCommentCountAction;
import uk.co.zenretia.reachlib.Comments.GetCommentCountRequest;
import uk.co.zenretia.reachlib.Comments.GetCommentForEntryIdAction;
import uk.co.zenretia.reachlib.Comments.GetCommentForEntryIdRequest;
import uk.co.zenretia.reachlib.Comments.NewComment;
import uk.co.zenretia.reachlib.Comments.PostCommentAction;
import uk.co.zenretia.reachlib.Comments.PostCommentRequest;

/**
 * Holds one AsyncTask field per gateway call, each pointing at the most recently started task of
 * that kind. Starting another call replaces the reference while the earlier task keeps running, so
 * a field never tracks more than the latest task.
 */
public class AppGatewayService {

    /**
     * Scheme given to the two GenericUrl builders at the end of the class; the string-built URLs
     * take their scheme from the configured endpoint instead.
     */
    private static final String PROTOCOL = "https";

    /**
     * Created lazily by getInstance and kept for the life of the process; the Context it captures
     * is the one passed to the first call.
     */
    private static AppGatewayService singleton;
    // Gateway API method calls
    public getAttachmentsForActivityIdAsync getAttachmentsForActivityIdAsync;
    public getAttachmentsForTaskIdAsync getAttachmentsForTaskIdAsync;
    public deleteAttachmentWithIdAsync deleteAttachmentWithIdAsync;
    public postAttachmentForActivityIdAsync postAttachmentForActivityIdAsync;
    public postAttachmentForTaskIdAsync postAttachmentForTaskIdAsync;
    public getAttachmentWithReferenceAsync getAttachmentWithReferenceAsync;
    public getTaskAttachmentWithReferenceAsync getTaskAttachmentWithReferenceAsync;
    public registerForNotificationsAsync registerForNotificationsAsync;
    /**
     * Holds the comment-count task despite its name; getCommentCountForIds is the only method that
     * sets it.
     */
    public getCommentCountsAsync getCommentsAsync;
    public getCommentsForEntryIdAsync getCommentsForEntryIdAsync;
    public postCommentForEntryIdAsync postCommentForEntryIdAsync;
    /**
     * Configured once in the static block; every onPostExecute that parses JSON calls create() on
     * it, so each parse gets a fresh Gson with the same settings.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    static {
        // UPPER_CAMEL_CASE maps a Java field such as entryId to the JSON key EntryId, and the two
        // registered deserializers take over wherever Comments or Attachments are read.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        gsonBuilder.registerTypeAdapter(Comments.class, new CommentsDeserializer());
        gsonBuilder.registerTypeAdapter(Attachments.class, new AttachmentsDeserializer());
    }

    /**
     * Used for MyPreferences lookups, connectivity checks and the host name inside the tasks; it
     * is whatever Context the first getInstance call passed.
     */
    public Context context;
    /**
     * Supplies gatewayService.endpoint, username and password for every request built here except
     * notification registration, whose action arrives already filled by the caller.
     */
    protected AppConfiguration config;

    /**
     * Create a new instance of AppGatewayService.
     *
     * @param ctx the application context
     */
    private AppGatewayService(Context ctx) {

        context = ctx;
        // Configuration is read once, through the context's assets, when the singleton is built;
        // nothing in this class reloads it afterwards.
        config = AppConfiguration.get(context.getAssets());
    }

    /**
     * Get the singleton instance of the gateway service.
     *
     * @param context the global application context
     * @return the singleton instance of the gateway service
     */
    public static AppGatewayService getInstance(Context context) {

        // The null check runs on every call, so a null context is rejected even after the instance
        // exists.
        if (context == null)
            throw new IllegalArgumentException("context must not be null");

        // Double-checked creation. The unsynchronized test avoids locking once the instance
        // exists, and the second test inside the lock stops two threads that both saw null from
        // building two instances. Later calls ignore their context argument.
        if (AppGatewayService.singleton == null) {

            synchronized (AppGatewayService.class) {
                if (AppGatewayService.singleton == null) {
                    AppGatewayService.singleton = new AppGatewayService(context);
                }
            }
        }

        return AppGatewayService.singleton;
    }

    /**
     * Builds the upload URL by plain string formatting. With endpoint E, host name H and activity
     * id A it yields E/dossier/files/H/content/A/external-learning-attachments/, keeping the
     * trailing slash. Nothing is escaped here.
     */
    public String getPostAttachmentUrlString(String hostname, UUID activityId) {
        return String.format("%s/dossier/files/%s/content/%s/external-learning-attachments/",
                this.config.gatewayService.endpoint, hostname, activityId);
    }

    /**
     * Same shape as the activity upload URL, but keyed by the external reference string and ending
     * in task-file-attachments/. postTaskAttachmentForCatalogueId passes its catalogue id as that
     * reference.
     */
    public String getPostTaskAttachmentUrlString(String hostname, String externalReference) {
        return String.format("%s/dossier/files/%s/content/%s/task-file-attachments/",
                this.config.gatewayService.endpoint, hostname, externalReference);
    }

    /**
     * The attachment id is appended straight after the activity id with no separator, so any slash
     * must already be part of attachmentId; with A and /f it yields E/dossier/files/H/content/A/f.
     * Both callers replace spaces with %20 before using the result.
     */
    public String getAttachmentUrlString(String hostname, UUID activityId,
                                         String attachmentId) {
        return String.format("%s/dossier/files/%s/content/%s%s",
                this.config.gatewayService.endpoint, hostname, activityId,
                attachmentId);
    }

    /**
     * Task counterpart of getAttachmentUrlString, joining the external reference and attachment id
     * in the same way; getTaskAttachmentWithReferenceAsync escapes spaces in the result.
     */
    public String getTaskAttachmentUrlString(String hostname, String externalReference,
                                             String attachmentId) {
        return String.format("%s/dossier/files/%s/content/%s%s",
                this.config.gatewayService.endpoint, hostname, externalReference,
                attachmentId);
    }


    /**
     * Stores attachments in MyPreferences under a UUID key; getAttachmentsForTaskIdAsync also
     * passes task ids here, so both kinds share this store.
     */
    public void cacheAttachmentsForActivityId(UUID activityId, Attachments entryAttachments) {
        MyPreferences.setAttachmentsForActivityId(this.context, activityId, entryAttachments);
    }

    public Attachments loadAttachmentsForActivityIdFromCache(UUID activityId) {
        return MyPreferences.getAttachmentsForActivityId(this.context, activityId);
    }

    /**
     * Called from getCommentsForEntryIdAsync.onPostExecute after each successful fetch, so the
     * cache holds the last comments the server returned for that entry.
     */
    public void cacheCommentsForEntryId(UUID entryId, Comments comments) {
        MyPreferences.setCommentsForId(this.context, entryId, comments);
    }

    /**
     * Read by getCommentsForId to give the listener an immediate answer before the network result
     * arrives.
     */
    public Comments loadCommentsFromCache(UUID entryId) {
        return MyPreferences.getCommentsForId(this.context, entryId);
    }

    /**
     * The ids go into the action's request body and are sent as a JSON array, with the endpoint
     * and credentials copied from the configuration at call time. No connectivity check is made,
     * so an offline failure ends in the task's catch block and the listener is not called.
     */
    public void getCommentCountForIds(ArrayList<UUID> entryIds, IGetCommentsCountListener listener) {

        GetCommentCountAction request = new GetCommentCountAction();
        request.endpoint = this.config.gatewayService.endpoint;
        request.username = this.config.gatewayService.username;
        request.password = this.config.gatewayService.password;
        GetCommentCountRequest bodyrequest = new GetCommentCountRequest();
        bodyrequest.entryIds = entryIds;
        request.request = bodyrequest;
        // Each call replaces getCommentsAsync; earlier count tasks still deliver to their own
        // listeners.
        getCommentsAsync = new getCommentCountsAsync(listener);
        // execute() queues the task on AsyncTask's default serial executor, so it waits behind any
        // other serially executed task in the process.
        getCommentsAsync.execute(request);
    }

    /**
     * The listener can be called twice. First it is called here, synchronously, with whatever the
     * cache holds for the id. It is called again later with fresh comments on status 200, or with
     * null on another status. When the request throws, only the cached call happens.
     */
    public void getCommentsForId(UUID id, IGetCommentsForEntryIdListener listener) {

        listener.getCommentsForEntryIdFinished(
                AppGatewayService.getInstance(this.context).loadCommentsFromCache(id));
        GetCommentForEntryIdAction request = new GetCommentForEntryIdAction();
        request.endpoint = this.config.gatewayService.endpoint;
        request.username = this.config.gatewayService.username;
        request.password = this.config.gatewayService.password;
        GetCommentForEntryIdRequest bodyrequest = new GetCommentForEntryIdRequest();
        bodyrequest.entryId = id;
        request.request = bodyrequest;
        // The entry id is kept in the task as well as in the action because onPostExecute needs it
        // to cache the result.
        getCommentsForEntryIdAsync = new getCommentsForEntryIdAsync(listener, id);
        getCommentsForEntryIdAsync.execute(request);
    }

    /**
     * The action carries only the endpoint, the credentials and the entry id; the comment itself
     * goes to the task constructor and becomes the POST body there.
     */
    public void postCommentForId(UUID id, NewComment entryComment,
                                 IPostCommentForEntryIdListener listener) {

        PostCommentAction request = new PostCommentAction();
        request.endpoint = this.config.gatewayService.endpoint;
        request.username = this.config.gatewayService.username;
        request.password = this.config.gatewayService.password;
        PostCommentRequest bodyrequest = new PostCommentRequest();
        bodyrequest.entryId = id;
        request.request = bodyrequest;
        // Each call replaces this field; an earlier post still running keeps its own listener and
        // comment.
        postCommentForEntryIdAsync = new postCommentForEntryIdAsync(listener, entryComment);
        postCommentForEntryIdAsync.execute(request);
    }

    /**
     * The listener first gets the cached attachments with the flag true. If a connection is
     * available, it later gets the network result with the flag false. Offline, the cached call is
     * the only one.
     */
    public void getAttachmentsForActivityId(UUID activityId,
                                            IGetAttachmentsForActivityIdListener listener) {

        // getInstance returns the singleton, and the private constructor is only reached through
        // getInstance, so this reads the same cache as calling
        // loadAttachmentsForActivityIdFromCache on this object.
        listener.getAttachmentsForActivityFinished(
                AppGatewayService.getInstance(this.context)
                        .loadAttachmentsForActivityIdFromCache(activityId), true);
        // Connectivity is checked once on the calling thread when the call is made; a connection
        // lost afterwards shows up as an exception inside the task.
        if (CommonUtils.isInternetAvailable(this.context)) {
            getAttachmentsForActivityIdAsync =
                    new getAttachmentsForActivityIdAsync(activityId, listener);
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this fetch run in parallel with
            // other tasks instead of waiting in the serial queue that execute() uses.
            getAttachmentsForActivityIdAsync
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Unlike the activity variant, nothing is read from the cache first, so when offline the
     * listener is never called.
     */
    public void getAttachmentsForTaskId(UUID taskId,
                                        IGetAttachmentsForTaskIdListener listener) {

        if (CommonUtils.isInternetAvailable(this.context)) {
            getAttachmentsForTaskIdAsync =
                    new getAttachmentsForTaskIdAsync(taskId, listener);
            getAttachmentsForTaskIdAsync
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The listener's deleteAttachmentFileFinished is called only when the server answers 200.
     */
    public void deleteAttachmentWithId(UUID activityId, String attachmentFileId,
                                       IAttachmentItemListener listener) {

        if (CommonUtils.isInternetAvailable(this.context)) {
            deleteAttachmentWithIdAsync =
                    new deleteAttachmentWithIdAsync(activityId, attachmentFileId, listener);
            // Runs on the serial executor, unlike the other attachment calls, so a delete waits
            // behind queued serial tasks such as comment requests.
            deleteAttachmentWithIdAsync
                    .execute();
        }
    }

    /**
     * postAttachmentFinished is called only on status 201; offline the call does nothing and
     * reports nothing.
     */
    public void postAttachmentForActivityId(UUID activityId,
                                            NewAttachmentRequest newAttachmentRequest,
                                            IAttachmentItemListener listener) {

        if (CommonUtils.isInternetAvailable(this.context)) {
            postAttachmentForActivityIdAsync =
                    new postAttachmentForActivityIdAsync(activityId, newAttachmentRequest, listener);
            postAttachmentForActivityIdAsync
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The catalogue id becomes the external reference in the task upload URL; on success the
     * listener receives the id the server returned for the new file.
     */
    public void postTaskAttachmentForCatalogueId(String catalogueId,
                                                 NewAttachmentRequest newAttachmentRequest,
                                                 IAttachmentItemListener listener) {

        if (CommonUtils.isInternetAvailable(this.context)) {
            postAttachmentForTaskIdAsync =
                    new postAttachmentForTaskIdAsync(catalogueId, newAttachmentRequest, listener);
            postAttachmentForTaskIdAsync
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The listener receives the redirect location parsed as a Uri, not the file content.
     */
    public void getAttachmentWithReference(String attachmentReference, UUID activityId,
                                           IAttachmentItemListener listener) {

        if (CommonUtils.isInternetAvailable(this.context)) {
            getAttachmentWithReferenceAsync = new getAttachmentWithReferenceAsync(attachmentReference, activityId, listener);
            getAttachmentWithReferenceAsync
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Task counterpart of getAttachmentWithReference, addressing the attachment by catalogue id
     * and reference.
     */
    public void getTaskAttachmentWithReference(String attachmentReference, String catalogueId,
                                               IAttachmentItemListener listener) {

        if (CommonUtils.isInternetAvailable(this.context)) {
            getTaskAttachmentWithReferenceAsync = new getTaskAttachmentWithReferenceAsync(attachmentReference, catalogueId, listener);
            getTaskAttachmentWithReferenceAsync
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The action is passed through unchanged to the task. There is no listener, so the outcome is
     * seen only through the registration flag the task stores in MyPreferences.
     */
    public void registerForNotifications(RegisterNotificationAction request) {
        if (CommonUtils.isInternetAvailable(this.context)) {
            registerForNotificationsAsync =
                    new registerForNotificationsAsync();
            registerForNotificationsAsync
                    .execute(request);
        }
    }

    /**
     * This AsyncTask resolves a task attachment reference to its redirect location.
     */
    class getTaskAttachmentWithReferenceAsync extends
            AsyncTask<Void, Uri, Void> {

        /**
         * Joined directly after externalReference in the attachment URL.
         */
        private String attachmentReference;
        private String externalReference;
        private IAttachmentItemListener listener;

        public getTaskAttachmentWithReferenceAsync(String attachmentReference,
                                                   String externalReference,
                                                   IAttachmentItemListener listener) {

            this.listener = listener;
            this.externalReference = externalReference;
            this.attachmentReference = attachmentReference;
        }

        @Override
        protected Void doInBackground(Void... actions) {
            try {

                // The host name is read from MyPreferences on the background thread each time the
                // task runs.
                String hostName = MyPreferences.getHostName(context);
                String urlString = getTaskAttachmentUrlString(hostName, this.externalReference,
                        this.attachmentReference);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Every response is treated as a redirect. The Location header is the result this
                // task exists to obtain, so it is passed on for the listener from inside the
                // redirect handling.
                httpClient.setRedirectHandler(new RedirectHandler() {
                    @Override
                    public boolean isRedirectRequested(
                            HttpResponse response, HttpContext context) {
                        return true;
                    }

                    @Override
                    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                        // getFirstHeader returns null when the response has no Location header.
                        // The getValue call then throws outside the inner try, the exception
                        // leaves httpClient.execute and lands in the outer catch, and the listener
                        // is not called.
                        Header locationHeader = response.getFirstHeader("location");
                        String location = locationHeader.getValue();
                        URI uri = null;
                        try {
                            Uri attachmentUri = Uri.parse(location);
                            // This is handed to the UI thread, where onProgressUpdate calls the
                            // listener. It is handed over before the client follows the redirect.
                            publishProgress(attachmentUri);
                            uri = new URI(location);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The method returns null when the location cannot be parsed as a URI. The
                        // Uri has usually been handed over by that point, because Uri.parse is
                        // lenient.
                        return uri;
                    }
                });
                // Only spaces are escaped before the URL reaches HttpGet, whose constructor parses
                // it as a URI; any other character URI rejects makes the constructor throw into
                // the outer catch.
                HttpGet request = new HttpGet(urlString.replace(" ", "%20"));
                // BasicScheme.authenticate builds a preemptive Basic Authorization header from the
                // configured gateway credentials; false marks it as a server header rather than a
                // proxy one.
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                // execute returns only after the client has followed the Location chain.
                // publishProgress runs once per hop, so the listener can be called more than once.
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                // This status belongs to the last response in the chain and only decides what is
                // logged; any location has already been published by then.
                if (responseCode == HttpStatus.SC_OK) {
                    Log.d("RFNA",
                            "Success received attachments for task: "
                                    + externalReference);
                } else {
                    Log.e("RFNA",
                            String.format("Error retrieving attachments for task: "
                                    + externalReference + "from Dossier service: %d", responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error retrieving for attachments from Dossier service", ex);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Uri... attachmentUri) {
            listener.getAttachmentWithReferenceFinished(attachmentUri[0]);
        }
    }

    /**
     * This AsyncTask resolves an activity attachment reference to its redirect location.
     */
    class getAttachmentWithReferenceAsync extends
            AsyncTask<Void, Uri, Void> {

        private String attachmentReference;
        private UUID activityId;
        private IAttachmentItemListener listener;

        public getAttachmentWithReferenceAsync(String attachmentReference,
                                               UUID activityId,
                                               IAttachmentItemListener listener) {

            this.listener = listener;
            this.activityId = activityId;
            this.attachmentReference = attachmentReference;
        }

        @Override
        protected Void doInBackground(Void... actions) {
            try {

                String hostName = MyPreferences.getHostName(context);
                // Same URL rule as the task variant: attachmentReference is joined straight onto
                // the activity id.
                String urlString = getAttachmentUrlString(hostName, this.activityId,
                        this.attachmentReference);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Same redirect capture as the task variant. The Location value is handed to the
                // UI thread for the listener before the redirect is followed.
                httpClient.setRedirectHandler(new RedirectHandler() {
                    @Override
                    public boolean isRedirectRequested(
                            HttpResponse response, HttpContext context) {
                        return true;
                    }

                    @Override
                    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                        // As in the task variant, a response without a Location header throws from
                        // getValue and ends in the outer catch, which here also reports the error
                        // through FlurryHelper.
                        Header locationHeader = response.getFirstHeader("location");
                        String location = locationHeader.getValue();
                        URI uri = null;
                        try {
                            Uri attachmentUri = Uri.parse(location);
                            publishProgress(attachmentUri);
                            uri = new URI(location);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return uri;
                    }
                });
                HttpGet request = new HttpGet(urlString.replace(" ", "%20"));
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    // FlurryHelper records success only when the final response is 200. Other
                    // statuses and exceptions go to its error method with the built message or the
                    // exception text.
                    FlurryHelper.trackGetAttachmentWithReference(this.attachmentReference, this.activityId);
                    Log.d("RFNA",
                            String.format("Success received attachments for activity: "
                                    + activityId.toString()));
                } else {
                    String errorResponse = String.format("Error retrieving attachments for activity: "
                            + activityId.toString() + "from Dossier service: %d", responseCode);
                    FlurryHelper.trackGetAttachmentWithReferenceError(this.attachmentReference,
                            this.activityId, errorResponse);
                    Log.e("RFNA",
                            errorResponse);
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error retrieving for attachments from Dossier service", ex);
                FlurryHelper.trackGetAttachmentWithReferenceError(this.attachmentReference,
                        this.activityId, ex.toString());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Uri... attachmentUri) {
            listener.getAttachmentWithReferenceFinished(attachmentUri[0]);
        }
    }

    /**
     * This AsyncTask gets the supporting files of a task.
     */
    class getAttachmentsForTaskIdAsync extends
            AsyncTask<Void, Void, Boolean> {

        private UUID taskId;
        private IGetAttachmentsForTaskIdListener listener;
        /**
         * Set only on status 200 and read in onPostExecute only when the result is true, so it is
         * never read unset.
         */
        private JSONObject responseJSON;

        public getAttachmentsForTaskIdAsync(UUID taskId,
                                            IGetAttachmentsForTaskIdListener listener) {

            this.listener = listener;
            this.taskId = taskId;
        }

        @Override
        protected Boolean doInBackground(Void... actions) {

            boolean result = false;
            try {

                MyPreferences.getUserName(context);
                String hostName = MyPreferences.getHostName(context);
                GetSupportingFilesUrl getSupportingFilesUrl =
                        new GetSupportingFilesUrl(config.gatewayService.endpoint,
                                hostName, this.taskId);
                String urlString = getSupportingFilesUrl.toString();
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(urlString);
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                // A 200 response body must be a JSON object; any other body makes new JSONObject
                // throw, which the catch logs while result stays false.
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    Log.d("RFNA",
                            String.format("Success received supporting documents for task: "
                                    + taskId.toString()));
                    // EntityUtils.toString reads the whole body using the charset named in the
                    // response's Content-Type, falling back to ISO-8859-1 when none is given.
                    String responseData = EntityUtils.toString(response.getEntity());
                    responseJSON = new JSONObject(responseData);
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error retrieving supporting documents for task: "
                                    + taskId.toString() + "from Dossier service: %d", responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error retrieving for supporting files from Dossier service", ex);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread. The JSONObject is turned back into a string so Gson, with the
            // registered Attachments deserializer, can build the model.
            if (result && listener != null) {
                String data = responseJSON.toString();
                Gson gson = gsonBuilder.create();
                Attachments attachments = gson.fromJson(data, Attachments.class);
                // Results are cached under the task id through the activity attachment cache, and
                // the listener gets false, the value the activity variant uses for network
                // results.
                cacheAttachmentsForActivityId(taskId, attachments);
                listener.getAttachmentsForTaskFinished(attachments, false);
            }
        }
    }

    /**
     * This AsyncTask gets the attachments of an activity.
     */
    class getAttachmentsForActivityIdAsync extends
            AsyncTask<Void, Void, Boolean> {

        private UUID activityId;
        private IGetAttachmentsForActivityIdListener listener;
        private JSONObject responseJSON;

        public getAttachmentsForActivityIdAsync(UUID activityId,
                                                IGetAttachmentsForActivityIdListener listener) {

            this.listener = listener;
            this.activityId = activityId;
        }

        @Override
        protected Boolean doInBackground(Void... actions) {

            boolean result = false;
            try {

                MyPreferences.getUserName(context);
                String hostName = MyPreferences.getHostName(context);
                // Path here is /dossier/files/H/content-list/A/external-learning-attachments, the
                // listing counterpart of the upload URL from getPostAttachmentUrlString.
                GetAttachmentsListUrl getAttachmentsListUrl =
                        new GetAttachmentsListUrl(config.gatewayService.endpoint,
                                hostName, this.activityId);
                String urlString = getAttachmentsListUrl.toString();
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(urlString);
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                // Tracked as soon as any response arrives, before the status is checked, so failed
                // statuses are counted too; thrown exceptions go to the error method instead.
                FlurryHelper.trackGetAttachmentsForActivity(this.activityId);
                if (responseCode == HttpStatus.SC_OK) {
                    Log.d("RFNA",
                            String.format("Success received attachments for activity: "
                                    + activityId.toString()));
                    String responseData = EntityUtils.toString(response.getEntity());
                    responseJSON = new JSONObject(responseData);
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error retrieving attachments for activity: "
                                    + activityId.toString() + "from Dossier service: %d", responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error retrieving for attachments from Dossier service", ex);
                FlurryHelper.trackGetAttachmentsForActivityError(this.activityId, ex.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The attachments are parsed, cached under the activity id, and then delivered with
            // the flag false. This follows the cached copy that getAttachmentsForActivityId
            // delivered with the flag true.
            if (result && listener != null) {
                String data = responseJSON.toString();
                Gson gson = gsonBuilder.create();
                Attachments attachments = gson.fromJson(data, Attachments.class);
                cacheAttachmentsForActivityId(activityId, attachments);
                listener.getAttachmentsForActivityFinished(attachments, false);
            }
        }
    }

    /**
     * This AsyncTask gets the comments of an entry.
     */
    class getCommentsForEntryIdAsync extends
            AsyncTask<GetCommentForEntryIdAction, Void, Boolean> {

        private IGetCommentsForEntryIdListener listener;
        private JSONObject responseJSON;
        private UUID entryId;

        public getCommentsForEntryIdAsync(IGetCommentsForEntryIdListener listener, UUID entryId) {
            this.listener = listener;
            this.entryId = entryId;
        }

        @Override
        protected Boolean doInBackground(GetCommentForEntryIdAction... actions) {

            boolean result = false;
            GetCommentForEntryIdAction request = actions[0];
            // Set to an empty object before the request so the field is never null, though
            // onPostExecute only reads it when result is true.
            responseJSON = new JSONObject();
            try {

                // GET E/parley/comments/ID, where ID is the UUID's standard string form.
                String urlString = String.format("%s/parley/comments/%s", request.endpoint,
                        request.request.entryId);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet serviceRequest = new HttpGet(urlString);
                serviceRequest.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(request.username, request.password),
                        "UTF-8", false));
                HttpResponse response = httpClient.execute(serviceRequest);
                int responseCode = response.getStatusLine().getStatusCode();

                FlurryHelper.trackGetCommentCount(responseCode);

                // There are three outcomes. Status 200 fills responseJSON and returns true.
                // Another status publishes progress, so the listener gets null. An exception
                // returns false with no callback at all.
                if (responseCode == HttpStatus.SC_OK) {
                    Log.d("RFNA",
                            String.format("Success received comments from entry: "
                                    + request.request.entryId.toString()));
                    FlurryHelper.trackGetCommentsForEntryId(request.request.entryId, responseCode);
                    String responseData = EntityUtils.toString(response.getEntity());
                    responseJSON = new JSONObject(responseData);
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error retrieving comments for entry : "
                                    + request.request.entryId.toString() + "from Parley service: %d",
                                    responseCode));
                    // onProgressUpdate gives the listener null on the UI thread and, because result
                    // stays false, onPostExecute makes no further call.
                    publishProgress();
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error retrieving for comments from Parley service", ex);
                FlurryHelper.trackGetCommentsForEntryIdError(request.request.entryId, ex.toString());
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread after publishProgress and gives the listener null, meaning the
            // server answered with a status other than 200.
            listener.getCommentsForEntryIdFinished(null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The comments are cached before the listener is called, so a loadCommentsFromCache
            // made from inside the callback already sees them.
            if (result && listener != null) {
                String data = responseJSON.toString();
                Gson gson = gsonBuilder.create();
                Comments entryComments = gson.fromJson(data, Comments.class);
                cacheCommentsForEntryId(entryId, entryComments);
                listener.getCommentsForEntryIdFinished(entryComments);
            }
        }
    }

    /**
     * This AsyncTask gets the comment counts for a list of entryIds.
     */
    class getCommentCountsAsync extends
            AsyncTask<GetCommentCountAction, Void, Boolean> {

        private IGetCommentsCountListener listener;
        private JSONObject responseJSON;

        public getCommentCountsAsync(IGetCommentsCountListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(GetCommentCountAction... actions) {

            boolean result = false;
            GetCommentCountAction request = actions[0];
            responseJSON = new JSONObject();
            try {

                // POST E/parley/count with a JSON array of entry ids as the body.
                String urlString = String.format("%s/parley/count", request.endpoint);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost serviceRequest = new HttpPost(urlString);
                serviceRequest.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(request.username, request.password),
                        "UTF-8", false));
                serviceRequest.setHeader("Content-Type", "application/json");
                // org.json turns each UUID into its string form, so ids A and B are sent as
                // ["A","B"]; an empty list sends [].
                JSONArray entryIdsJson = new JSONArray(request.request.entryIds);
                // StringEntity without a charset falls back to ISO-8859-1, which covers the plain
                // ASCII of UUID strings.
                serviceRequest.setEntity(new StringEntity(entryIdsJson.toString()));
                HttpResponse response = httpClient.execute(serviceRequest);
                int responseCode = response.getStatusLine().getStatusCode();

                FlurryHelper.trackGetCommentCount(responseCode);

                if (responseCode == HttpStatus.SC_OK) {
                    Log.d("RFNA",
                            String.format("Success received comments from Parley service"));
                    String responseData = EntityUtils.toString(response.getEntity());
                    responseJSON = new JSONObject(responseData);
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error retrieving for comments from Parley service: %d",
                                    responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error retrieving for comments from Parley service", ex);
                FlurryHelper.trackGetCommentCountError(ex.toString());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result && listener != null) {
                // The listener receives the raw JSONObject; no Gson parsing or caching happens for
                // counts.
                listener.onCommentCountReturned(responseJSON);
            }
        }
    }

    /**
     * This AsyncTask posts a comment to an entry.
     */
    class postCommentForEntryIdAsync extends
            AsyncTask<PostCommentAction, Void, Boolean> {

        private IPostCommentForEntryIdListener listener;
        /**
         * Body of the POST; its getJsonString output is sent as UTF-8 with a JSON content type.
         */
        private NewComment comment;

        public postCommentForEntryIdAsync(IPostCommentForEntryIdListener listener,
                                          NewComment comment) {
            this.listener = listener;
            this.comment = comment;
        }

        @Override
        protected Boolean doInBackground(PostCommentAction... actions) {

            boolean result = false;
            PostCommentAction request = actions[0];
            try {

                String urlString = String.format("%s/parley/comments/%s", request.endpoint,
                        request.request.entryId);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost serviceRequest = new HttpPost(urlString);
                serviceRequest.setHeader("Content-Type", "application/json");
                serviceRequest.setEntity(new StringEntity(comment.getJsonString(), "UTF-8"));
                serviceRequest.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(request.username, request.password),
                        "UTF-8", false));
                HttpResponse response = httpClient.execute(serviceRequest);
                int responseCode = response.getStatusLine().getStatusCode();
                // Only 201 counts as success; a 200 or any other status is logged as an error and
                // the listener is not called.
                if (responseCode == HttpStatus.SC_CREATED) {
                    Log.d("RFNA",
                            String.format("Success posted comment from entry: "
                                    + request.request.entryId.toString()));
                    FlurryHelper.trackPostCommentForEntryId(request.request.entryId, responseCode);
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error posting comment for entry : "
                                    + request.request.entryId.toString() + "from Parley service: %d",
                                    responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error posting for comment to Parley service", ex);
                FlurryHelper.trackPostCommentForEntryIdError(request.request.entryId, ex.toString());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result && listener != null) {
                listener.postedCommentForEntryIdFinished();
            }
        }
    }

    /**
     * This AsyncTask posts a new attachment to an activity.
     */
    class postAttachmentForActivityIdAsync extends AsyncTask<Void, Void, Boolean> {

        private UUID activityId;
        private NewAttachmentRequest newAttachmentRequest;
        private IAttachmentItemListener listener;
        /**
         * Kept as a field so the catch block can report the MIME type; it is still null if the
         * exception comes before it is assigned.
         */
        private String mimeType;

        public postAttachmentForActivityIdAsync(UUID activityId,
                                                NewAttachmentRequest newAttachmentRequest,
                                                IAttachmentItemListener listener) {

            this.listener = listener;
            this.activityId = activityId;
            this.newAttachmentRequest = newAttachmentRequest;
        }

        @Override
        protected Boolean doInBackground(Void... actions) {

            boolean result = false;
            try {

                String hostName = MyPreferences.getHostName(context);
                String urlString = getPostAttachmentUrlString(hostName,
                        this.activityId);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost(urlString);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // BROWSER_COMPATIBLE writes each part with only Content-Disposition and
                // Content-Type headers, the form a browser file upload uses.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                mimeType = this.newAttachmentRequest.mimeType;
                // The whole file is read into memory as one byte array; with no file, only the
                // uploader field is sent.
                if (this.newAttachmentRequest.file != null) {
                    byte[] bytes = FileUtils.fileToBytesArray(
                            this.newAttachmentRequest.file);
                    ByteArrayBody fileContentBody = new ByteArrayBody(bytes,
                            this.newAttachmentRequest.mimeType,
                            this.newAttachmentRequest.fileName);
                    builder.addPart("file", fileContentBody);
                }

                // The uploader text part is added whether or not a file part was added.
                builder.addTextBody("uploader", this.newAttachmentRequest.uploader);
                HttpEntity requestBody = builder.build();
                request.setEntity(requestBody);
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                // Tracked before the request is sent, so attempts that later fail or throw are
                // counted here too.
                FlurryHelper.trackPostNewAttachmentWithActivityId(this.activityId, mimeType);
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_CREATED) {
                    Log.d("RFNA",
                            String.format("Success posting new attachmentFile for activity: "
                                    + this.activityId));
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error posting new attachmentFile for activity: "
                                    + this.activityId + "to Dossier service: %d", responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error posting new attachmentFile to Dossier service", ex);
                FlurryHelper.trackPostNewAttachmentWithActivityIdError(this.activityId, mimeType, ex.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The listener learns only that the upload succeeded; no response body is read for
            // activity uploads.
            if (result && listener != null) {
                listener.postAttachmentFinished();
            }
        }
    }

    /**
     * This AsyncTask registers the device for notifications.
     */
    class registerForNotificationsAsync extends
            AsyncTask<RegisterNotificationAction, Void, Boolean> {

        final HttpRequestFactory requestFactory;

        /**
         * Builds the request factory on the thread that constructs the task, which is the caller
         * of registerForNotifications.
         */
        public registerForNotificationsAsync() {

            HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
            requestFactory =
                    HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                        public void initialize(HttpRequest request) throws IOException {
                            JsonFactory factory = new GsonFactory();
                            request.setParser(new JsonObjectParser(factory));
                        }
                    });
        }

        @Override
        protected Boolean doInBackground(RegisterNotificationAction... actions) {
            // The endpoint, credentials, body and the Context used for the preference all come
            // from the caller's action, not from config.
            RegisterNotificationAction request = actions[0];

            String urlString = String
                    .format("%s/bump/register",
                            request.endpoint);
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(urlString);
                httpPost.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(request.username, request.password),
                        "UTF-8", false));
                httpPost.setHeader("Content-Type", "application/json");
                httpPost.setEntity(new StringEntity(request.request.getJsonString()));
                HttpResponse response = httpClient.execute(httpPost);
                int responseCode = response.getStatusLine().getStatusCode();

                FlurryHelper.trackNotificationRegistration(responseCode);

                // Only 202 marks the user as registered; a 200 or 201 is logged as an error and
                // the flag is left as it was.
                if (responseCode == HttpStatus.SC_ACCEPTED) {
                    Log.d("RFNA", "Success registering for notifications");
                    // Uses the action's applicationContext rather than this class's context field.
                    MyPreferences.setIsUserRegisteredForNotifications(request.applicationContext,
                            true);
                } else {
                    Log.e("RFNA",
                            String.format("Error registering for notifications: %d", responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error registering for notifications", ex);
                FlurryHelper.trackNotificationRegistrationError(ex.toString());
            }

            // The result is always null and no onPostExecute is defined, so the outcome is visible
            // only through the preference and the tracking calls.
            return null;
        }
    }

    /**
     * This AsyncTask posts a new attachment to a task.
     */
    class postAttachmentForTaskIdAsync extends AsyncTask<Void, Void, Boolean> {

        private NewAttachmentRequest newAttachmentRequest;
        private IAttachmentItemListener listener;
        private String externalReference;
        /**
         * Set from the 201 response body and read in onPostExecute only when the result is true.
         */
        private JSONObject responseJSON;
        private String mimeType;

        public postAttachmentForTaskIdAsync(String externalReference,
                                            NewAttachmentRequest newAttachmentRequest,
                                            IAttachmentItemListener listener) {

            this.listener = listener;
            this.externalReference = externalReference;
            this.newAttachmentRequest = newAttachmentRequest;
        }

        @Override
        protected Boolean doInBackground(Void... actions) {

            boolean result = false;
            try {

                String hostName = MyPreferences.getHostName(context);
                String urlString = getPostTaskAttachmentUrlString(hostName,
                        this.externalReference);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost request = new HttpPost(urlString);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                mimeType = this.newAttachmentRequest.mimeType;
                if (this.newAttachmentRequest.file != null) {
                    byte[] bytes = FileUtils.fileToBytesArray(
                            this.newAttachmentRequest.file);
                    ByteArrayBody fileContentBody = new ByteArrayBody(
                            bytes, this.newAttachmentRequest.mimeType,
                            this.newAttachmentRequest.fileName);
                    builder.addPart("file", fileContentBody);
                }

                builder.addTextBody("uploader", this.newAttachmentRequest.uploader);
                HttpEntity requestBody = builder.build();
                request.setEntity(requestBody);
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();
                // Success needs status 201 and a JSON object body; a 201 whose body is not a JSON
                // object throws in new JSONObject and is reported as a failure.
                if (responseCode == HttpStatus.SC_CREATED) {
                    Log.d("RFNA",
                            "Success posting new attachmentFile for task: "
                                    + this.externalReference);
                    String responseData = EntityUtils.toString(response.getEntity());
                    responseJSON = new JSONObject(responseData);
                    result = true;
                } else {
                    Log.e("RFNA",
                            String.format("Error posting new attachmentFile for task: "
                                    + externalReference + "to Dossier service: %d", responseCode));
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error posting new attachmentFile to Dossier service", ex);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result && listener != null) {
                try {
                    AttachmentResponse response = new AttachmentResponse();
                    // A body of {"id":"x"} gives response.ID = x. A body without an id key makes
                    // getString throw, the catch logs it, and the listener is not called.
                    response.ID = responseJSON.getString("id");
                    listener.postFileAttachmentFinished(response);
                } catch (Exception ex) {
                    Log.e("RFNA", "Error parsing new attachmentFile response from Dossier service",
                            ex);
                }
            }
        }
    }

    /**
     * This AsyncTask deletes an attachmentFile from an activity.
     */
    class deleteAttachmentWithIdAsync extends AsyncTask<Void, Void, Boolean> {

        private UUID activityId;
        private String attachmentFileId;
        private IAttachmentItemListener listener;
        private JSONObject responseJSON;

        public deleteAttachmentWithIdAsync(UUID activityId, String attachmentFileId,
                                           IAttachmentItemListener listener) {

            this.listener = listener;
            this.activityId = activityId;
            this.attachmentFileId = attachmentFileId;
        }

        @Override
        protected Boolean doInBackground(Void... actions) {

            boolean result = false;
            try {
                String hostName = MyPreferences.getHostName(context);
                // The delete targets the single-attachment URL, formed from the activity id joined
                // directly with attachmentFileId, with spaces then escaped.
                String urlString = getAttachmentUrlString(hostName, this.activityId,
                        this.attachmentFileId);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpDelete request = new HttpDelete(urlString.replace(" ", "%20"));
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(config.gatewayService.username,
                                config.gatewayService.password),
                        "UTF-8", false));
                HttpResponse response = httpClient.execute(request);
                int responseCode = response.getStatusLine().getStatusCode();

                // Tracked on any response before the status is examined; failures are tracked
                // again below with their message.
                FlurryHelper.trackDeleteAttachmentForActivity(this.attachmentFileId, this.activityId);

                // Only 200 counts as a successful delete; any other status, 204 included, is
                // logged, tracked as an error and skips the listener.
                if (responseCode == HttpStatus.SC_OK) {
                    Log.d("RFNA",
                            "Success deleting attachmentFile with ID: "
                                    + this.attachmentFileId.toString());
                    result = true;
                } else {
                    String errorMessage = String.format("Error deleting attachmentFile with ID: "
                            + this.attachmentFileId.toString() + "from Dossier service: %d", responseCode);
                    Log.e("RFNA",
                            errorMessage);
                    FlurryHelper.trackDeletetAttachmentForActivityError(this.attachmentFileId,
                            this.activityId, errorMessage);
                }
            } catch (Exception ex) {
                Log.e("RFNA", "Error deleting attachmentFile using Dossier service", ex);
                FlurryHelper.trackDeletetAttachmentForActivityError(this.attachmentFileId,
                        this.activityId, ex.toString());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result && listener != null) {
                listener.deleteAttachmentFileFinished();
            }
        }
    }

    /**
     * Builds the supporting-files list URL for a task. The first argument is the gateway endpoint
     * from the configuration and the second is the stored host name.
     */
    private static class GetSupportingFilesUrl extends GenericUrl {

        public GetSupportingFilesUrl(String gatewayEndpoint, String hostName, UUID taskId) {

            this.setScheme(PROTOCOL);
            this.setHost(gatewayEndpoint.replace("https://", ""));
            // The empty first part gives the path its leading slash, so the result is
            // /dossier/files/H/content-list/T/.attachments.
            this.setPathParts(Arrays.asList("", "dossier", "files", hostName, "content-list",
                    taskId.toString(), ".attachments"));
        }
    }

    /**
     * Builds the attachment-list URL for an activity the same way as GetSupportingFilesUrl,
     * differing only in the last path part.
     */
    private static class GetAttachmentsListUrl extends GenericUrl {

        public GetAttachmentsListUrl(String gatewayEndpoint, String hostName, UUID activityId) {

            this.setScheme(PROTOCOL);
            this.setHost(gatewayEndpoint.replace("https://", ""));
            // Yields /dossier/files/H/content-list/A/external-learning-attachments with no
            // trailing slash, unlike the string-built upload URL.
            this.setPathParts(Arrays.asList("", "dossier", "files", hostName, "content-list",
                    activityId.toString(), "external-learning-attachments"));
        }
    }
}
