/*
 * Checks the session bookkeeping, push-URL handling and device facts that RBActivityManager
 * provides through MainActivity's lifecycle. Results are read from default preferences, the
 * shadowed AlarmManager, started activities and analytics hits.
 */
package it.tinygames.flap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import it.galsatia.redbitsdk.RBActivityManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends FlapTest {
    /** Also the start command of README. */
    @Test
    public void launchAndStopKeepSessionBookkeeping() {
        assertTrue(app instanceof it.galsatia.redbitsdk.RedBitApp);
        ActivityController<MainActivity> controller = launch(launchIntent());
        long executionTime = prefs.getLong("rb_appExecutionTime", 0);
        assertTrue(executionTime > 0);
        assertTrue(prefs.getBoolean("rb_isFirstExecution", true));

        // The stop ends the first execution, records ON_PAUSE_TIME and arms the three come-back
        // alarms.
        controller.pause().saveInstanceState(new Bundle()).stop();

        assertFalse(prefs.getBoolean("rb_isFirstExecution", true));
        assertTrue(prefs.contains("ON_PAUSE_TIME"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        launch(launchIntent());
        // The execution time from the first launch is kept, not overwritten by the second launch.
        assertEquals(executionTime, prefs.getLong("rb_appExecutionTime", 0));
    }

    @Test
    public void pushUrlOpensOnTheNextResumeAndIsTracked() {
        // The url extra in the launch intent opens on the first resume and sends a "Push" hit with
        // the URL in the action.
        ActivityController<MainActivity> controller = launch(launchIntent().putExtra("url", "http://example.com/a"));
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/a", opened.getDataString());
        assertEquals("Push", hits().get(0).get("category"));
        assertEquals("From Fatal Flap to http://example.com/a", hits().get(0).get("action"));

        // The url extra is consumed once: a later resume opens nothing, and only a new intent with
        // its own url opens again.
        controller.pause().resume();
        assertNull(nextStartedActivity());

        controller.pause().newIntent(new Intent().putExtra("url", "http://example.com/b")).resume();
        assertEquals("http://example.com/b", nextStartedActivity().getDataString());
    }

    /** With Robolectric's default display (320 x 470 pixels at 160 dpi). */
    @Test
    public void deviceFactsComeFromTheDisplayAndTheNetwork() {
        launch(launchIntent());
        RBActivityManager manager = RBActivityManager.getInstance();
        assertEquals(320, manager.getScreenWidth());
        assertEquals(470, manager.getScreenHeight());
        // 320 / 160 = 2 in and 470 / 160 = 2.9375 in, so the diagonal is about 3.55 in.
        assertEquals(Math.hypot(320 / 160.0, 470 / 160.0), manager.getScreenInches(), 1e-6);

        assertTrue(manager.isNetworkAvailable());
        // With no active network the check reports false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(manager.isNetworkAvailable());
    }
}
