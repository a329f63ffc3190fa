/*
 * Static helpers keep app state in Android SharedPreferences, and each getter and setter pair uses
 * its own preferences file. Flags and plain strings are stored directly. Larger objects are turned
 * into strings by ObjectSerializer and rebuilt on read by casting the deserialized result. The
 * per-item caches (attachments, catalogue entries, comments) and the notification-registration
 * flag build both the file name and the key from a prefix plus an id, so each item gets a separate
 * file. Every setter writes with commit(), which blocks until the data is written. Errors are
 * printed and swallowed, so a failed save keeps the earlier value and a failed load returns null
 * or a new empty object.
 */
package uk.co.zenretia.mentor.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

import uk.co.zenretia.mentor.core.entities.UserPointsAndAwards;
import uk.co.zenretia.mentor.core.entities.catalogue.AppUserCatalogue;
import uk.co.zenretia.reachlib.Attachments.Attachments;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogue;
import uk.co.zenretia.reachlib.Comments.Comments;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningLookupFields;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;
import uk.co.zenretia.reachlib.GamificationItems.LeaderboardResponse;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;

public class MyPreferences {

    /**
     * In each of the following pairs the first name is the preferences file and the second is the
     * key inside it. These names live on the device, so renaming one leaves values saved under the
     * old name unread.
     */
    private static String KEY_ID = "keyid";
    private static String KEY_USER_ID = "keyuserid";
    /**
     * getUserName returns this when no name has been saved. The notification-registration key is
     * built from that result.
     */
    public static String DEFAULT_USERNAME = "";
    public static String DEFAULT_PASSWORD = "";
    private static String SHOULD_RUN = "SHOULD_RUN";
    private static String SHOULD_RUN_KEY = "SHOULD_RUNTkey";
    private static String KEY_LOGOUT = "keyLOGOUT";
    private static String LOGOUT_KEY = "LOGOUTkey";
    private static String KEY_User_Name = "keyusername";
    private static String User_Name = "keyusernameid";
    private static String KEY_WEB_HOST = "keywebhostname";
    private static String WEB_HOST = "webhost";
    private static String KEY_CATALOGUE = "keycatalgoue";
    private static String CATALOGUE = "catalgoue";
    private static String CATALOGUE_LEARNING = "catalgoue_learning";
    /**
     * Each constant below serves both as the preferences file name and as the key inside it. The
     * attachment, catalogue-entry and comment keys are only prefixes, joined by "_" to an item
     * UUID.
     */
    private static final String EXTERNAL_LEARNING_KEY = "ExternalLearning";

    private static final String ATTACHMENTS_KEY = "Attachments";
    private static final String V4_CATALOGUE_ENTRIES_KEY = "V4CatalogueEntry";
    private static final String COMMENTS_KEY = "Comments";
    private static final String EXTERNAL_LEARNING_LOOKUP_FIELDS_KEY = "ExternalLearningLookupFields";
    private static final String APP_CATALOGUE_KEY = "AppCatalogue";
    private static final String USER_POINTS_AND_AWARDS_KEY = "UserPointsAndAwards";
    private static final String LEADERBOARD_KEY = "Leaderboard";
    private static final String IS_USER_PERMISSIONS_GRANTED_KEY = "IsUserPermissionsGranted";
    /**
     * Prefix only; the full key also carries the user name and the app version name.
     */
    private static final String IS_USER_REGISTERED_FOR_NOTIFICATIONS = "IsUserRegisteredForNotifications";
    private final static String LRS_CONFIG_KEY = "LRSConfig";



    /**
     * The flag stays saved until it is overwritten; getLogin returns false if it was never set.
     */
    public static void setLogIn(Context c, boolean loggedIn) {

        SharedPreferences.Editor editor = c.getSharedPreferences(KEY_ID,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_USER_ID, loggedIn);
        editor.commit();
    }

    public static boolean getLogin(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences(KEY_ID, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_USER_ID, false);
    }


