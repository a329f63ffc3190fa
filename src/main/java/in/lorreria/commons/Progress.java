/*
 * Wraps the platform ProgressDialog in a chainable builder: from creates a dialog that is
 * cancelable by default, each setter returns the same instance for chaining, and display shows it,
 * dismissing it first if it is already showing.
 */
package in.lorreria.commons;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Progress extends ProgressDialog {


    /**
     * Private so that instances come only through from, which applies the cancelable default.
     */
    private Progress(Context context) {
        super(context);
    }

    public static Progress from(Context context) {
        Progress progress = new Progress(context);
        progress.setCancelable(true);

        return progress;
    }

    public Progress cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public Progress onCancel(DialogInterface.OnCancelListener onCancelListener) {
        setOnCancelListener(onCancelListener);
        return this;
    }

    public Progress title(String title) {
        setTitle(title);
        return this;
    }

    public Progress message(String message) {
        setMessage(message);

        return this;
    }

    public void display() {
        if (isShowing()) dismiss();
        show();
    }
}
