package uk.co.zenretia.mentor.core.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import uk.co.zenretia.mentor.core.R;

/**
 * A small spinner with an optional message, shown over the screen while something loads.
 */
public class ProgressHUD extends Dialog {

    private ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
    }

    /**
     * Shows the HUD. A null or empty message shows the spinner alone; yOffset moves it down from
     * the top of the screen, in pixels.
     */
    public static ProgressHUD show(Context context, CharSequence message, int yOffset) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setContentView(R.layout.progress_hud);

        TextView messageView = (TextView) dialog.findViewById(R.id.progress_hud_message);
        if (message == null || message.length() == 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }

        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = yOffset;
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }
}
