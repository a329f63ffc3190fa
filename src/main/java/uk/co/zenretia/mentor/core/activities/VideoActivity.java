package uk.co.zenretia.mentor.core.activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.MediaController;
import android.widget.VideoView;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.home.VideoEntry;

/**
 * Plays the video tile's "VideoEntry": the high bitrate URL on Wi-Fi, the low one on a mobile
 * connection when there is one. A URL starting with "android" (android.resource://...) is a video
 * bundled with the app.
 */
public class VideoActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        VideoEntry entry = (VideoEntry) getIntent().getSerializableExtra("VideoEntry");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getLocalisedTitle(entry.title));

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse(chooseUrl(entry)));
        videoView.start();
    }

    private String chooseUrl(VideoEntry entry) {
        if (entry.highBitrateURL.startsWith("android") || entry.lowBitrateURL == null) {
            return entry.highBitrateURL;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean onWifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
        return onWifi ? entry.highBitrateURL : entry.lowBitrateURL;
    }
}
