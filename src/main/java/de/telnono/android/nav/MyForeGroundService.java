/*
 * Runs a started service that puts itself in the foreground with an ongoing notification and lets
 * local broadcasts rewrite that notification's text. A start intent creates the channel on Android
 * O and later, calls startForeground and then registers the inner receiver for ACTION. A stop
 * intent removes the notification and stops the service. The receiver posts the new text under the
 * same notification id. onDestroy unregisters the receiver only when a start action registered it.
 */
package de.telnono.android.nav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import cz.vallenix.dotwalkerpro.R;

public class MyForeGroundService extends Service {


    /**
     * Compared with equals against the intent action, so a null action matches neither this nor
     * the stop action.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Broadcast action the inner receiver listens for, registered only after a start action.
     */
    static final String ACTION = "NotifyServiceAction";
    /**
     * The same id is used for startForeground and for later notify calls, so updates replace the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 1;
    private static MediaSession s_mediaSession;
    NotifyServiceReceiver notifyServiceReceiver;
    Context myContext;
    private boolean firstTime = true;
    private MediaSessionCompat mMediaSessionCompat;
    private Notification myNotification;
    private NotificationManager notificationManager;
    /**
     * Lets onDestroy skip unregistering when no start action arrived, since unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    static final String NOTIFICATION_CHANNEL_ID = "dotwalker.app";

    public MyForeGroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Created here but registered only in onStartCommand on a start action.
        notifyServiceReceiver = new NotifyServiceReceiver();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both actions and only defers to the base class.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START_FOREGROUND_SERVICE.equals(action)) {
                startForegroundService();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION);
                // Registered after startForeground, so any broadcast that arrives updates a
                // notification that is already shown.
                this.registerReceiver(notifyServiceReceiver, intentFilter);
                receiverRegistered = true;
            }
            if (ACTION_STOP_FOREGROUND_SERVICE.equals(action))
                stopForegroundService();
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService() {
        // On O and later a notification only appears once its channel exists, so the channel is
        // created before startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "DotWalker Background Service", NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Below O the framework builder is used, which needs no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIF_ID, doNotification("DotWalker Pro", ""));
        } else
            startForeground(NOTIF_ID, getMyActivityNotification(""));

    }

    /**
     * Ongoing and set to alert only once, so repeated updates from the receiver replace the text
     * without alerting again.
     */
    private Notification doNotification(String title, String message) {
        Intent notificationIntent = new Intent(this, MyForeGroundService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.marker_finish)

                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent).build();
        firstTime = false;
        return notification;
    }

    /**
     * Builds the notification for devices below O; priority 2 equals the framework's maximum
     * priority, and setWhen(0) fixes the shown time.
     */
    private Notification getMyActivityNotification(String text) {
        Log.e("DW", "NOTIF_ID++++++ old way");
        CharSequence title = getString(R.string.app_name);
        Intent notificationIntent = new Intent(this, MyForeGroundService.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        // Set the info for the views that show in the notification panel.
        return new Notification.Builder(this)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.marker_finish)
                .setWhen(0)
                .setPriority(2)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .getNotification();

    }

    /**
     * Passing true also removes the notification; stopSelf then leads to onDestroy.
     */
    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Below O nothing is posted, so the notification keeps the empty text it was started with.
     */
    private void updateNotification(String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIF_ID, doNotification(title, text));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the static session only when one has been set.
        if (s_mediaSession != null) {
            s_mediaSession.release();
        }
        // Resetting the flag keeps a second onDestroy from unregistering twice.
        if (receiverRegistered) {
            unregisterReceiver(notifyServiceReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    public class NotifyServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing RQS extra defaults to 0, so such an intent still updates; for example
            // TARGET "Station" with RQS 0 shows "Station", while RQS 1 is ignored.
            int rqs = intent.getIntExtra("RQS", 0);
            String text = intent.getStringExtra("TARGET");
            if (rqs == 0) {
                updateNotification("DotWalker Pro", text);

            }
        }

    }

}
