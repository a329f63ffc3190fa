package uk.co.zenretia.mentor.core.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.UUID;

import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;

/// <summary>
/// A helper class to consolidate initialisation of analytics (in this case, we're using Flurry Analytics).
/// </summary>
public final class FlurryHelper {

    /// <summary>
    /// Initialize a flurry session when an API key is configured.
    /// </summary>
    /// <param name="context">The application context.</param>
    public static void startSession(Context context) {
        // The configuration is reloaded from the app's assets on every call, so a key change takes
        // effect at the next session start.
        String apiKey = AppConfiguration.get(context.getAssets()).flurryAPIKey;
        // A null or empty key skips the session entirely, so analytics stays off when no key is
        // configured.
        if(apiKey != null && !apiKey.isEmpty()) {
            FlurryAgent.onStartSession(context, apiKey);
            String userName = MyPreferences.getUserName(context);
            // The user id is only set for a non-empty stored name; an anonymous start leaves any
            // earlier id in place.
            if(userName != null && userName.length() > 0) {
                FlurryAgent.setUserId(userName);
            }
        }
    }

    /// <summary>
    /// End the flurry session.
    /// </summary>
    public static void endSession(Context context) {
        // This runs even when no session was started because no key was configured.
        FlurryAgent.onEndSession(context);
    }

    /// <summary>
    /// Tracks a login error with Flurry
    /// </summary>
    /// <param name="errorMessage">The error message</param>
    public static void trackLoginError(String errorMessage) {
        // The error text is passed on as it is and may be null.
        FlurryAgent.logEvent("login_error", makeMap("error", errorMessage));
    }

    /// <summary>
    /// Tracks a user logout with Flurry
    /// </summary>
    public static void trackLogout() {
        FlurryAgent.logEvent("user_logout");
        // Clearing the user id after the logout event means that event is still attributed to the
        // departing user.
        FlurryAgent.setUserId(null);
    }

    /// <summary>
    /// Tracks a user login with Flurry
    /// </summary>
    /// <param name="userName">The username</param>
    /// <param name="host">The mentor server host</param>
    public static void trackLogin(String userName, String host) {
        FlurryAgent.logEvent("user_login", makeMap("username", userName, "host", host));
        // The event is logged before the id is set, so it is attributed to whatever id was in
        // force before this call.
        FlurryAgent.setUserId(userName);
    }

    /// <summary>
    /// Tracks a menu selection with Flurry
    /// </summary>
    /// <param name="menuOption">The menu option</param>
    public static void trackMenuItemSelected(String menuOption) {
        FlurryAgent.logEvent("menu_selected", makeMap("item_name", menuOption));
    }

    /// <summary>
    /// Tracks the viewing of the contact details with Flurry
    /// </summary>
    public static void trackContactDetailsViewed() {
        FlurryAgent.logEvent("contact_details_viewed");
    }

    /// <summary>
    /// Tracks the viewing of the about notes with Flurry
    /// </summary>
    public static void trackAboutNotesViewed() {
        FlurryAgent.logEvent("about_viewed");
    }

    /// <summary>
    /// Tracks the viewing of the legal notes with Flurry
    /// </summary>
    public static void trackLegalNotesViewed() {
        FlurryAgent.logEvent("legal_notes_viewed");
    }

    /// <summary>
    /// Tracks the viewing of catalogue entry comments with Flurry
    /// </summary>
    public static void trackCatalogueEntryCommentsViewed() {
        FlurryAgent.logEvent("catalogue_entry_comments_viewed");
    }

    /// <summary>
    /// Tracks the viewing of external learning activity comments with Flurry
    /// </summary>
    public static void trackExternalLearningCommentsViewed() {
        FlurryAgent.logEvent("external_learning_activity_comments_viewed");
    }

    /// <summary>
    /// Tracks the viewing of external learning activities with Flurry
    /// </summary>
    public static void trackExternalLearningActivitiesViewed() {
        FlurryAgent.logEvent("external_learning_activities_viewed");
    }

    /// <summary>
    /// Tracks the viewing of the catalogue with Flurry
    /// </summary>
    public static void trackCatalogueViewed() {
        FlurryAgent.logEvent("catalogue_viewed");
    }

    /// <summary>
    /// Tracks the viewing of "what's new" with Flurry
    /// </summary>
    public static void trackWhatsNewViewed() {
        FlurryAgent.logEvent("whats_new_viewed");
    }

    /// <summary>
    /// Tracks the viewing of My Learning with Flurry
    /// </summary>
    public static void trackMyLearningViewed() {
        FlurryAgent.logEvent("my_learning_viewed");
    }

