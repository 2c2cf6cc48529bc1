package it.tinygames.flap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends FlapTest {
    /** Job 1; also the start command of README. */
    @Test
    public void launchAndStopKeepSessionBookkeeping() {
        assertTrue(app instanceof it.galsatia.redbitsdk.RedBitApp);
        ActivityController<MainActivity> controller = launch(launchIntent());
        long executionTime = prefs.getLong("rb_appExecutionTime", 0);
        assertTrue(executionTime > 0);
        assertTrue(prefs.getBoolean("rb_isFirstExecution", true));

        controller.pause().saveInstanceState(new Bundle()).stop();

        assertFalse(prefs.getBoolean("rb_isFirstExecution", true));
        assertTrue(prefs.contains("ON_PAUSE_TIME"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        launch(launchIntent());
        assertEquals(executionTime, prefs.getLong("rb_appExecutionTime", 0));
    }
}
