package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.interfaces.ICreateActivityListener;
import uk.co.zenretia.mentor.core.interfaces.IDeleteActivityWithIdListener;
import uk.co.zenretia.mentor.core.interfaces.IGetExternalLearningActivitiesListener;
import uk.co.zenretia.mentor.core.interfaces.IGetExternalLearningLookupsListener;
import uk.co.zenretia.mentor.core.interfaces.ISaveActivityWithIdListener;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.ExternalLearning.ActivityType;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivity;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityRequest;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityResponse;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningLookupFields;
import uk.co.zenretia.reachlib.ExternalLearning.LookupField;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;
import uk.co.zenretia.reachlib.ReachService;

/**
 * Singleton holding Android-side access to the external learning endpoints and their local
 * preference cache. Each operation runs on an AsyncTask, and the most recent task of each kind is
 * kept in a public field, replacing any earlier one.
 */
public class ExternalLearningService
{
    public Context context;
    public createActivityForUserAsync createActivityForUserAsync;
    public getActivitiesForUserAsync getActivitiesForUserAsync;
    public getExternalLearningLookupFieldsAsync getExternalLearningLookupFieldsAsync;
    public deleteActivityWithIdAsync deleteActivityWithIdAsync;
    public saveActivityForUserAsync saveActivityForUserAsync;
    protected AppConfiguration config;

    private static ExternalLearningService singleton;

    /**
     * Private so instances come only from getInstance. The configuration is read once from the
     * assets of the first context passed in.
     */
    private ExternalLearningService(Context ctx)
    {
        context = ctx;
        this.config = AppConfiguration.get(context.getAssets());
    }

    /**
     * Gets the singleton.
     *
     * @param context The context to use
     * @return The instance.
     */
    public static ExternalLearningService getInstance(Context context)
    {

        // Make sure we have a semi-valid context
        if (context == null)
        {
            throw new IllegalArgumentException("context must not be null");
        }

        // Double-checked locking. The first caller's context is kept for the life of the process,
        // and later contexts are ignored.
        if (singleton == null)
        {
            synchronized (ExternalLearningService.class)
            {
                if (singleton == null)
                {
                    // If we're running for the first time we set up the singleton.
                    singleton = new ExternalLearningService(context);
                }
            }
        }

        return singleton;
    }

    public LookupField getLookupFieldForActivityType(ActivityType activityType) {
        // Matches on the string form of the type's id against the cached ids. Returns null when
        // nothing matches or nothing is cached.
        ExternalLearningLookupFields externalLearningLookupFields = this.loadExternalLearningLookupFieldsFromCache();
        if (externalLearningLookupFields.activityTypes == null) {
            return null;
        }

        for (LookupField activityTypeLookupField : externalLearningLookupFields.activityTypes) {
            if (activityTypeLookupField.id.equals(activityType.id.toString())) {
                return activityTypeLookupField;
            }
        }
        return null;
    }

    /**
     * Looks up a completion state by id in the cached lookup fields. Returns null when the id is
     * not present or nothing is cached.
     */
    public LookupField getLookupFieldForCompletionStatus(String completionStatusId) {
        ExternalLearningLookupFields externalLearningLookupFields = this.loadExternalLearningLookupFieldsFromCache();
        if (externalLearningLookupFields.completionStates == null) {
            return null;
        }

        for (LookupField completionStatusLookupField : externalLearningLookupFields.completionStates) {
            if (completionStatusLookupField.id.equals(completionStatusId)) {
                return completionStatusLookupField;
            }
        }
        return null;
    }

