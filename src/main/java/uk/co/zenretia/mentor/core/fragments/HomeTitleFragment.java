/*
 * Displays a title and a description passed in through the fragment's arguments under titleKey and
 * descriptionKey. onCreate copies both strings into fields, with empty strings as the default.
 * onCreateView then inflates the layout and writes the strings into its two text views, removing
 * the title view when there is no title.
 */
package uk.co.zenretia.mentor.core.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zenretia.mentor.core.R;

public class HomeTitleFragment extends Fragment {

    /**
     * Keys a caller uses in the Bundle given to setArguments. Arguments must be set before
     * onCreate, because getArguments() is read there without a null check.
     */
    public final static String titleKey = "titleTextKey";
    public final static String descriptionKey = "descriptionTextKey";

    private String title = "title";
    private String descriptionText = "descd";

    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView backgroundImageView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these fields across configuration changes, so onCreate, and
        // this read of the arguments, are not repeated when the view is rebuilt.
        setRetainInstance(true);
        title = getArguments().getString(titleKey, "");
        descriptionText = getArguments().getString(descriptionKey, "");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater
                .inflate(R.layout.fragment_home_title, container, false);

        titleTextView = (TextView) v.findViewById(R.id.title_textview);
        descriptionTextView = (TextView) v
                .findViewById(R.id.description_textview);

        // GONE rather than INVISIBLE, so an empty title takes no space; the description is set
        // even when it is empty.
        if (title != null && title.length() > 0) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        descriptionTextView.setText(descriptionText);
        return v;
    }

}