    public static String getSecret() {
        return "YOUR_SECRET_HERE";
    }

    /**
     * Stored in its own file, separate from the login flag; getShouldRun returns false if nothing
     * was saved.
     */
    public static void setShouldRun(Context c, boolean shouldRun) {

        SharedPreferences.Editor editor = c.getSharedPreferences(SHOULD_RUN,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHOULD_RUN_KEY, shouldRun);
        editor.commit();
    }

    public static boolean getShouldRun(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences(SHOULD_RUN, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHOULD_RUN_KEY, false);
    }

    /**
     * getFirstLogOut returns false until this has stored a value.
     */
    public static void setFirstLogOut(Context c, boolean firstLogOut) {

        SharedPreferences.Editor editor = c.getSharedPreferences(KEY_LOGOUT,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(LOGOUT_KEY, firstLogOut);
        editor.commit();
    }

    public static boolean getFirstLogOut(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences(KEY_LOGOUT, Context.MODE_PRIVATE);
        return prefs.getBoolean(LOGOUT_KEY, false);
    }

    public static void setUserName(Context c, String username) {

        SharedPreferences.Editor editor = c.getSharedPreferences(KEY_User_Name,
                Context.MODE_PRIVATE).edit();
        editor.putString(User_Name, username);
        editor.commit();
    }

    /**
     * Returns DEFAULT_USERNAME rather than null when no name has been saved.
     */
    public static String getUserName(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences(KEY_User_Name, Context.MODE_PRIVATE);
        return prefs.getString(User_Name, DEFAULT_USERNAME);
    }

    public static void setHostName(Context c, String hostname) {

        SharedPreferences.Editor editor = c.getSharedPreferences(KEY_WEB_HOST,
                Context.MODE_PRIVATE).edit();
        editor.putString(WEB_HOST, hostname);
        editor.commit();
    }

    /**
     * Unlike getUserName, this returns null when no host has been saved, so callers must handle
     * null.
     */
    public static String getHostName(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences(KEY_WEB_HOST, Context.MODE_PRIVATE);
        return prefs.getString(WEB_HOST, null);
    }

    /**
     * serialize runs before commit, so if it throws, the editor is dropped uncommitted and the
     * earlier catalogue stays stored.
     */
    public static void setCatalogue(Context c, UserCatalogue catalogue) {

        try {
            SharedPreferences.Editor editor = c.getSharedPreferences(KEY_CATALOGUE,
                    Context.MODE_PRIVATE).edit();
            editor.putString(CATALOGUE, ObjectSerializer.serialize(catalogue));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored, when deserialization fails, or when the stored object
     * is not this type; the cast's ClassCastException is caught like any other.
     */
    public static UserExternalLearningActivities getExternalLearningActivities(Context c) {

        SharedPreferences sharedPreferences = c.getSharedPreferences(EXTERNAL_LEARNING_KEY,
                Context.MODE_PRIVATE);
        try {
            // A missing entry reads as the empty default, which skips deserialization.
            String externalLearningString = sharedPreferences.getString(EXTERNAL_LEARNING_KEY, "");
            if (!externalLearningString.isEmpty()) {
                return (UserExternalLearningActivities)ObjectSerializer
                        .deserialize(externalLearningString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The object is serialized before the editor opens, so a serialization failure leaves the
     * stored value untouched.
     */
    public static void setExternalLearningActivities(Context c, UserExternalLearningActivities externalLearningActivities) {

        try {
           String ela = ObjectSerializer.serialize(externalLearningActivities);
            SharedPreferences.Editor editor = c.getSharedPreferences(EXTERNAL_LEARNING_KEY,
                    Context.MODE_PRIVATE).edit();
            editor.putString(EXTERNAL_LEARNING_KEY,  ela);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-activity cache: for UUID 123e4567-e89b-12d3-a456-426614174000, both the file and the key
     * are "Attachments_123e4567-e89b-12d3-a456-426614174000". A miss or failure returns a new
     * empty Attachments, never null.
     */
    public static Attachments getAttachmentsForActivityId(Context c, UUID uuid) {

        // This runs outside the try, so a null uuid throws NullPointerException to the caller. In
        // the setter the same call sits inside the try, where the exception is only printed.
        String attachmentsForActivityString = String.format("%s_%s",ATTACHMENTS_KEY,
                uuid.toString());
        SharedPreferences sharedPreferences =
                c.getSharedPreferences(attachmentsForActivityString,Context.MODE_PRIVATE);
        try {
            String attachmentsString = sharedPreferences.getString(attachmentsForActivityString,
                    "");
            if (!attachmentsString.isEmpty()) {
                return (Attachments)ObjectSerializer.deserialize(attachmentsString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Attachments();
    }

    /**
     * The name must be built exactly as in getAttachmentsForActivityId, or a read will not find
     * what this wrote.
     */
    public static void setAttachmentsForActivityId(Context c, UUID uuid, Attachments attachments) {

        try {
            String attachmentsAsString = ObjectSerializer.serialize(attachments);
            String attachmentsForActivityString = String.format("%s_%s",ATTACHMENTS_KEY,
                    uuid.toString());

            SharedPreferences.Editor editor =
                    c.getSharedPreferences(attachmentsForActivityString, Context.MODE_PRIVATE).edit();
            editor.putString(attachmentsForActivityString, attachmentsAsString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * %s formats the UUID as toString() does, so the name matches setV4CatalogueEntryForId. A null
     * uuid does not throw; it yields "V4CatalogueEntry_null". Returns null on a miss or a failure.
     */
    public static V4CatalogueEntry getV4CatalogueEntryFromCache(Context c, UUID uuid) {

        String entryIdString = String.format("%s_%s", V4_CATALOGUE_ENTRIES_KEY, uuid);

        SharedPreferences sharedPreferences = c.getSharedPreferences(entryIdString, Context.MODE_PRIVATE);
        try {
            String v4CatalogueEntryString = sharedPreferences.getString(entryIdString, "");
            if (!v4CatalogueEntryString.isEmpty()) {
                return (V4CatalogueEntry)ObjectSerializer.deserialize(v4CatalogueEntryString);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each entry gets its own preferences file, so storing many entries creates many small files.
     */
    public static void setV4CatalogueEntryForId(Context c, UUID uuid, V4CatalogueEntry catalogueEntry) {

        try {
            String entryAsString = ObjectSerializer.serialize(catalogueEntry);
            String entryIdString = String.format("%s_%s", V4_CATALOGUE_ENTRIES_KEY, uuid);

            SharedPreferences.Editor editor =
                    c.getSharedPreferences(entryIdString, Context.MODE_PRIVATE).edit();
            editor.putString(entryIdString, entryAsString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a miss or a failure, unlike attachments, which fall back to an empty object.
     */
    public static Comments getCommentsForId(Context c, UUID uuid) {

        String commentsForEntryIdString = String.format("%s_%s", COMMENTS_KEY, uuid);

        SharedPreferences sharedPreferences =
                c.getSharedPreferences(commentsForEntryIdString, Context.MODE_PRIVATE);
        try {
            String commentsString = sharedPreferences.getString(commentsForEntryIdString, "");
            if (!commentsString.isEmpty()) {
                return (Comments)ObjectSerializer.deserialize(commentsString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same "Comments_<uuid>" name as getCommentsForId; a serialization failure writes
     * nothing.
     */
    public static void setCommentsForId(Context c, UUID uuid, Comments comments) {

        try {
            String commentsAsString = ObjectSerializer.serialize(comments);
            String commentsForEntryIdString = String.format("%s_%s", COMMENTS_KEY, uuid);

            SharedPreferences.Editor editor =
                    c.getSharedPreferences(commentsForEntryIdString, Context.MODE_PRIVATE).edit();
            editor.putString(commentsForEntryIdString, commentsAsString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to a new empty ExternalLearningLookupFields instead of null.
     */
    public static ExternalLearningLookupFields getExternalLearningLookupFields(Context c) {

        SharedPreferences sharedPreferences = c.getSharedPreferences
                (EXTERNAL_LEARNING_LOOKUP_FIELDS_KEY, Context.MODE_PRIVATE);
        try {
            String externalLearningLookupFieldsString =
                    sharedPreferences.getString(EXTERNAL_LEARNING_LOOKUP_FIELDS_KEY, "");
            if (!externalLearningLookupFieldsString.isEmpty()) {
                return (ExternalLearningLookupFields)
                        ObjectSerializer.deserialize(externalLearningLookupFieldsString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ExternalLearningLookupFields();
    }

    public static void setExternalLearningLookupFields(Context c, ExternalLearningLookupFields
            externalLearningLookupFields) {

        try {
            String lookupFieldsAsString = ObjectSerializer.serialize(externalLearningLookupFields);

            SharedPreferences.Editor editor = c.getSharedPreferences(EXTERNAL_LEARNING_LOOKUP_FIELDS_KEY,
                    Context.MODE_PRIVATE).edit();
            editor.putString(EXTERNAL_LEARNING_LOOKUP_FIELDS_KEY,  lookupFieldsAsString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to a new empty AppUserCatalogue, so callers never get null here.
     */
    public static AppUserCatalogue getAppCatalogue(Context c) {

        SharedPreferences sharedPreferences = c.getSharedPreferences
                (APP_CATALOGUE_KEY, Context.MODE_PRIVATE);
        try {
            String appCatalogueString =
                    sharedPreferences.getString(APP_CATALOGUE_KEY, "");
            if (!appCatalogueString.isEmpty()) {
                return (AppUserCatalogue)
                        ObjectSerializer.deserialize(appCatalogueString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new AppUserCatalogue();
    }

    public static void setAppCatalogue(Context c, AppUserCatalogue appCatalogue) {

        try {
            SharedPreferences.Editor editor = c.getSharedPreferences(APP_CATALOGUE_KEY,
                    Context.MODE_PRIVATE).edit();
            editor.putString(APP_CATALOGUE_KEY, ObjectSerializer.serialize(appCatalogue));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A serialization failure commits nothing and keeps the previous points.
     */
    public static void setUserPointsAndAwards(Context c, UserPointsAndAwards userPointsAndAwards) {

        try {
            SharedPreferences.Editor editor = c.getSharedPreferences(USER_POINTS_AND_AWARDS_KEY,
                    Context.MODE_PRIVATE).edit();
            editor.putString(USER_POINTS_AND_AWARDS_KEY, ObjectSerializer.serialize(userPointsAndAwards));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is cached or the data cannot be read back.
     */
    public static UserPointsAndAwards getUserPointsAndAwards(Context c) {

        SharedPreferences sharedPreferences = c.getSharedPreferences(USER_POINTS_AND_AWARDS_KEY, Context.MODE_PRIVATE);
        try {
            String pointsAndAwardsString = sharedPreferences.getString(USER_POINTS_AND_AWARDS_KEY, "");
            if (!pointsAndAwardsString.isEmpty()) {
                return (UserPointsAndAwards) ObjectSerializer.deserialize(pointsAndAwardsString);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the whole cached leaderboard in one commit.
     */
    public static void setLeaderboard(Context c, LeaderboardResponse leaderboard) {

        try {
            SharedPreferences.Editor editor = c.getSharedPreferences(LEADERBOARD_KEY,
                    Context.MODE_PRIVATE).edit();
            editor.putString(LEADERBOARD_KEY, ObjectSerializer.serialize(leaderboard));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a miss or a failure.
     */
    public static LeaderboardResponse getLeaderboard(Context c) {

        SharedPreferences sharedPreferences = c.getSharedPreferences(LEADERBOARD_KEY, Context.MODE_PRIVATE);
        try {
            String leaderboardString = sharedPreferences.getString(LEADERBOARD_KEY, "");
            if (!leaderboardString.isEmpty()) {
                return (LeaderboardResponse) ObjectSerializer.deserialize(leaderboardString);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a boxed Boolean that is false by default. getBoolean throws ClassCastException if
     * the key holds another type; that is caught and false is returned.
     */
    public static Boolean IsUserPermissionsGranted(Context c) {

        Boolean IsUserPermissionsGranted = false;

        SharedPreferences sharedPreferences = c.getSharedPreferences(IS_USER_PERMISSIONS_GRANTED_KEY, Context.MODE_PRIVATE);
        try {
            IsUserPermissionsGranted = sharedPreferences.getBoolean(IS_USER_PERMISSIONS_GRANTED_KEY, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return IsUserPermissionsGranted;
    }

    /**
     * A null argument fails when it is unboxed for putBoolean. The exception is caught and nothing
     * is written.
     */
    public static void setIsUserPermissionsGranted(Context c, Boolean IsUserPermissionsGranted) {

        try {
            SharedPreferences.Editor editor = c.getSharedPreferences(IS_USER_PERMISSIONS_GRANTED_KEY, Context.MODE_PRIVATE).edit();
            editor.putBoolean(IS_USER_PERMISSIONS_GRANTED_KEY, IsUserPermissionsGranted);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key joins the prefix, the saved user name and the app version name. For user "user1" on
     * version "2.3" it is "IsUserRegisteredForNotifications_user1_2.3", so the flag reads false
     * again for a new user or after an update.
     */
    public static Boolean isUserRegisteredForNotifications(Context c) {

        Boolean isRegistered = false;

        String versionNumber = "";
        try {
            // Flags 0 asks only for basic package info, which includes versionName.
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            versionNumber = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The setter must build this key in exactly the same format; if the two differ, a saved
        // registration is never found.
        String isRegisteredKey = String.format("%s_%s_%s", IS_USER_REGISTERED_FOR_NOTIFICATIONS,
                MyPreferences.getUserName(c), versionNumber);

        SharedPreferences sharedPreferences = c.getSharedPreferences(isRegisteredKey, Context.MODE_PRIVATE);
        try {
            isRegistered = sharedPreferences.getBoolean(isRegisteredKey, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isRegistered;
    }

    public static void setIsUserRegisteredForNotifications(Context c, Boolean IsUserRegisteredForNotifications) {

        try {
            String versionNumber = "";

            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                versionNumber = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Reads the user name at write time, so the flag belongs to whichever user is saved
            // when this is called.
            String isRegisteredKey = String.format("%s_%s_%s", IS_USER_REGISTERED_FOR_NOTIFICATIONS,
                    MyPreferences.getUserName(c), versionNumber);

            SharedPreferences.Editor editor = c.getSharedPreferences(isRegisteredKey, Context.MODE_PRIVATE).edit();
            editor.putBoolean(isRegisteredKey, IsUserRegisteredForNotifications);
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The only method here that checks for a null context; with null it returns null and does not
     * touch storage.
     */
    public static LrsConfigResponse getLrsConfig(Context c) {

        if (c != null) {
            SharedPreferences sharedPreferences = c.getSharedPreferences
                    (LRS_CONFIG_KEY, Context.MODE_PRIVATE);
            try {
                String lrsConfigString =
                        sharedPreferences.getString(LRS_CONFIG_KEY, "");
                if (!lrsConfigString.isEmpty()) {
                    return (LrsConfigResponse)
                            ObjectSerializer.deserialize(lrsConfigString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * A serialization failure leaves the previous config stored.
     */
    public static void setLrsConfig(Context c, LrsConfigResponse lrsConfig) {

        try {
            SharedPreferences.Editor editor = c.getSharedPreferences(LRS_CONFIG_KEY,
                    Context.MODE_PRIVATE).edit();
            editor.putString(LRS_CONFIG_KEY, ObjectSerializer.serialize(lrsConfig));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a constant, not a saved preference.
     */
    public static String getThumbnailStore() {
        return "https://media-store.example/";
    }
}
