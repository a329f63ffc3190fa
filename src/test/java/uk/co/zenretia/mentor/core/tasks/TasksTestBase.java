package uk.co.zenretia.mentor.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zenretia.mentor.core.AppTestBase;
import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.services.CatalogueService;

/** Sign-in, the home screen and its tiles, dialogs and the network, for the jobs of this package. */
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

    /** A file manager and a camera app on the device, so the file picker has something to offer. */
    protected void installPickerApps()
    {
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        packages.addResolveInfoForIntent(getContent, app("com.example.files"));
        packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.example.camera"));
    }

    private static ResolveInfo app(String packageName)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** Taps the add button, grants the permissions asked for and answers the picker with the result. */
    protected static void pickFile(Activity activity, View addButton, Intent result)
    {
        addButton.performClick();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(200, shadowOf(activity).getLastRequestedPermission().requestedPermissions, granted);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }

    /** A file with some text in it. */
    protected static File writeFile(File file) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("my checklist".getBytes("UTF-8"));
        }
        return file;
    }

    /** Waits for the ACTION_VIEW the app starts with the gateway's redirect location. */
    protected static Uri viewed(Activity activity)
    {
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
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
