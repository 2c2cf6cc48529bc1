/*
 * Drives RBPushManager's local notifications and the come-back reminders through the shadowed
 * AlarmManager. Each test reads the scheduled alarms, fires one, drains the main looper and
 * inspects the notification posted under a given id. Scheduling reuses a tag's alarm and
 * unscheduling by tag removes it. The sound extra decides between a resource sound with vibration
 * and lights, and the full defaults.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.tinygames.flap.FlapTest;
import it.tinygames.flap.MainActivity;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends FlapTest {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarm and returns the notification it posted. */
    private Notification fire(ScheduledAlarm alarm, int id) {
        alarms().fireAlarm(alarm);
        // Draining the main looper lets the fired alarm's receiver run before the notification is
        // read.
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void taggedNotificationIsArmedReplacedCancelledAndPosted() {
        Activity activity = launch(launchIntent()).get();
        RBPushManager pushManager = RBPushManager.getInstance(activity);
        Date date = new Date(System.currentTimeMillis() + 3600000);
        // The first "lives" alarm, due now, is replaced by the second one with the same tag, so
        // only two alarms remain and the "lives" alarm triggers at date.
        pushManager.scheduleLocalNotification(activity, "Lives are full", new Date(), "lives", 0);
        pushManager.scheduleLocalNotification(activity, "Lives are full again", date, "lives", 7);
        pushManager.scheduleLocalNotification(activity, "A new week", new Date(date.getTime() + 3600000), "week", 0);

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ScheduledAlarm lives = scheduled.get(0);
        assertEquals(date.getTime(), lives.triggerAtTime);
        Intent carried = shadowOf(lives.operation).getSavedIntent();
        assertEquals("Lives are full again", carried.getStringExtra("message"));
        assertEquals(7, carried.getIntExtra("soundId", 0));

        Notification notification = fire(lives, 0);
        assertEquals(RBAppConstants.kAppName, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives are full again", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sound id 7 becomes a resource Uri in the app's package; with a sound set, defaults keep
        // only vibration and lights.
        assertEquals(Uri.parse("android.resource://it.tinygames.flap/7"), notification.sound);
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        pushManager.unscheduleLocalNotifications(activity, "lives");
        scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The "week" alarm also posts under id 0, and its sound id 0 gives no sound and
        // DEFAULT_ALL.
        notification = fire(scheduled.get(0), 0);
        assertEquals("A new week", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.sound);
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
    }

    @Test
    public void comeBackAlarmsAreArmedAtEachStopAndPostTheirText() {
        long before = System.currentTimeMillis();
        // Two stops arm the reminders twice, yet only three alarms remain, so the second stop
        // replaces the first set rather than adding to it.
        launch(launchIntent()).pause().stop().restart().resume().pause().stop();
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(3, scheduled.size());
        int[] hours = {168, 336, 504};
        for (int i = 0; i < 3; i++) {
            // The offsets are one, two and three weeks, for example 168 h × 3600000 ms = 604800000
            // ms. Subtracting each offset from its trigger time must land between the clock
            // readings taken around the lifecycle calls.
            long trigger = scheduled.get(i).triggerAtTime - hours[i] * 3600000L;
            assertEquals(true, trigger >= before && trigger <= after);
        }

        // The reminders post under id 1, apart from the local notifications' id 0.
        Notification notification = fire(scheduled.get(0), 1);
        assertEquals("Fatal Flap", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back playing Fatal Flap!", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
