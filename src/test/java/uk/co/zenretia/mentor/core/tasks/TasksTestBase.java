package uk.co.zenretia.mentor.core.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import uk.co.zenretia.mentor.core.AppTestBase;
import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.services.CatalogueService;

/** Sign-in, the home screen and its tiles, dialogs and the network, for the jobs of this package. */
@RunWith(GatewayTestRunner.class)
abstract class TasksTestBase extends AppTestBase
{
    private NetworkInfo network;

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

    /** Starts the activity that the given one started next. */
    protected static <T extends Activity> T open(Activity from, Class<T> type)
    {
        return Robolectric.buildActivity(type, nextStarted(from)).setup().get();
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

    protected static void dismissDialogs()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    protected void setOnline(boolean online)
    {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null)
        {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }
}
