/*
 * Posts a reminder notification when its broadcast arrives, and lets callers switch this receiver
 * component on or off at run time. start and stop both go through setEnabled, which changes the
 * component's enabled state in the package manager without killing the app. onReceive builds a
 * notification that opens MainActivity when tapped and removes itself afterwards.
 */
package at.tao.biopocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Posts the reminder that JSInterface.setAlarmInterval schedules. It is disabled in the manifest
 * and enabled only while a reminder is set.
 */
public class BiopocketAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminder";
    /**
     * A fixed id means a new reminder replaces one that is still shown, so reminders never stack
     * up.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void start(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void stop(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setEnabled(Context context, int state) {
        // DONT_KILL_APP lets the state change happen while the app keeps running, as it does when
        // the page changes the interval.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BiopocketAlarmReceiver.class), state, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getResources().getString(R.string.app_name);
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating a channel whose id already
        // exists is allowed, so this can safely run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent kept for request code 0 instead of
        // adding another.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(context.getResources().getString(R.string.alarm_reminder))
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
