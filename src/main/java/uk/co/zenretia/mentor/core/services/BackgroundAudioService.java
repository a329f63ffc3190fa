/*
 * Media browser service that owns at most one MediaPlayer and drives it through a media session's
 * callbacks. Playing from a media id, which is a file path, prepares that track and leaves it
 * paused; play, pause and stop then act on that player, and each change is published through
 * setState with the player's position. The browse tree is always empty, so clients use the service
 * for its session token. The "Destroy" command or onDestroy releases the player.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an installed audio file for the details screen. The media id is the file's path; the
 * session publishes the track's duration and whether it is playing or paused. The screen's seek
 * bar moves the player through the local broadcast "SeekBarChangedEvent" (extra "progress", ms).
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat {

    private static final String TAG = "BAS";
    private static final String COMMAND_DESTROY = "Destroy";
    private static final String SEEK_BAR_CHANGED_EVENT = "SeekBarChangedEvent";

    private MediaSessionCompat mediaSession;
    private MediaPlayer mediaPlayer;

    /**
     * Seeks come in from outside the session; before a track is prepared, or after release, they
     * are ignored, and a missing "progress" extra seeks to 0.
     */
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(intent.getIntExtra("progress", 0));
            }
        }
    };

    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Any earlier player is released first, so only one exists; if opening fails the field
            // ends up null, and later play, pause and seek then do nothing.
            releasePlayer();
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of a track it rewinds to the start and reports paused, so the
                        // next play starts the track again.
                        mp.seekTo(0);
                        setState(PlaybackStateCompat.STATE_PAUSED);
                    }
                });
                mediaPlayer.setDataSource(mediaId);
                // prepare() blocks until the file is ready, so getDuration below has a value; a
                // missing or unreadable file throws here and the catch releases the player.
                mediaPlayer.prepare();

                String title = extras != null ? extras.getString("TitleKey") : null;
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                        .build());
                // Loading a track never starts it; the client must call play as a separate step.
                setState(PlaybackStateCompat.STATE_PAUSED);
            } catch (Exception e) {
                Log.e(TAG, "Unable to open " + mediaId, e);
                releasePlayer();
            }
        }

        @Override
        public void onPlay() {
            if (mediaPlayer != null) {
                // The session is made active only once playback starts; onStop makes it inactive
                // again.
                mediaSession.setActive(true);
                mediaPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
        }

        @Override
        public void onPause() {
            // A pause while not playing changes nothing and publishes no new state.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
            // The session goes inactive even when there is no player.
            mediaSession.setActive(false);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            // Only "Destroy" is handled; any other command is ignored and cb gets no result.
            if (COMMAND_DESTROY.equals(command)) {
                releasePlayer();
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
        // These flags let the session receive media button and transport control events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(sessionCallback);
        // Publishing the token is what lets MediaBrowser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());

        LocalBroadcastManager.getInstance(this).registerReceiver(seekReceiver, new IntentFilter(SEEK_BAR_CHANGED_EVENT));
    }

    @Override
    public void onDestroy() {
        // Teardown runs in the reverse order of onCreate: seeks stop arriving first, then the
        // player and the session are released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(seekReceiver);
        releasePlayer();
        mediaSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, so no caller is refused.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    private void setState(int state) {
        // With no player the reported position is 0.
        long position = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        // Play, pause and stop are offered in every state, at normal speed 1.0.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(state, position, 1.0f)
                .build());
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
