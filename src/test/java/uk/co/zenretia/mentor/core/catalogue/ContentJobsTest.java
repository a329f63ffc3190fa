/*
 * Exercises how installed catalogue items are opened and how the progress they report reaches the
 * server: web links, files, SCORM and Tin Can courses, and audio. Most tests sign the learner in,
 * download an item from its details screen and open it. They then drive the course screen's local
 * HTTP server at LOCAL through http(), sending xAPI statements and state documents the way the
 * course's own script would. sync() pushes cached statements to the LRS, and onServer() fetches
 * the catalogue again to check the completion the server recorded. launchCourse stores the course
 * controller in the course field so closeCourse can tear it down after each test, so a test must
 * open a course before calling course.pause().
 */
package uk.co.zenretia.mentor.core.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CourseActivity;
import uk.co.zenretia.mentor.core.activities.CourseActivitySetup;
import uk.co.zenretia.mentor.core.activities.DetailsActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.services.BackgroundAudioService;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.ReachService;

public class ContentJobsTest extends CatalogueTestBase
{
    /**
     * Base address of the course screen's local server: course pages, the endpoint handed to the
     * course and the tincan routes are all built from it.
     */
    private static final String LOCAL = "http://127.0.0.1:8090";
    /**
     * Set by launchCourse. A test that destroys the screen itself sets it back to null so
     * closeCourse does not destroy it a second time.
     */
    private ActivityController<CourseActivity> course;

    /** The course screen is closed after each test, which stops its local server. */
    @After
    public void closeCourse()
    {
        // Stays null in tests that never open a course screen.
        if (course != null)
        {
            course.pause().stop().destroy();
        }
    }

    @Test
    public void openALink() throws Exception
    {
        signInHome();
        DetailsActivity details = details(PORTAL);
        details.findViewById(R.id.launch_button).performClick();
        // The confirmation dialog must be accepted before the details screen starts the browser
        // intent read on the next line.
        confirm(); // enrol
        Intent browser = nextStarted(details);
        assertEquals("Learning Portal", browser.getStringExtra("title"));
        assertEquals("https://localhost/pages/welcome.html", browser.getStringExtra("url"));
        // The item's completion is updated asynchronously after the browser starts, so the test
        // polls rather than asserting at once.
        waitFor(() -> item(PORTAL).item().completion == CompletionStatus.COMPLETED);
        sync();
        // Only after sync() does the server's copy show completion, which proves the local status
        // was actually sent.
        assertEquals(CompletionStatus.COMPLETED, onServer(PORTAL).completion);

        // offline, a link opens nothing, and one not yet viewed stays so
        item(PORTAL).item().completion = CompletionStatus.NOT_ATTEMPTED;
        // Completion is reset first so that, if the tap offline marked the link viewed, the
        // NOT_ATTEMPTED check below would catch it.
        setOnline(false);
        details.findViewById(R.id.launch_button).performClick();
        // The tap runs the same launch task as online; waiting for it to end keeps the null
        // started-activity check from racing that task.
        waitFor(() -> !item(PORTAL).isDecrypting());
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(CompletionStatus.NOT_ATTEMPTED, item(PORTAL).item().completion);
    }

