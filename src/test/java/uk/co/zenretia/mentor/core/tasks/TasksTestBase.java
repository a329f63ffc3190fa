package uk.co.zenretia.mentor.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zenretia.mentor.core.AppTestBase;

/** Dialogs, the file picker and viewed files, for the jobs of this package. */
abstract class TasksTestBase extends AppTestBase
{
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
}
