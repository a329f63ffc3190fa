/*
 * Shows an RSS feed as a list, with the feed URL, title and default thumbnail taken from intent
 * extras. The feed is fetched and parsed on a background task behind a modal progress dialog, and
 * the result both builds the adapter and backs the click handler. Tapping an entry opens its link
 * in WebBrowserActivity when online. Without a connection, the no-internet message is shown and
 * the list stays empty.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.RssAdapter;
import uk.co.zenretia.mentor.core.entities.RssContent;
import uk.co.zenretia.mentor.core.utils.CommonUtils;

public class RssFeedActivity extends BaseActivity {

    private ListView listView;

    private RssAdapter adapter;

    private ArrayList<RssContent> items;

    public static final String FEED_URL_KEY = "feedUrl";
    public static final String TITLE_KEY = "title";
    public static final String DEFAULT_THUMBNAIL = "defaultThumbnail";

    public String feedUrl;
    public String title;
    public String defaultThumbnail;

    private MaterialDialog progressDialog;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_rss_feed);

        // The extras are read as Serializable and cast, so the caller must store Strings under
        // these keys or the cast throws.
        feedUrl = (String) getIntent().getSerializableExtra(FEED_URL_KEY);
        title = (String) getIntent().getSerializableExtra(TITLE_KEY);
        defaultThumbnail = (String) getIntent().getSerializableExtra(DEFAULT_THUMBNAIL);

        listView = (ListView) findViewById(R.id.rss_Feed_ListView);

        initView();
    }

    @Override
    protected void onStart() {

        super.onStart();

        ActionBar bar = getSupportActionBar();

        // Set in onStart rather than onCreate, so the title is applied again each time the screen
        // becomes visible.
        bar.setTitle(getLocalisedTitle(title));

        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // A feed still loading when the screen goes, as on rotation, must not leave its dialog
        // behind.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initView() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions index into items, which is the same list the current adapter was built
                // from.
                if (CommonUtils.isInternetAvailable(RssFeedActivity.this)) {

                    Intent i = new Intent(RssFeedActivity.this, WebBrowserActivity.class);

                    i.putExtra("title", items.get(position).Title);

                    i.putExtra("url", items.get(position).Link);

                    startActivity(i);
                } else {
                    CommonUtils.showNoInternet(RssFeedActivity.this);
                }
            }
        });

        // items is null for a fresh instance, so the feed is fetched. Offline, items stays an
        // empty list and no adapter is set.
        if (items == null) {

            items = new ArrayList<RssContent>();

            if (CommonUtils.isInternetAvailable(RssFeedActivity.this)) {

                parseRssAndFillUp();
            } else {
                CommonUtils.showNoInternet(RssFeedActivity.this);
            }
        } else {
            adapter = new RssAdapter(this, R.layout.rss_list_item, items, defaultThumbnail);
            listView.setAdapter(adapter);
        }

    }

    private void parseRssAndFillUp() {

        new AsyncTask<Void, Void, ArrayList<RssContent>>() {

            @Override
            protected void onPreExecute() {
                // Not cancelable, so the user cannot dismiss it while the feed loads;
                // onPostExecute or onDestroy closes it.
                progressDialog = new MaterialDialog.Builder(RssFeedActivity.this)
                        .content(R.string.loading)
                        .progress(true, 0)
                        .cancelable(false)
                        .show();
                super.onPreExecute();
            }

            @Override
            protected ArrayList<RssContent> doInBackground(Void... params) {
                // Runs on a worker thread, and its result is delivered to onPostExecute on the UI
                // thread.
                return CommonUtils.parseRssFeed(RssFeedActivity.this, feedUrl);
            }

            @Override
            protected void onPostExecute(ArrayList<RssContent> result) {
                progressDialog.cancel();
                // The parsed list replaces items before the adapter is built, which keeps click
                // positions in step with the rows shown.
                items = result;
                adapter = new RssAdapter(RssFeedActivity.this, R.layout.rss_list_item, items, defaultThumbnail);
                listView.setAdapter(adapter);
                super.onPostExecute(result);
            }
        }.execute();
    }
}