    /// <summary>
    /// Tracks the viewing of more information for a catalogue entry with Flurry
    /// </summary>
    /// <param name="catalogueEntryName">The catalogue entry name</param>
    /// <param name="id">The unique catalogue identifier</param>
    public static void startMoreInformationView(String catalogueEntryName, UUID id) {
        // A null id throws NullPointerException here before anything is logged; the same holds
        // wherever a UUID parameter is converted with toString().
        FlurryAgent.logEvent("more_information_viewed", makeMap("name", catalogueEntryName, "id", id.toString()));
    }

    /// <summary>
    /// Tracks initiation of selecting a programme category
    /// </summary>
    /// <param name="categoryName">The name of the category</param>
    /// <param name="categoryIdentifier">The guid identifier for the program category</param>
    public static void selectCategory(String categoryName, UUID categoryIdentifier) {
        FlurryAgent.logEvent("category_selected", makeMap("name", categoryName, "id", categoryIdentifier.toString()));
    }

    /// <summary>
    /// Tracks viewing of a curriculum
    /// </summary>
    /// <param name="curriculumName">The name of the curriculum</param>
    /// <param name="curriculumIdentifier">The guid identifier for the curriculum</param>
    public static void viewCurriculum(String curriculumName, UUID curriculumIdentifier) {
        FlurryAgent.logEvent("curriculum_viewed", makeMap("name", curriculumName, "id", curriculumIdentifier.toString()));
    }

    /// <summary>
    /// Tracks enrolment on a session
    /// </summary>
    /// <param name="sessionName">The name of the session</param>
    /// <param name="entryIdentifier">The unique entry identifier</param>
    public static void trackSessionEnrolment(String sessionName, UUID entryIdentifier) {
        // Parameter order in the map does not matter, because a HashMap keeps no order.
        FlurryAgent.logEvent("session_enrolment", makeMap("id", entryIdentifier.toString(), "name", sessionName));
    }

    /// <summary>
    /// Tracks unenrolment from a session
    /// </summary>
    /// <param name="sessionName">The name of the session</param>
    /// <param name="entryIdentifier">The unique session entry</param>
    public static void trackSessionUnenrolment(String sessionName, UUID entryIdentifier) {
        FlurryAgent.logEvent("session_unenrolment", makeMap("id", entryIdentifier.toString(), "name", sessionName));
    }

    /// <summary>
    /// Tracks interest registration for catalogue entry
    /// </summary>
    /// <param name="entryName">The name of the catalogue entry.</param>
    /// <param name="entryIdentifier">The unique entry identifier.</param>
    public static void trackInterestRegistration(String entryName, UUID entryIdentifier) {
        FlurryAgent.logEvent("register_interest", makeMap("id", entryIdentifier.toString(), "name", entryName));
    }

    /// <summary>
    /// Tracks enrolment for catalogue entry
    /// </summary>
    /// <param name="entryName">The name of the catalogue entry.</param>
    /// <param name="entryIdentifier">The unique entry identifier.</param>
    public static void trackContentEnrolment(String entryName, UUID entryIdentifier) {
        FlurryAgent.logEvent("content_enrolment", makeMap("id", entryIdentifier.toString(), "name", entryName));
    }

    /// <summary>
    /// Tracks deletion of catalogue entry
    /// </summary>
    /// <param name="entryName">The name of the catalogue entry.</param>
    /// <param name="entryIdentifier">The unique entry identifier.</param>
    public static void deleteItem(String entryName, UUID entryIdentifier) {
        FlurryAgent.logEvent("content_deleted", makeMap("name", entryName, "id", entryIdentifier.toString()));
    }

    /**
     * Tracks a failure to sync entry completion; the error message is stored under the "name" key,
     * not "error".
     */
    public static void trackEntryCompletionSyncError(String errorMessage, UUID completionStatusId) {
        FlurryAgent.logEvent("entry_completion_sync_error", makeMap("name", errorMessage, "completionStatusId", completionStatusId.toString()));
    }

    /// <summary>
    /// Tracks a search
    /// </summary>
    /// <param name="searchTerm">The search term.</param>
    public static void trackSearch(String searchTerm) {
        FlurryAgent.logEvent("search", makeMap("term", searchTerm));
    }

    /**
     * Records the server response code for a notification registration as a decimal string, e.g.
     * 200 becomes "200".
     */
    public static void trackNotificationRegistration(int responseCode) {
        FlurryAgent.logEvent("notification_register", makeMap("response", Integer.toString(responseCode)));
    }

