package uk.co.zenretia.mentor.core.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CourseActivity;
import uk.co.zenretia.mentor.core.activities.DetailsActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;
import uk.co.zenretia.reachlib.LrsConfigResponse;
import uk.co.zenretia.reachlib.ReachService;

public class ContentJobsTest extends CatalogueTestBase
{
    private static final String LOCAL = "http://127.0.0.1:8090";
    private ActivityController<CourseActivity> course;

    /** The course screen is closed after each test, which stops its local server. */
    @After
    public void closeCourse()
    {
        if (course != null)
        {
            course.pause().stop().destroy();
        }
    }

    @Test
    public void openALink()
    {
        signInHome();
        DetailsActivity details = details(INTRANET);
        details.findViewById(R.id.launch_button).performClick();
        Intent browser = nextStarted(details);
        assertEquals("Company Intranet", browser.getStringExtra("title"));
        assertEquals("https://localhost/pages/welcome.html", browser.getStringExtra("url"));
        waitFor(() -> cachedStatements().contains("verbs/experienced"));

        // offline, a link opens nothing
        setOnline(false);
        details.findViewById(R.id.launch_button).performClick();
        waitFor(() -> item(INTRANET).isDecrypting() == false);
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void openAFile()
    {
        signInHome();
        DetailsActivity details = details(HANDBOOK);
        downloadFrom(details);
        Intent viewer = nextStarted(details);
        assertEquals("content://uk.co.zenretia.mentor.core.provider/files/" + HANDBOOK + "/staff-handbook.pdf", viewer.getData().toString());
        assertEquals(CompletionStatus.COMPLETED, item(HANDBOOK).item().completion);

        sync();
        assertEquals(CompletionStatus.COMPLETED, onServer(HANDBOOK).completion);
    }

    @Test
    public void scormCourse() throws Exception
    {
        signInHome();
        CourseActivity player = openCourse(SCORM);
        String activityId = "http://localhost/api/catalogue/" + SCORM.toString().toUpperCase();
        assertEquals(activityId, item(SCORM).activityId);
        String page = shadowOf((android.webkit.WebView) player.findViewById(R.id.browser_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src='" + LOCAL + "/content/index.html?endpoint=" + LOCAL + "/tincan/&activity_id="));
        assertTrue(page.contains("new ScormApi("));
        assertTrue(http("GET", LOCAL + "/content/index.html", null).contains("Safety Basics"));

        // what the SCORM API sends when the course finishes with full marks
        http("PUT", LOCAL + "/tincan/activities/state?activityId=" + activityId + "&stateId=scorm-data", "{\"cmi.core.lesson_status\":\"passed\"}");
        assertEquals("{\"cmi.core.lesson_status\":\"passed\"}", http("GET", LOCAL + "/tincan/activities/state?activityId=" + activityId + "&stateId=scorm-data", null));
        http("POST", LOCAL + "/tincan/statements", statement(activityId, "{\"completion\":true,\"score\":{\"scaled\":1}}"));
        assertEquals(CompletionStatus.PASSED, item(SCORM).item().completion);
        assertEquals(100f, item(SCORM).item().score, 0.01);

        course.pause();
        sync();
        assertEquals(CompletionStatus.PASSED, onServer(SCORM).completion);
    }

    private CourseActivity openCourse(UUID id)
    {
        DetailsActivity details = details(id);
        downloadFrom(details);
        details.findViewById(R.id.launch_button).performClick();
        course = Robolectric.buildActivity(CourseActivity.class, nextStarted(details)).setup();
        return course.get();
    }

    private String statement(String activityId, String result)
    {
        return "{\"actor\":" + MyPreferences.getLrsConfig(home).AgentJSON + ",\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/completed\"},"
                + "\"object\":{\"id\":\"" + activityId + "\"},\"result\":" + result + "}";
    }

    /** Sends the cached statements and states to the LRS, as a catalogue update does. */
    private void sync()
    {
        catalogue.updateLRSAsync();
        waitFor(() -> catalogue.isLRSSyncFinished);
    }

    private String cachedStatements() throws Exception
    {
        File file = home.getFileStreamPath(TinCanCacheService.statementsCacheFilename);
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The item as the server now sends it. */
    private UserCatalogueItem onServer(UUID id) throws Exception
    {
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
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) in.transferTo(text);
        return code >= 400 ? "HTTP " + code : text.toString("UTF-8");
    }
}
