/*
 * Static helpers let tests act on screens as a user would: type into a text view of a dialog or
 * activity, press a Material dialog button, and read or wait for the content text of the newest
 * dialog that ShadowDialog has recorded.
 */
package uk.co.zenretia.mentor.core.startup;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.zenretia.mentor.core.AppTestBase;

/** Driving the app's dialogs as a user would. */
final class Ui
{
    private Ui()
    {
    }

    static void type(Dialog dialog, int id, String text)
    {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static void type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(MaterialDialog dialog, DialogAction action)
    {
        dialog.getActionButton(action).performClick();
    }

    /** The content of the newest dialog. */
    static String latestText()
    {
        TextView content = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView();
        // A dialog with no content view reads as "", so a wait for some non-empty text keeps
        // polling instead of failing on null.
        return content == null ? "" : content.getText().toString();
    }

    /** Waits until the newest dialog shows the string. */
    static void waitForDialogText(int stringId)
    {
        waitForDialogText(RuntimeEnvironment.getApplication().getString(stringId));
    }

    static void waitForDialogText(String text)
    {
        // The instanceof test runs first, so the cast in latestText never meets a null or another
        // kind of dialog.
        AppTestBase.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && text.equals(latestText()));
    }
}
