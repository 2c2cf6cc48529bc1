/*
 * Keeps the app's push notification state in a singleton that holds the first context it is given.
 * New tokens reach savePushTokenIfNeeded, which saves the token in default shared preferences,
 * subscribes to the "global" topic and the device-language topic when the token changed or no
 * subscription was recorded, and then reapplies the saved opt-in choice. Opting out is done by
 * subscribing to topic "off" and opting in by unsubscribing from it, with the choice saved under
 * rb_registerForPushNotification. Local notifications are scheduled with AlarmManager as
 * broadcasts to LocalNotificationReceiver, told apart by a tag in the intent's data URI.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RBPushManager{
    /**
     * volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile RBPushManager mInstance;
    /**
     * Only the context from the first getInstance call is kept; the contexts of later calls are
     * ignored.
     */
    private Context context;
    private String currentToken;

    public static RBPushManager getInstance(Context context) {
        if (null == mInstance) {
            // double check:
            synchronized (RBPushManager.class) {
                if (null == mInstance) {
                    mInstance = new RBPushManager(context);
                }
            }
        }

        return mInstance;
    }

    private RBPushManager(Context context) {
        this.context = context;

        RBUtils.debugLog("[RBPushManager::constructor]");

        currentToken = FirebaseInstanceId.getInstance().getToken();
        RBUtils.debugLog("[RBPushManager::constructor] Current FCM token: " + currentToken);
        // A token of 140 characters or fewer is treated as the old format, and the instance ID is
        // deleted on its own thread so the constructor does not wait on the network call.
        if (currentToken != null && !currentToken.isEmpty() && currentToken.length() <= 140) {
            RBUtils.debugLog("[RBPushManager::constructor] Refreshing old format token");

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                        RBUtils.debugLog("[RBPushManager::constructor] Error deleting old format FCM token: " + e.getMessage());
                    }
                }
            });

            t.start();
        }
    }


    /**************************************************************************
     * Public Methods
     *************************************************************************/
    public void savePushTokenIfNeeded(String deviceToken) {
        // Save device token
        if (deviceToken != null && !deviceToken.isEmpty()) {
            RBUtils.debugLog("[RBPushManager::savePushTokenIfNeeded] FCM token: " + deviceToken);

            boolean FCMTokenChanged = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            String oldFCMToken = prefs.getString("rb_pushToken", "");
            // On the first run the saved value is the default "", so any real token counts as
            // changed.
            if (!deviceToken.equals(oldFCMToken)) {
                FCMTokenChanged = true;
            }

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("rb_pushToken", deviceToken);
            prefsEditor.commit();

            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();

            // False until the subscription below has run once.
            boolean pushEnabled = defaultPrefs.getBoolean("rb_firebaseTopicRegistration", false);

            // The language topic is the locale's language code, for example "it" on an
            // Italian-language device; subscribing again after a token change ties the new token
            // to both topics.
            if (!pushEnabled || FCMTokenChanged) {
                RBUtils.debugLog("[RBPushManager::savePushTokenIfNeeded] Subscribing to Firebase topics");

                FirebaseMessaging.getInstance().subscribeToTopic("global");
                FirebaseMessaging.getInstance().subscribeToTopic(Locale.getDefault().getLanguage());

                defaultPrefsEditor.putBoolean("rb_firebaseTopicRegistration", true);
                defaultPrefsEditor.commit();
            }

            // The choice is reapplied only once the user has made one; with no saved key the "off"
            // topic is left as it is.
            if (defaultPrefs.contains("rb_registerForPushNotification")) {
                if (defaultPrefs.getBoolean("rb_registerForPushNotification", true)) {
                    registerForPushNotifications();
                }else {
                    deregisterForPushNotifications();
                }
            }
        }
    }

    public void registerForPushNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("rb_registerForPushNotification", true);
        prefsEditor.commit();

        // Leaving "off" is what turns notifications back on; the other topic subscriptions are
        // untouched.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("off");
    }

    public void deregisterForPushNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("rb_registerForPushNotification", false);
        prefsEditor.commit();

        // Notifications are turned off by joining "off" rather than by leaving the other topics.
        FirebaseMessaging.getInstance().subscribeToTopic("off");
    }

    public void scheduleLocalNotification(Activity activity, String message, Date date, String tag, int soundId) {
        RBUtils.debugLog("RBPushManager::scheduleLocalNotification " + message + " " + date.toString() + " " + tag);

        AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(activity, LocalNotificationReceiver.class);
        receiverIntent.setAction(activity.getPackageName() + ".local_notification");
        // The tag in the data URI makes each tag's intent distinct, so alarms with different tags
        // share request code 0 without replacing each other, while scheduling the same tag again
        // replaces the earlier alarm and FLAG_UPDATE_CURRENT updates its extras.
        receiverIntent.setData(Uri.parse(activity.getPackageName() + "://" + tag));
        receiverIntent.putExtra("message", message);
        // A soundId of 0 adds no extra.
        if (soundId != 0) {
            receiverIntent.putExtra("soundId", soundId);
        }
        PendingIntent sender = PendingIntent.getBroadcast(activity, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // RTC_WAKEUP fires at the given wall-clock time and wakes the device if it is asleep.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    public void unscheduleLocalNotifications(Activity activity, String tag) {
        RBUtils.debugLog("RBPushManager::unscheduleLocalNotifications " + tag);

        AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(activity, LocalNotificationReceiver.class);
        receiverIntent.setAction(activity.getPackageName() + ".local_notification");
        receiverIntent.setData(Uri.parse(activity.getPackageName() + "://" + tag));
        // The intent is rebuilt with the same component, action, data and request code as in
        // scheduling, so the PendingIntent matches the scheduled one; extras play no part in that
        // match.
        PendingIntent sender = PendingIntent.getBroadcast(activity, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(sender);
    }
}
