/*
 * Untitled dialog-style screen that shows the string passed as the "msg" intent extra and closes
 * when its OK button is tapped.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import uk.co.zenretia.mentor.core.R;

public class MessageDialog extends Activity {
    boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message);
        try {
            findViewById(R.id.message_btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The message is filled in on the first focus change only, so later focus changes do not
        // set it again.
        if (isFirstTime == true) {
            isFirstTime = false;
            TextView txtMsg = (TextView) findViewById(R.id.message_txtMsg);
            txtMsg.setText(getIntent().getStringExtra("msg"));
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
