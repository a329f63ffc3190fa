/*
 * Handles Google Cloud Messaging intents passed on by a wakeful broadcast receiver. For a data
 * message it takes the "default" extra as the message text. It drops the message if it repeats the
 * previous text within 5 seconds, using the static oldMsg and lastTime, which persist across
 * intents in the same process. Otherwise it posts a notification that opens MessageDialog and
 * broadcasts the message to this app. Every intent ends with completeWakefulIntent.
 */
package uk.co.zenretia.mentor.core.activities;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.CloudMessage;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;

public class GcmIntentService extends IntentService
{
    /**
     * All notifications use one fixed id, so a new notification replaces the one still showing
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "messages";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * These are static so duplicate detection carries across separate onHandleIntent calls; they
     * reset when the process restarts.
     */
    static CloudMessage oldMsg = new CloudMessage();
    static long lastTime = 0;

    private static final String TAG = "IntentService";

    /**
     * The name argument is ignored, and both constructors name the worker thread the same way.
     */
    public GcmIntentService(String name)
    {
        super("GcmIntentService");
    }

    public GcmIntentService()
    {

        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips straight to completing the wakeful intent.
        if (!extras.isEmpty())
        {
            CloudMessage msg = new CloudMessage();

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType))
            {
                msg.Message = "Send error: " + extras.toString();

            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType))
            {
                msg.Message = "Deleted messages on server: "
                        + extras.toString();

            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {

                try
                {
                    // If "default" is absent, toString on null throws, the exception is caught,
                    // and msg.Message keeps the value it was constructed with.
                    msg.Message = extras.getString("default").toString();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                //Suppress the same message if it arrives again within 5 seconds
                boolean sendNotication = true;
                if (oldMsg.Message != null && oldMsg.Message.equals(msg.Message))
                {
                    // The gap is truncated to whole seconds. For example, with lastTime at 10,000
                    // ms, a repeat at 14,900 ms gives 4 and is suppressed, while one at 15,000 ms
                    // gives 5 and is shown.
                    int difference = (int) ((new Date().getTime() - lastTime) / 1000.0);
                    Log.e(TAG, "Time difference " + difference);
                    if (difference < 5)
                    {
                        sendNotication = false;
                    }
                }
                Log.e(TAG, "Repeat Nofication " + sendNotication + " " + msg.Message);
                Log.e(TAG, "Time Old/New " + lastTime + " / " + new Date().getTime());

                // These are updated even for a suppressed message, so a text repeated every 3
                // seconds restarts the window each time and stays suppressed.
                oldMsg = msg;
                lastTime = new Date().getTime();

                if (sendNotication)
                {
                    sendNotification(msg);
                }

            }

        }

        // Reached on every path, so the wake lock taken when the receiver started this service is
        // released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(CloudMessage msg)
    {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        FlurryHelper.trackNotificationReceived(msg.Message);

        Intent intent = new Intent(this, MessageDialog.class);
        intent.putExtra("msg", msg.Message);

        // Masking keeps the request code non-negative and different between calls, so each
        // PendingIntent is distinct and carries its own "msg" extra instead of matching an earlier
        // one.
        final int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, iUniqueId, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AppConfiguration appConfiguration = AppConfiguration.get(this.getAssets());
        NotificationCompat.Builder mBuilder;
        // From Oreo a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists is allowed and does not reset settings the
            // user has changed, so this runs on every notification.
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, appConfiguration.title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The cast requires the launcher icon to be a bitmap drawable, not a vector or
            // adaptive icon.
            Drawable appLogo = getApplicationContext().getDrawable(R.drawable.ic_launcher);
            Bitmap bitmap = ((BitmapDrawable) appLogo).getBitmap();
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(appConfiguration.title  + " Notification")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.Message))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[] { 150, 150, 150})
                    .setContentText(msg.Message);
        }
        else
        {
            // Before Lollipop the notification uses the old icon, no large icon and the builder
            // constructor without a channel.
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.old_notification_icon)
                    .setContentTitle(appConfiguration.title  + " Notification")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.Message))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[] { 150, 150, 150})
                    .setContentText(msg.Message);
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("message", msg);
        // Receivers must register for this exact action string to get the message extra.
        broadcastIntent.setAction("Mentor_Receiver");
        // Addressed to this app only, so no other installed app receives the message.
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);

    }
}