    public static void trackNotificationRegistrationError(String errorMessage) {
        FlurryAgent.logEvent("notification_register_error", makeMap("error", errorMessage));
    }

    /**
     * The notification payload is sent as one parameter value, whatever its length.
     */
    public static void trackNotificationReceived(String notificationData) {
        FlurryAgent.logEvent("notification_received", makeMap("notificationText", notificationData));
    }

    /**
     * Starts a timed event that stays open until endContentRefresh ends it under the same event
     * name.
     */
    public static void startContentRefresh(String refreshMode) {
        FlurryAgent.logEvent("content_refreshed", makeMap("mode", refreshMode), true);
    }

    public static void endContentRefresh() {
        // Ends the timed event by name only, so it must match the name used in startContentRefresh
        // exactly.
        FlurryAgent.endTimedEvent("content_refreshed");
    }

    public static void startExternalLearningRefresh() {
        // Timed event with no parameters, ended by endExternalLearningRefresh.
        FlurryAgent.logEvent("external_learning_refreshed", true);
    }

    public static void endExternalLearningRefresh() {
        FlurryAgent.endTimedEvent("external_learning_refreshed");
    }

    public static void startCatalogueItemDownload(String catalogueItemName, String catalogueItemId) {
        // The id arrives as a String here, unlike the UUID ids in the other methods.
        FlurryAgent.logEvent("content_downloaded", makeMap("name", catalogueItemName, "id", catalogueItemId), true);
    }

    public static void endCatalogueItemDownload() {
        // Only the event name links this call to startCatalogueItemDownload, so overlapping
        // downloads share one timed event.
        FlurryAgent.endTimedEvent("content_downloaded");
    }

    public static void startCatalogueItemView(String catalogueItemName, UUID catalogueItemId) {
        FlurryAgent.logEvent("content_viewed", makeMap("name", catalogueItemName, "id", catalogueItemId.toString()), true);
    }

    public static void endCatalogueItemView(String catalogueItemName, UUID catalogueItemId) {
        // Ending with parameters supplies the map again with the same name and id as the start
        // call.
        FlurryAgent.endTimedEvent("content_viewed", makeMap("name", catalogueItemName, "id", catalogueItemId.toString()));
    }

    public static void startWebView(String url) {
        // Starts a timed event carrying the full URL, ended by endWebView.
        FlurryAgent.logEvent("web_view", makeMap("url", url), true);
    }

    public static void endWebView() {
        FlurryAgent.endTimedEvent("web_view");
    }

    /**
     * The scanned result is logged as it was read.
     */
    public static void trackQRScan(String result) {
        FlurryAgent.logEvent("qr_scan", makeMap("result", result));
    }

    public static void trackGetCommentCount(int headerCode) {
        FlurryAgent.logEvent("get_comment_count", makeMap("response", Integer.toString(headerCode)));
    }

    public static void trackGetCommentCountError(String errorMessage) {
        FlurryAgent.logEvent("get_comment_count_error", makeMap("error", errorMessage));
    }

    public static void trackPostCommentForEntryId(UUID entryId, int headerCode) {
        FlurryAgent.logEvent("post_comment_for_entryId", makeMap("entryId", entryId.toString(), "response", Integer.toString(headerCode)));
    }

    public static void trackPostCommentForEntryIdError(UUID entryId, String errorMessage) {
        FlurryAgent.logEvent("post_comment_for_entryId_error", makeMap("entryId", entryId.toString(), "error", errorMessage));
    }

    public static void trackGetCommentsForEntryId(UUID entryId, int headerCode) {
        FlurryAgent.logEvent("get_comments_for_entryId", makeMap("entryId", entryId.toString(), "response", Integer.toString(headerCode)));
    }

    public static void trackGetCommentsForEntryIdError(UUID entryId, String errorMessage) {
        FlurryAgent.logEvent("get_comments_for_entryId_error", makeMap("entryId", entryId.toString(), "error", errorMessage));
    }

    public static void trackDeleteActivityForUser(String userName, UUID activityIdentifier) {
        FlurryAgent.logEvent("delete_activity_for_user", makeMap("userId", userName, "activityId", activityIdentifier.toString()));
    }

    public static void trackDeleteActivityForUserError(String userName, UUID activityIdentifier, String errorMessage) {
        FlurryAgent.logEvent("delete_activity_for_user_error", makeMap("userId", userName, "activityId", activityIdentifier.toString(), "error", errorMessage));
    }

    public static void trackSaveActivityForUser(String userName, UUID activityIdentifier) {
        FlurryAgent.logEvent("save_activity_for_user", makeMap("userId", userName, "activityId", activityIdentifier.toString()));
    }

