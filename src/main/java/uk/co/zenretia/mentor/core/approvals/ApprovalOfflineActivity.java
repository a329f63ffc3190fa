/*
 * Shown instead of the details screen when no connection is available. It displays a no-internet
 * header and message in the app's fonts and offers only an up arrow back.
 */
package uk.co.zenretia.mentor.core.approvals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.utils.FontEditor;

public class ApprovalOfflineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_offline);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView noItemsHeaderText = (TextView) findViewById(R.id.no_internet_header);
        TextView noItemsText = (TextView) findViewById(R.id.no_internet_txt);

        TextView[] boldTextView = {noItemsHeaderText};
        TextView[] textViews = {noItemsText};

        FontEditor.setTextViewsTypeFace(this, textViews);
        FontEditor.setTextViewsBoldTypeFace(this, boldTextView);

    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                // Up returns RESULT_OK with an empty intent, which carries no approval extras.
                setResult(RESULT_OK, returnIntent);

                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