    /**
     * Searches only the cached activities, not the server, so an activity created since the last
     * refresh is not found until the cache is updated.
     */
    public ExternalLearningActivity getActivityForId(UUID activityId) {
        UserExternalLearningActivities userExternalLearningActivities = this.loadExternalLearningActivitiesFromCache();
        for (ExternalLearningActivity activity : userExternalLearningActivities.items) {
            if (activity.id.equals(activityId)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Update the External Learning data for this user
     */
    public void updateAsync()
    {
        // Refreshes both caches without any listener. Nothing is started while offline, and the
        // two requests run independently of each other.
        if (CommonUtils.isInternetAvailable(context))
        {
            getExternalLearningLookupFieldsAsync = new getExternalLearningLookupFieldsAsync();
            getExternalLearningLookupFieldsAsync.execute();

            getActivitiesForUserAsync = new getActivitiesForUserAsync();
            getActivitiesForUserAsync.execute();
        }
    }

    /**
     * Get the external learning lookup fields. This will return cached fields first if there are any.
     * This allows the app to not rely on an Internet connection to be able to use the cached
     * data. Will then request any updates from the server if an Internet connection is able
     * to be established.
     *
     * @param listener The IGetExternalLearningLookupsListener for the cached lookup fields.
     */
    public void getExternalLearningLookupFields(IGetExternalLearningLookupsListener listener) {
        // The listener gets the cached fields, when there are any, synchronously before any
        // network call; the task started below calls it again with the fetched fields.
        ExternalLearningLookupFields cachedLookupFields = this.loadExternalLearningLookupFieldsFromCache();
        if (cachedLookupFields.activityTypes != null) {
            listener.getExternalLearningLookupFieldsFinished(cachedLookupFields);
        }

        if (CommonUtils.isInternetAvailable(context))
        {
            getExternalLearningLookupFieldsAsync = new getExternalLearningLookupFieldsAsync(listener);
            getExternalLearningLookupFieldsAsync.execute();
        }
    }

    /**
     * Get the external learning activities for the user first from their cache if there are any.
     * This allows the app to not rely on an Internet connection to be able to use the cached
     * data. Will then look for any updates from the server if an Internet connection is able
     * to be established.
     * @param listener The IGetExternalLearningActivitiesListener for any updates.
     * @param ignoreCache Whether to ignore any data that may be in the local cache or not.
     */
    public void getActivitiesForUser(IGetExternalLearningActivitiesListener listener, Boolean ignoreCache) {

        // When the cache is used, the listener can be called twice: once now with cached data, and
        // again from the task if the server request succeeds.
        if (!ignoreCache) {
            listener.getActivitiesForUserFinished(this.loadExternalLearningActivitiesFromCache());
        }

        if (CommonUtils.isInternetAvailable(context))
        {
            getActivitiesForUserAsync = new getActivitiesForUserAsync(listener);
            getActivitiesForUserAsync.execute();
        }
    }

    /**
     * Save this user's activity with the specified activity id, if an Internet connection
     * is available.
     *
     * @param listener The ISaveActivityWithIdListener for the saved activity returned by
     *                 the server.
     */
    public void saveActivityWithId(ISaveActivityWithIdListener listener, UUID activityId, ExternalLearningActivityRequest activityRequest) {
        // Offline, this does nothing and the listener is never called, so callers get no failure
        // signal. The same holds for create and delete below.
        if (CommonUtils.isInternetAvailable(context))
        {
            saveActivityForUserAsync = new saveActivityForUserAsync(listener, activityId, activityRequest);
            saveActivityForUserAsync.execute();
        }
    }

    /**
     * Create a new activity for this user.
     *
     * @param listener The ICreateActivityListener for the created activity returned by
     *                 the server.
     */
    public void createActivity(ICreateActivityListener listener, ExternalLearningActivityRequest activityRequest) {
        if (CommonUtils.isInternetAvailable(context))
        {
            createActivityForUserAsync = new createActivityForUserAsync(listener, activityRequest);
            createActivityForUserAsync.execute();
        }
    }

    /**
     * Delete this user's activity for the specified activity id.
     *
     * @param listener The IDeleteActivityWithIdListener notified when the deletion
     *                 has finished.
     */
    public void deleteActivityWithId(IDeleteActivityWithIdListener listener, UUID activityId) {
        if (CommonUtils.isInternetAvailable(context))
        {
            deleteActivityWithIdAsync = new deleteActivityWithIdAsync(listener, activityId);
            deleteActivityWithIdAsync.execute();
        }
    }

    /**
     * Both caches are stored through MyPreferences, so they outlive the process and are shared by
     * every user of this context.
     */
    public void cacheExternalLearningLookupFields(ExternalLearningLookupFields externalLearningLookupFields) {
        MyPreferences.setExternalLearningLookupFields(context, externalLearningLookupFields);
    }

    public ExternalLearningLookupFields loadExternalLearningLookupFieldsFromCache() {
        return MyPreferences.getExternalLearningLookupFields(context);
    }

    public void cacheExternalLearningActivities(UserExternalLearningActivities externalLearningActivites) {
        MyPreferences.setExternalLearningActivities(context, externalLearningActivites);
    }

    public UserExternalLearningActivities loadExternalLearningActivitiesFromCache() {
        return MyPreferences.getExternalLearningActivities(context);
    }

    /**
     * Async task to pull the External Learning lookup fields from the server.
     */
    class getExternalLearningLookupFieldsAsync extends AsyncTask<Void, Void, Boolean>
    {

        private IGetExternalLearningLookupsListener listener;
        private ExternalLearningLookupFields externalLearningLookupFields;

        public getExternalLearningLookupFieldsAsync() {
        }

        public getExternalLearningLookupFieldsAsync(IGetExternalLearningLookupsListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            FlurryHelper.trackGetExternalLearningActivityLookups();

            Boolean success = false;
            ReachService reachService = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            try
            {
                this.externalLearningLookupFields = reachService.GetExternalLearningLookupFields();
                if (this.externalLearningLookupFields != null)
                {
                    success = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("CATS", "Error get user external learning lookup fields");
                FlurryHelper.trackGetExternalLearningActivityLookupsError(e.getMessage());
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The cache is replaced only on a non-null server response, so a failed refresh keeps
            // the previous data.
            if (result) {
                cacheExternalLearningLookupFields(this.externalLearningLookupFields);

                if (listener != null) {
                    listener.getExternalLearningLookupFieldsFinished(this.externalLearningLookupFields);
                }
            }

        }
    }

    /**
     * Async task to get the External Learning activities for the user
     */
    class getActivitiesForUserAsync extends AsyncTask<Void, Void, Boolean>
    {

        private IGetExternalLearningActivitiesListener listener;
        private UserExternalLearningActivities externalLearningActivites;

        public getActivitiesForUserAsync()
        {
        }

        public getActivitiesForUserAsync(IGetExternalLearningActivitiesListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = false;
            String username = MyPreferences.getUserName(context);

            // Without a stored username no request is made and the task reports failure. In that
            // case the listener is not called.
            if (username != null && username.length() > 0)
            {

                FlurryHelper.trackGetExternalLearningActivitiesForUser(username);
                ReachService reachService = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
                try
                {
                    this.externalLearningActivites = reachService.GetExternalLearningForUser(username);
                    if (this.externalLearningActivites != null)
                    {
                        success = true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("CATS", "Error get user external learning activities");
                    FlurryHelper.trackGetExternalLearningActivitiesForUserError(username, e.getMessage());
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Failures are only logged and tracked, and the listener hears nothing. The
            // refresh-end event is tracked only when a listener was supplied.
            if (result) {
                cacheExternalLearningActivities(this.externalLearningActivites);

                if (listener != null) {
                    FlurryHelper.endExternalLearningRefresh();
                    listener.getActivitiesForUserFinished(this.externalLearningActivites);
                }
            }
        }
    }

    /**
     * Async task to save an External Learning activity for the user
     */
    class saveActivityForUserAsync extends AsyncTask<Void, Void, Boolean>
    {

        private ISaveActivityWithIdListener listener;
        private UUID activityId;
        private ExternalLearningActivityRequest activityRequest;
        private ExternalLearningActivityResponse externalLearningActivityResponse;

        public saveActivityForUserAsync(ISaveActivityWithIdListener listener, UUID activityId, ExternalLearningActivityRequest activityRequest)
        {
            this.listener = listener;
            this.activityId = activityId;
            this.activityRequest = activityRequest;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = false;
            String username = MyPreferences.getUserName(context);

            // Unlike the fetch task, the username is not checked here, so it is passed to the
            // server even if empty or null.
            FlurryHelper.trackSaveActivityForUser(username, this.activityId);
            ReachService reachService = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            try
            {
                this.externalLearningActivityResponse = reachService.saveExternalLearningActivityWithId(username, this.activityId, this.activityRequest);
                if (this.externalLearningActivityResponse != null)
                {
                    success = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("CATS", "Error get saving external learning activity");
                FlurryHelper.trackSaveActivityForUserError(username, this.activityId, e.getMessage());
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success only the listener receives the response. The activity cache is left as it
            // was until the next fetch.
            if (result) {
                if (listener != null) {
                    listener.saveActivityFinished(this.externalLearningActivityResponse);
                }
            }
        }
    }

    /**
     * Async task to create a new External Learning activity for the user
     */
    class createActivityForUserAsync extends AsyncTask<Void, Void, Boolean>
    {

        private ICreateActivityListener listener;
        private ExternalLearningActivityRequest activityRequest;
        private ExternalLearningActivityResponse externalLearningActivityResponse;

        public createActivityForUserAsync(ICreateActivityListener listener, ExternalLearningActivityRequest activityRequest)
        {
            this.listener = listener;
            this.activityRequest = activityRequest;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = false;
            String username = MyPreferences.getUserName(context);

            FlurryHelper.trackPostNewActivityForUser(username);
            ReachService reachService = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            try
            {
                this.externalLearningActivityResponse = reachService.postNewExternalLearningActivity(username, this.activityRequest);
                if (this.externalLearningActivityResponse != null)
                {
                    success = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("CATS", "Error get saving external learning activity");
                FlurryHelper.trackPostNewActivityForUserError(username, e.getMessage());
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success the listener receives the server's response. The activity cache is not
            // updated here.
            if (result) {
                if (listener != null) {
                    listener.createActivityFinished(this.externalLearningActivityResponse);
                }
            }
        }
    }

    /**
     * Async task to delete the external learning activity
     */
    class deleteActivityWithIdAsync extends AsyncTask<Void, Void, Boolean>
    {

        private IDeleteActivityWithIdListener listener;
        private UUID activityId;

        public deleteActivityWithIdAsync(IDeleteActivityWithIdListener listener, UUID activityId)
        {
            this.listener = listener;
            this.activityId = activityId;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = false;
            String username = MyPreferences.getUserName(context);

            FlurryHelper.trackDeleteActivityForUser(username, this.activityId);
            ReachService reachService = new ReachService(MyPreferences.getHostName(context), MyPreferences.getSecret());
            try
            {
                reachService.deleteExternalLearningActivityWithId(username, this.activityId);
                // Success means the call did not throw, because the delete returns nothing to
                // check. The cached activities still contain the removed item.
                success = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("CATS", "Error deleting external learning activity");
                FlurryHelper.trackDeleteActivityForUserError(username, this.activityId, e.getMessage());
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                if (listener != null) {
                    listener.deleteActivityFinished();
                }
            }
        }
    }
}