    public static void trackSaveActivityForUserError(String userName, UUID activityIdentifier, String errorMessage) {
        FlurryAgent.logEvent("save_activity_for_user_error", makeMap("userId", userName, "activityId", activityIdentifier.toString(), "error", errorMessage));
    }

    public static void trackPostNewActivityForUser(String userName) {
        FlurryAgent.logEvent("post_activity_for_user", makeMap("userId", userName));
    }

    public static void trackPostNewActivityForUserError(String userName, String errorMessage) {
        FlurryAgent.logEvent("post_activity_for_user_error", makeMap("userId", userName, "error", errorMessage));
    }

    public static void trackGetExternalLearningActivityLookups() {
        FlurryAgent.logEvent("get_external_learning_activity_lookups");
    }

    public static void trackGetExternalLearningActivityLookupsError(String errorMessage) {
        FlurryAgent.logEvent("get_external_learning_activity_lookups_error", makeMap("error", errorMessage));
    }

    public static void trackGetExternalLearningActivitiesForUser(String userName) {
        FlurryAgent.logEvent("get_external_learning_activities_for_user", makeMap("userId", userName));
    }

    public static void trackGetExternalLearningActivitiesForUserError(String userName, String errorMessage) {
        FlurryAgent.logEvent("get_external_learning_activities_for_user_error", makeMap("userId", userName, "error", errorMessage));
    }

    public static void trackGetAttachmentsForActivity(UUID activityIdentifier) {
        FlurryAgent.logEvent("get_attachments_for_activity", makeMap("activityId", activityIdentifier.toString()));
    }

    public static void trackGetAttachmentsForActivityError(UUID activityIdentifier, String errorMessage) {
        FlurryAgent.logEvent("get_attachments_for_activity_error", makeMap("activityId", activityIdentifier.toString(), "error", errorMessage));
    }

    public static void trackDeleteAttachmentForActivity(String reference, UUID activityIdentifier) {
        FlurryAgent.logEvent("delete_attachment_for_activity", makeMap("attachmentId", reference, "activityId", activityIdentifier.toString()));
    }

    /**
     * The method name is misspelled, but the event it logs,
     * "delete_attachment_for_activity_error", is spelled correctly.
     */
    public static void trackDeletetAttachmentForActivityError(String reference, UUID activityIdentifier, String errorMessage) {
        FlurryAgent.logEvent("delete_attachment_for_activity_error", makeMap("attachmentId", reference, "activityId", activityIdentifier.toString(), "error", errorMessage));
    }

    public static void trackGetAttachmentWithReference(String reference, UUID activityIdentifier) {
        FlurryAgent.logEvent("get_attachment_with_reference", makeMap("reference", reference, "activityId", activityIdentifier.toString()));
    }

    public static void trackGetAttachmentWithReferenceError(String reference, UUID activityIdentifier, String errorMessage) {
        FlurryAgent.logEvent("get_attachment_with_reference_error", makeMap("reference", reference, "activityId", activityIdentifier.toString(), "error", errorMessage));
    }

    public static void trackPostNewAttachmentWithActivityId(UUID activityIdentifier, String mimeType) {
        FlurryAgent.logEvent("post_attachment_for_activity", makeMap("activityId", activityIdentifier.toString(), "mimeType", mimeType));
    }

    public static void trackPostNewAttachmentWithActivityIdError(UUID activityIdentifier, String mimeType, String errorMessage) {
        FlurryAgent.logEvent("post_attachment_for_activity_error", makeMap("activityId", activityIdentifier.toString(), "mimeType", mimeType, "error", errorMessage));
    }

    /**
     * Builds event parameters in a new mutable map each call; null keys or values are accepted by
     * HashMap.
     */
    private static HashMap<String,String> makeMap(String field1, String value1) {
        HashMap<String,String> map = new HashMap<>();
        map.put(field1, value1);
        return map;
    }

    /**
     * If both field names are equal, the second value replaces the first and the map holds one
     * entry.
     */
    private static HashMap<String,String> makeMap(String field1, String value1, String field2, String value2) {
        HashMap<String,String> map = new HashMap<>();
        map.put(field1, value1);
        map.put(field2, value2);
        return map;
    }

    /**
     * Three-entry variant; the later of any duplicate keys wins.
     */
    private static HashMap<String,String> makeMap(String field1, String value1, String field2, String value2, String field3, String value3) {
        HashMap<String,String> map = new HashMap<>();
        map.put(field1, value1);
        map.put(field2, value2);
        map.put(field3, value3);
        return map;
    }
}
