/*
 * Checks that RemoteDisplayStopListener clears the service's display after both a successful and a
 * failed stop task. It also checks that one message per outcome is logged under the service's TAG,
 * in call order.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Display;

import com.google.android.gms.tasks.Tasks;

import it.tinygames.flap.FlapTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

public class RemoteDisplayStopListenerTest extends FlapTest {
    @Test
    public void stopLogsItsOutcomeAndClearsTheDisplay() {
        CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
        Display display = ShadowDisplay.getDefaultDisplay();

        service.zza(display);
        new RemoteDisplayStopListener(service).onComplete(Tasks.forResult(null));
        assertNull(service.getDisplay());
        // The display is set again so the failure path is seen to clear it, rather than finding it
        // still null from the first call.
        service.zza(display);
        new RemoteDisplayStopListener(service).onComplete(Tasks.forException(new Exception("lost")));
        assertNull(service.getDisplay());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(CastRemoteDisplayLocalService.TAG);
        assertEquals("remote display stopped", logs.get(0).msg);
        assertEquals("Unable to stop the remote display, result unsuccessful", logs.get(1).msg);
    }
}
