package uk.co.zenretia.mentor.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import reachserver.ReachServer;
import uk.co.zenretia.mentor.core.activities.GetStartedActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.services.AppGatewayService;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.ContentDownloadService;
import uk.co.zenretia.mentor.core.services.ExternalLearningService;
import uk.co.zenretia.mentor.core.utils.EncryptionHelper;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.mentor.core.utils.MyPreferences;

/**
 * Base of the job tests: a fresh replacement server for each test, and a user signed in through
 * the app's own sign-in path.
 */
@RunWith(GatewayTestRunner.class)
public abstract class AppTestBase
{
    static
    {
        // As on a device, Retrofit then calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    public static final String HOST = "localhost";

    @Before
    public void startServer()
    {
        ReachServer.start();
        ReachServer.reset();
    }

    /**
     * A new process: the app's singletons and cached configuration are dropped, and so are the
     * library caches that Robolectric keeps from one test to the next.
     */
    @Before
    public void freshApp()
    {
        for (Class<?> type : new Class<?>[] {CatalogueService.class, ContentDownloadService.class, AppGatewayService.class, ExternalLearningService.class})
        {
            ReflectionHelpers.setStaticField(type, "singleton", null);
        }
        ReflectionHelpers.setStaticField(TinCanCacheService.class, "instance", null);
        ReflectionHelpers.setStaticField(EncryptionHelper.class, "_instance", null);
        ReflectionHelpers.setStaticField(AppConfiguration.class, "config", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    protected Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, letting AsyncTasks on their pool threads
     * finish and post back. Fails after 20 seconds.
     */
    public static void waitFor(Callable<Boolean> condition)
    {
        long end = System.currentTimeMillis() + 20000;
        try
        {
            while (true)
            {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call()))
                {
                    return;
                }
                assertTrue("condition not met in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
        catch (AssertionError e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs the user in the way the start screen does once the password has been accepted: the
     * host is stored, the LRS config fetched and saved, and the home screen started.
     */
    protected Intent signIn(String userName)
    {
        GetStartedActivity start = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        start.finishLogin(HOST, userName);
        waitFor(() -> MyPreferences.getLogin(context()) && MyPreferences.getLrsConfig(context()) != null);
        return nextStarted(start);
    }

    /** The next activity that the given one started, waiting for it if need be. */
    protected static Intent nextStarted(Activity activity)
    {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
