package uk.co.zenretia.mentor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import reachserver.ReachServer;
import uk.co.zenretia.mentor.core.activities.GetStartedActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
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

    /**
     * Background tasks left running (a catalogue sync, say) would post to the next test's main
     * thread, so each test ends once they have finished and posted back.
     */
    @After
    public void settleBackgroundTasks()
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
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

    /** Signs the user in and opens home, waiting for its first catalogue update to end. */
    protected HomeActivity home(String userName)
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn(userName)).setup().get();
        CatalogueService catalogue = CatalogueService.getInstance(home);
        waitFor(() -> !catalogue.isUpdating() && catalogue.getCatalogue().items().size() > 0);
        return home;
    }

    /** Taps the first home tile of the given type. */
    protected static void tapTile(HomeActivity home, Class<? extends HomeScreenEntry> type)
    {
        GridView grid = (GridView) home.findViewById(R.id.home_gridView);
        int position = 0;
        for (HomeScreenEntry entry : AppConfiguration.get(home.getAssets()).homeEntries)
        {
            if (type.isInstance(entry))
            {
                grid.performItemClick(null, position, position);
                return;
            }
            position++;
        }
        throw new AssertionError("no tile of type " + type.getSimpleName());
    }

    /** Taps a catalogue item in the way a list does, and opens the screen it leads to. */
    protected static <T extends Activity> T launch(FragmentActivity from, UUID id, Class<T> type)
    {
        CatalogueService.getInstance(from).getCatalogue().getCatalogueItemWithId(id).launchItem(from);
        return openNext(from, type);
    }

    /** The next activity that the given one started, waiting for it if need be. */
    protected static Intent nextStarted(Activity activity)
    {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next activity of the given type that the given one started, passing over any others. */
    protected static Intent nextStarted(Activity activity, Class<? extends Activity> type)
    {
        Intent next = nextStarted(activity);
        while (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()))
        {
            next = nextStarted(activity);
        }
        return next;
    }

    /** Starts the activity of the given type that the given one started next. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type)
    {
        return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
    }

    protected static void assertStarted(Class<? extends Activity> expected, Intent intent)
    {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** The dialog of the fragment shown under the tag, waiting for it to be shown. */
    protected static MaterialDialog dialog(FragmentActivity activity, String tag)
    {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertNotNull(tag, dialog);
        return (MaterialDialog) dialog;
    }

    /** The dialog showing now, waiting for it if need be. */
    protected static MaterialDialog dialog()
    {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the dialog showing now with its positive button. */
    protected static void confirm()
    {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    protected static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The active network: a type such as ConnectivityManager.TYPE_WIFI, or null for none. */
    protected void setNetwork(Integer type)
    {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** On Wi-Fi, or offline. */
    protected void setOnline(boolean online)
    {
        setNetwork(online ? ConnectivityManager.TYPE_WIFI : null);
    }
}
