package uk.co.zenretia.mentor.core.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import uk.co.zenretia.mentor.core.R;

public class ContactDetailsActivity extends BaseActivity {

    private TextView headerTextview;
    private TextView emailLabelTextview;
    private TextView phoneLabelTextview;
    private TextView emailTextview;
    private TextView phoneTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.loadView();
        this.setEventHandlers();
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animation slides the screen out to the right, matching the other detail
        // screens.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void loadView() {
        this.setContentView(R.layout.activity_contact_details);

        this.headerTextview = (TextView)this.findViewById(R.id.header_textview);
        this.emailLabelTextview = (TextView)this.findViewById(R.id.email_label_textview);
        this.phoneLabelTextview = (TextView)this.findViewById(R.id.phone_label_textview);
        this.emailTextview = (TextView)this.findViewById(R.id.email_textview);
        this.phoneTextview = (TextView)this.findViewById(R.id.phone_textview);

        // The header, labels and values are collected in an array so one call applies the shared
        // typeface to them all.
        TextView[] textViews = {this.headerTextview, this.emailLabelTextview, this.phoneLabelTextview, this.emailTextview,this.phoneTextview};

        this.setTextViewsTypeFace(textViews);

        // Set the email link to appear as an underlined link
        this.emailTextview.setPaintFlags(this.emailTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Set the number link to appear as an underlined link
        this.phoneTextview.setPaintFlags(this.phoneTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Set the text for the email address to appear in the email TextView
        this.emailTextview.setText(this.config.contactInfo.emailAddress);

        // Set the text for the phone number to appear in the phone TextView
        this.phoneTextview.setText(this.config.contactInfo.phoneNumber);

        // Hide the phone number and the caption if we don't have one
        if(this.config.contactInfo.phoneNumber.length() < 1) {
            this.phoneTextview.setVisibility(View.INVISIBLE);
            this.phoneLabelTextview.setVisibility(View.INVISIBLE);
        }

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.contact);
    }

    private void setEventHandlers() {
        // Tapping the email is currently a no-op, although the text is underlined to look like a
        // link.
        this.emailTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // This is the onClickListener for the phone number
        // has the same functionality

        this.phoneTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
