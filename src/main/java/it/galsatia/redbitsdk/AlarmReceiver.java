/*
 * Turns a received broadcast into a notification whose title and text come from the
 * notification_title and notification_text extras, and which opens the app's launcher activity
 * when tapped.
 */
package it.galsatia.redbitsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import it.tinygames.flap.R;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        RBUtils.debugLog("AlarmReceiver::onReceive");

        PendingIntent contentIntent;

        try
        {
            // The package must have a launch intent whose class can be loaded by name, or no
            // notification is posted. Request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent for every call.
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName())), PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (ClassNotFoundException e)
        {
            RBUtils.debugLog("AlarmReceiver::onReceive " + e.getMessage());
            e.printStackTrace();
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // The intent must carry extras, because getExtras is dereferenced directly. Auto-cancel
        // dismisses the notification on tap, and DEFAULT_ALL applies the system sound, vibration
        // and lights.
        builder.setAutoCancel(true)
                .setContentTitle(intent.getExtras().getString("notification_title"))
                .setContentText(intent.getExtras().getString("notification_text"))
                .setSmallIcon(R.drawable.icon_notification)
                .setColor(ContextCompat.getColor(context, R.color.notification_color_accent))
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 1 makes each new notification replace this receiver's previous one.
        // LocalNotificationReceiver uses id 0, so its notifications are kept separately.
        notificationManager.notify(1, builder.build());
    }
}