    @Test
    public void openAFile() throws Exception
    {
        signInHome();
        DetailsActivity details = details(HANDBOOK);
        downloadFrom(details);
        Intent viewer = nextStarted(details);
        // The viewer receives a content URI from the app's provider, built from the item id and
        // file name, rather than a raw file path.
        assertEquals("content://uk.co.zenretia.mentor.core.provider/files/" + HANDBOOK + "/staff-handbook.pdf", viewer.getData().toString());
        waitFor(() -> item(HANDBOOK).item().completion == CompletionStatus.COMPLETED);

        sync();
        assertEquals(CompletionStatus.COMPLETED, onServer(HANDBOOK).completion);

        // shared, the installed file can be found by the app it goes to
        item(HANDBOOK).shareItem(details);
        // shareItem starts a chooser, so the real share intent with the file URI is carried in its
        // EXTRA_INTENT extra.
        Intent shared = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        Cursor file = details.getContentResolver().query(shared.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null);
        // A positive SIZE from the provider shows the shared URI resolves to the installed file
        // rather than to a missing or empty one.
        assertTrue(file != null && file.moveToFirst() && file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
    }

    @Test
    public void aFileThatNoAppCanViewIsNotMarkedViewed()
    {
        signInHome();
        // With checkActivities on, Robolectric fails startActivity for any intent no installed
        // activity resolves, so the PDF viewer cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer installed
        downloadFrom(details(HANDBOOK));
        // The launch task has ended by now, so the NOT_ATTEMPTED check sees its final outcome.
        waitFor(() -> !item(HANDBOOK).isDecrypting());
        assertEquals(CompletionStatus.NOT_ATTEMPTED, item(HANDBOOK).item().completion);
    }

    @Test
    public void scormCourse() throws Exception
    {
        signInHome();
        CourseActivity player = openCourse(SCORM);
        // The activity id is the catalogue URL plus the item's UUID in upper case; id(1) formats
        // to a0000000-0000-4000-8000-000000000001, so the id ends in
        // A0000000-0000-4000-8000-000000000001.
        String activityId = "http://localhost/api/catalogue/" + SCORM.toString().toUpperCase();
        assertEquals(activityId, item(SCORM).activityId);
        // A SCORM course is loaded as a generated wrapper page through loadDataWithBaseURL, which
        // frames index.html with the endpoint and activity id as query parameters and creates a
        // ScormApi; the Tin Can test below instead reads getLastLoadedUrl.
        String page = shadowOf((WebView) player.findViewById(R.id.browser_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src='" + LOCAL + "/content/index.html?endpoint=" + LOCAL + "/tincan/&activity_id="));
        assertTrue(page.contains("new ScormApi("));
        // Fetching the page through the local server shows the installed package is served from
        // there.
        assertTrue(http("GET", LOCAL + "/content/index.html", null).contains("Safety Basics"));

        // what the SCORM API sends when the course finishes with full marks
        http("PUT", LOCAL + "/tincan/activities/state?activityId=" + activityId + "&stateId=scorm-data", "{\"cmi.core.lesson_status\":\"passed\"}");
        // Reading the same activityId and stateId back returns the stored JSON unchanged.
        assertEquals("{\"cmi.core.lesson_status\":\"passed\"}", http("GET", LOCAL + "/tincan/activities/state?activityId=" + activityId + "&stateId=scorm-data", null));
        http("POST", LOCAL + "/tincan/statements", statement(activityId, "{\"completion\":true,\"score\":{\"scaled\":1}}"));
        // A statement with completion true and scaled score 1 becomes PASSED with a score of 100,
        // the scaled value read as a percentage.
        assertEquals(CompletionStatus.PASSED, item(SCORM).item().completion);
        assertEquals(100f, item(SCORM).item().score, 0.01);

        // Pausing before the sync leaves the course screen alive for closeCourse to finish tearing
        // down.
        course.pause();
        sync();
        assertEquals(CompletionStatus.PASSED, onServer(SCORM).completion);
    }

    @Test
    public void playAnAudioFile() throws Exception
    {
        signInHome();
        // The service is built by hand and its binder registered for its component name, so the
        // details screen's media browser connects to this instance in-process.
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, BackgroundAudioService.class), service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        DetailsActivity details = details(PODCAST);
        downloadFrom(details);
        String path = item(PODCAST).installationFolder() + "/welcome.mp3";
        // ShadowMediaPlayer only prepares data sources it has media info for; here 185000 ms of
        // audio with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(185000, 0));
        // once installed, the screen opens again, connects to the service and starts playing
        DetailsActivity player = Robolectric.buildActivity(DetailsActivity.class, nextStarted(details)).setup().get();
        // Running queued main-thread work lets the new screen finish connecting to the service.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's media session passes neither transport controls to the service nor its
        // metadata to the screen's controller: the test makes the controller's calls and hands on
        // the metadata that the service published
        MediaSessionCompat.Callback session = ReflectionHelpers.getField(service.get(), "sessionCallback");
        Bundle title = new Bundle();
        title.putString("TitleKey", "Welcome Podcast");
        session.onPlayFromMediaId(path, title);
        // The metadata is read from the compat session's internal implementation because, as noted
        // above, Robolectric does not deliver it to the screen.
        MediaMetadataCompat published = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mediaSession"), "mImpl"), "mMetadata");
        assertEquals(185000, published.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        MediaControllerCompat controller = ReflectionHelpers.getField(player, "mMediaController");
        shadowOf((MediaController) controller.getMediaController()).setMetadata((MediaMetadata) published.getMediaMetadata());
        // Three seconds of looper time covers the screen's two-second auto-play delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(185000, ((SeekBar) player.findViewById(R.id.audio_seekbar)).getMax());
        // auto-play after 2 seconds: the times count down
        assertEquals("-03:03", ((TextView) player.findViewById(R.id.time_remaining_textview)).getText().toString());
        // 185000 ms is 3:05, so the -03:03 asserted just above is two seconds counted off; onPlay
        // is then called by hand since the session does not pass on transport controls.
        session.onPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pause", ((TextView) player.findViewById(R.id.launch_button)).getText().toString());

        // the seek bar dragged to 01:00 moves the player there, and the times go on from there
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.audio_seekbar);
        // 60000 ms is 01:00. onStopTrackingTouch is called by hand because setProgress alone does
        // not fire the seek that releasing a drag would.
        seekBar.setProgress(60000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() >= 60000);
        // Progress beyond 60000 after two seconds shows the bar is refreshed from the playing
        // position, not just left where it was set.
        assertTrue(seekBar.getProgress() > 60000);
        session.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play", ((TextView) player.findViewById(R.id.launch_button)).getText().toString());
    }

    @Test
    public void anAudioItemWaitsForItsOwnDownloadAndItsPlayer()
    {
        signInHome();
        DetailsActivity podcast = details(PODCAST);
        downloadFrom(details(HANDBOOK));
        shadowOf(Looper.getMainLooper()).idle();
        // A download of a different item must not make the podcast screen finish, since it waits
        // for its own item.
        assertFalse(podcast.isFinishing());

        // installed, it opens again; Play before the audio service has connected does nothing yet
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(home, BackgroundAudioService.class));
        downloadFrom(podcast);
        DetailsActivity player = Robolectric.buildActivity(DetailsActivity.class, nextStarted(podcast, DetailsActivity.class)).setup().get();
        player.findViewById(R.id.launch_button).performClick();
        // The label still reads Play, so the click before the service connected changed nothing.
        assertEquals("Play", text(player, R.id.launch_button));
    }

    @Test
    public void tinCanCourseInASubfolder() throws Exception
    {
        signInHome();
        DetailsActivity details = details(TINCAN);
        downloadFrom(details);
        // The downloaded package is rearranged so its manifest and start page sit in a course
        // subfolder, and the launcher must find them there.
        File folder = new File(item(TINCAN).installationFolder());
        new File(folder, "media").mkdir();
        new File(folder, "course").mkdir();
        for (String name : new String[] {"tincan.xml", "index.html"})
        {
            // Each move is asserted because a failed rename would leave the files at the top and
            // the test would pass for the wrong reason.
            assertTrue(new File(folder, name).renameTo(new File(folder, "course/" + name)));
        }
        CourseActivity player = launchCourse(details);
        String activityId = "http://localhost/api/catalogue/" + TINCAN.toString().toUpperCase();
        assertEquals(activityId, item(TINCAN).activityId);
        String url = shadowOf((WebView) player.findViewById(R.id.browser_webview)).getLastLoadedUrl();
        // The loaded URL keeps the subfolder, so the start page is served from /content/course/
        // rather than /content/.
        assertTrue(url, url.startsWith(LOCAL + "/content/course/index.html?endpoint=" + LOCAL + "/tincan/&activity_id="));
        assertTrue(http("GET", url, null).contains("Customer Care Essentials"));

        // Statements are posted here as a JSON array, while the SCORM test posts a single object,
        // so both shapes are exercised.
        http("POST", LOCAL + "/tincan/statements", "[" + statement(activityId, "{\"completion\":true,\"score\":{\"scaled\":1}}") + "]");
        // The same result that made the SCORM course PASSED leaves this Tin Can course COMPLETED.
        assertEquals(CompletionStatus.COMPLETED, item(TINCAN).item().completion);
        course.pause();
        sync();
        assertEquals(CompletionStatus.COMPLETED, onServer(TINCAN).completion);
    }

    @Test
    public void anEncryptedCourseIsDecryptedToPlayAndRemovedAfterwards() throws Exception
    {
        signInHome();
        // The configuration flag is set before the download, so the package is stored in encrypted
        // form.
        setEncrypted(home, true);
        openCourse(SCORM);
        File folder = new File(item(SCORM).installationFolder());
        assertTrue(http("GET", LOCAL + "/content/index.html", null).contains("Safety Basics"));
        // The screen is destroyed here and course cleared, so closeCourse does not repeat it.
        course.pause().stop().destroy();
        course = null;
        // The unpacked folder is removed on close, yet the item still counts as installed because
        // the encrypted copy beside it, the folder path plus _encrypted.zip, remains.
        assertFalse(folder.exists());
        assertTrue(item(SCORM).isInstalled());

        // a damaged encrypted copy is not unpacked when the course is opened again
        try (RandomAccessFile encrypted = new RandomAccessFile(folder.getPath() + "_encrypted.zip", "rw"))
        {
            // Halving the file's length truncates the zip so it cannot be unpacked.
            encrypted.setLength(encrypted.length() / 2);
        }
        DetailsActivity details = details(SCORM);
        details.findViewById(R.id.launch_button).performClick();
        nextStarted(details);
        // The course screen still starts, but no folder appears from the damaged copy.
        assertFalse(folder.exists());
    }

    @Test
    public void offlineStatementsAndAFailedSyncAreKeptForTheNextSync() throws Exception
    {
        signInHome();
        DetailsActivity details = details(SCORM);
        downloadFrom(details);
        // Going offline before launch sends the course's statements to the local cache file
        // instead of the LRS.
        setOnline(false);
        launchCourse(details);
        String activityId = item(SCORM).activityId;
        http("POST", LOCAL + "/tincan/statements", statement(activityId, "{\"score\":{\"scaled\":0.5}}"));
        // A scaled score of 0.5 without completion marks the item FAILED locally.
        assertEquals(CompletionStatus.FAILED, item(SCORM).item().completion);
        course.pause();
        File cache = home.getFileStreamPath(TinCanCacheService.statementsCacheFilename);
        assertTrue(cache.exists());

        setOnline(true);
        LrsConfigResponse config = MyPreferences.getLrsConfig(home);
        String token = config.AuthToken;
        // An invalid token makes the LRS reject this sync, so the cache file must survive and the
        // server keeps ATTEMPTED.
        config.AuthToken = "expired";
        MyPreferences.setLrsConfig(home, config);
        sync();
        assertTrue(cache.exists());
        assertEquals(CompletionStatus.ATTEMPTED, onServer(SCORM).completion);

        // With the real token restored, the sync succeeds, empties the cache and the server now
        // records FAILED.
        config.AuthToken = token;
        MyPreferences.setLrsConfig(home, config);
        sync();
        assertFalse(cache.exists());
        assertEquals(CompletionStatus.FAILED, onServer(SCORM).completion);
    }

    @Test
    public void offlineCourseStatesAreKeptAcrossARestart() throws Exception
    {
        signInHome();
        DetailsActivity details = details(SCORM);
        downloadFrom(details);
        setOnline(false);
        launchCourse(details);
        String state = LOCAL + "/tincan/activities/state?activityId=" + item(SCORM).activityId + "&stateId=";
        http("PUT", state + "scorm-data", "{\"cmi.core.lesson_location\":\"page-2\"}");
        course.pause().stop().destroy();
        // Clearing the singleton makes the cache service load again from its files, as a fresh
        // process would.
        ReflectionHelpers.setStaticField(TinCanCacheService.class, "instance", null); // a new process
        launchCourse(details);
        http("PUT", state + "scorm-time", "{\"cmi.core.session_time\":\"00:05:00\"}");
        course.pause();
        // The state saved before the restart is still there, and the later PUT under another
        // stateId did not replace it.
        assertEquals("{\"cmi.core.lesson_location\":\"page-2\"}", http("GET", state + "scorm-data", null));
    }

    @Test
    public void aCourseWithoutAManifestIsNotOpened() throws Exception
    {
        signInHome();
        DetailsActivity details = details(SCORM);
        downloadFrom(details);
        // delete() is asserted so the test really runs against a package missing its manifest.
        assertTrue(new File(item(SCORM).installationFolder(), "imsmanifest.xml").delete());
        CourseActivity player = launchCourse(details);
        assertEquals("Error: This course cannot be opened: its package has no readable manifest.", dialogText());
        // The error dialog replaces loading, so the web view never receives a URL.
        assertNull(shadowOf((WebView) player.findViewById(R.id.browser_webview)).getLastLoadedUrl());
    }

    @Test
    public void theCourseScreenBearsNoLrsConfigAndAnItemGoneFromTheCatalogue()
    {
        signInHome();
        DetailsActivity details = details(SCORM);
        downloadFrom(details);
        // With no stored LRS configuration the screen must still open and build the ScormApi
        // wrapper page.
        MyPreferences.setLrsConfig(home, null);
        CourseActivity player = launchCourse(details);
        assertTrue(shadowOf((WebView) player.findViewById(R.id.browser_webview)).getLastLoadDataWithBaseURL().data.contains("new ScormApi("));

        // an item no longer in the catalogue: the screen opens and closes without loading anything
        CourseActivitySetup setup = new CourseActivitySetup();
        // id(99) matches no item in the catalogue. The test passes only if the screen can be built
        // and torn down without throwing; it makes no other assertion.
        setup.CatalogueEntryId = id(99);
        Robolectric.buildActivity(CourseActivity.class, new Intent(home, CourseActivity.class).putExtra(CourseActivity.COURSE_SETUP, setup)).setup().pause().stop().destroy();
    }

    private CourseActivity openCourse(UUID id)
    {
        DetailsActivity details = details(id);
        downloadFrom(details);
        return launchCourse(details);
    }

    /**
     * Presses Open on an installed course and opens the course screen, then waits for the launch
     * task to end, since it marks the course attempted after starting the screen.
     */
    private CourseActivity launchCourse(DetailsActivity details)
    {
        // The item is looked up from the same extra the details screen was launched with, before
        // the click starts the launch task.
        AppCatalogueItem item = item((UUID) details.getIntent().getSerializableExtra("DetailsActivity_ItemId"));
        details.findViewById(R.id.launch_button).performClick();
        // setup() takes the started intent through create, start and resume, so the course screen
        // is fully running.
        course = Robolectric.buildActivity(CourseActivity.class, nextStarted(details)).setup();
        waitFor(() -> !item.isDecrypting());
        return course.get();
    }

    private String statement(String activityId, String result)
    {
        // Builds a minimal xAPI statement: the actor from the stored LRS configuration, the
        // completed verb, the course's activity id and the given result JSON.
        return "{\"actor\":" + MyPreferences.getLrsConfig(home).AgentJSON + ",\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/completed\"},"
                + "\"object\":{\"id\":\"" + activityId + "\"},\"result\":" + result + "}";
    }

    /**
     * Sends the cached statements and states to the LRS, as a catalogue update does, once a sync
     * already running has ended (the service drops a sync asked for while one runs).
     */
    private void sync()
    {
        // The field is read once; if it is null no sync has started yet, so there is nothing to
        // wait for.
        AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(catalogue, "postLRSAsync");
        waitFor(() -> running == null || running.getStatus() == AsyncTask.Status.FINISHED);
        catalogue.updateLRSAsync();
        // Polls the flag until the sync just asked for has ended.
        waitFor(() -> catalogue.isLRSSyncFinished);
    }

    /** The item as the server now sends it. */
    private UserCatalogueItem onServer(UUID id) throws Exception
    {
        // The catalogue is fetched directly from the server for the learner, skipping null
        // entries; an id not found returns null and the caller's field access would then throw.
        for (UserCatalogueItem item : new ReachService(HOST, MyPreferences.getSecret()).GetCatalogue("learner").items)
        {
            if (item != null && item.id.equals(id)) return item;
        }
        return null;
    }

    private static String http(String method, String url, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // getInputStream throws for error codes, so the error stream is read instead; an error
        // returns only the status, so a 404 gives "HTTP 404".
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The error stream can be null when the response has no body, so the copy is skipped then.
        if (in != null) in.transferTo(text);
        return code >= 400 ? "HTTP " + code : text.toString("UTF-8");
    }
}
