/*
 * Starts the local ReachServer and builds HomeActivity through Robolectric's setup lifecycle, then
 * follows at most one activity that it starts. It then lets the main looper run, prints every
 * shown text that is not empty in view-tree order, and renders the decor view into a PNG file;
 * native graphics mode makes that drawing produce real pixels.
 */
package uk.co.zenretia.mentor.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import reachserver.ReachServer;
import uk.co.zenretia.mentor.core.activities.HomeActivity;

/**
 * Starts the app under Robolectric, its host here: the replacement server, then the launcher
 * HomeActivity and whatever screen it hands on to. Prints the visible text of that screen and
 * saves a screenshot of it to target/start-screen.png. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        ReachServer.start();
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Only the first started intent is followed; a further hand-off from the second screen is
        // not opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
        {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
            activity = controller.setup().get();
        }
        // The condition is true at once, so this runs the main looper one time and lets posted
        // work finish before the screen is read.
        AppTestBase.waitFor(() -> true);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printText(root);

        // A view not yet laid out reports a size of zero, so 480 by 800 is used instead.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 480,
                root.getHeight() > 0 ? root.getHeight() : 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.screenshot system property can override the path; a relative path resolves
        // against the working directory.
        File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printText(View view)
    {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
