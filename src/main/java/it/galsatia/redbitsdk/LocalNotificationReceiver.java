/*
 * Posts a notification titled with RBAppConstants.kAppName and using the message extra as its
 * text, which opens the app's launcher activity when tapped. An optional soundId extra picks a
 * custom sound resource, and without it the system defaults are used. The launcher class is
 * resolved as in AlarmReceiver, and if it cannot be loaded nothing is posted.
 */
package it.galsatia.redbitsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import it.tinygames.flap.R;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        RBUtils.debugLog("LocalNotificationReceiver::onReceive");

        PendingIntent contentIntent;

        try
        {
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName())), PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (ClassNotFoundException e)
        {
            RBUtils.debugLog("LocalNotificationReceiver::onReceive " + e.getMessage());
            e.printStackTrace();
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setAutoCancel(true)
                .setContentTitle(RBAppConstants.kAppName)
                .setContentText(intent.getExtras().getString("message"))
                .setSmallIcon(R.drawable.icon_notification)
                .setColor(ContextCompat.getColor(context, R.color.notification_color_accent))
                .setContentIntent(contentIntent);

        if (intent.getExtras().getInt("soundId") != 0)
        {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + intent.getExtras().getInt("soundId")));
            // DEFAULT_ALL would also bring in the default sound, so only vibration and lights are
            // taken from the defaults here, leaving the custom sound in place.
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
        else
        {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        // The big text style shows the whole message when the notification is expanded, where the
        // content text alone may be cut to one line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getExtras().getString("message")));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 replaces this receiver's previous notification but is kept separate from
        // AlarmReceiver's id 1.
        notificationManager.notify(0, builder.build());
    }
}
