/*
 * Builds and posts notifications. The instance method posts a "new items" alert whose tap opens
 * the catalogue in what's-new mode, and on Oreo and later it first makes sure a notification
 * channel exists. The static from() method returns a builder filled from a media session's current
 * metadata; the caller finishes it and posts it. Each instance holds a context and a fixed id, so
 * each new-items post replaces the one shown before.
 */
package uk.co.zenretia.mentor.core.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.app.NotificationCompat;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CatalogueActivity;
import uk.co.zenretia.mentor.core.activities.CatalogueActivityMode;
import uk.co.zenretia.mentor.core.activities.CatalogueActivitySetup;

public class NotificationUtil {

    private Context context;
    /**
     * Fixed id 1 serves as both the notification id and the PendingIntent request code. Posting
     * again replaces the visible alert instead of adding a second one.
     */
    private int notificationID = 1;
    private NotificationManager notificationManager;
    private Notification notification;
    private NotificationManager mNotificationManager;

    public NotificationUtil(Context context) {
        this.context = context;
    }

    /**
     * Builds the tap intent, ensures the channel on Oreo and later, builds the notification for
     * the running API level, then posts it under notificationID.
     */
    public void sendNewItemsNotification(int newItemCount) {

        CatalogueActivitySetup catalogueActivitySetup = new CatalogueActivitySetup();
        // The setup object travels as an intent extra under the key "CatalogueSetup", so the
        // activity must read it under that key.
        catalogueActivitySetup.mode = CatalogueActivityMode.WhatsNew;
        catalogueActivitySetup.title = "Whats New";

        Intent notificationIntent =
                new Intent(context, CatalogueActivity.class);
        notificationIntent.putExtra("CatalogueSetup", catalogueActivitySetup);
        // If CatalogueActivity is already in the task, CLEAR_TOP removes the activities above it,
        // and SINGLE_TOP lets the running instance take the intent instead of a new one starting.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code equals the notification id; with FLAG_UPDATE_CURRENT, a repeated post
        // refreshes the extras of the existing PendingIntent. Android 12 and later also need
        // FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, notificationID, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationTitle = "New content";
        // For newItemCount 3 this reads "You have 3 new item(s)".
        String notificationMessage = String.format("You have %s new item(s)", newItemCount);

        // From Oreo a notification shows only in a channel, so the channel is made first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "New content";
            String description = "You have new item(s)";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Id "232323" must match setChannelId below. Creating a channel that already exists
            // leaves its importance as the user set it.
            NotificationChannel mChannel = new NotificationChannel("232323", name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawableLogo = context.getDrawable(R.drawable.ic_launcher);
            // The cast requires ic_launcher to resolve to a BitmapDrawable; any other drawable
            // type throws ClassCastException.
            Bitmap logo = ((BitmapDrawable) drawableLogo).getBitmap();

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(logo)
                    .setSmallIcon(R.drawable.ic_notification_icon);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setChannelId("232323");
            }
            notification = builder.build();
        }
        else {
            // Before Lollipop a different small icon is used and no large icon is set.
            notification = new Notification.Builder(context)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.old_notification_icon)
                    .build();
        }

        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.notificationManager.notify(notificationID, notification);
    }

    /**
     * The session must already have metadata, because getMetadata() returning null makes
     * getDescription() throw. Swiping the notification away sends a STOP media button intent.
     * Public visibility shows the full content on the lock screen.
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Lollipop and later use the app launcher bitmap as the large icon. Older versions use the
        // media item's own icon bitmap.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawableLogo = context.getDrawable(R.drawable.ic_launcher);
            Bitmap logo = ((BitmapDrawable) drawableLogo).getBitmap();
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            builder.setLargeIcon(logo);
        }
        else {
            builder.setSmallIcon(R.drawable.old_notification_icon);
            builder.setLargeIcon(description.getIconBitmap());
        }

        return builder;
    }
}
