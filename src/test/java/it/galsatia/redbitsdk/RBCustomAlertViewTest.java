/*
 * Tests the update popup that RBCustomAlertView fetches from PATH at launch, with StudioServer
 * answering JSON built by popup and each test varying one data field. The cases cover showing on
 * every resume, one showing per DATA value, a non-cancelable dialog, a delay in seconds and the
 * replacement of a destroyed activity. They also cover answers that show nothing and when a new
 * fetch starts at once.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import example.studio.StudioServer;
import it.tinygames.flap.FlapTest;
import it.tinygames.flap.MainActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RBCustomAlertViewTest extends FlapTest {
    private static final String PATH = "/product/checkver.php";
    private static final String URL = "market://details?id=it.tinygames.flap";

    /** The popup's answer, with the data fields given as name, value pairs changed. */
    private static JSONObject popup(String... fields) throws Exception {
        JSONObject data = new JSONObject().put("STATUS", "1").put("DATA", "2026-12-01").put("ONETIME", "0")
                .put("OK", "1").put("CANCEL", "1").put("DELAY", "0").put("TITLE", "New levels")
                .put("TXT", "Update Fatal Flap").put("URL", URL);
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        return new JSONObject().put("status", "OK").put("data", data);
    }

    @Test
    public void activePopupShowsOnEveryResumeAndItsOkOpensUrl() throws Exception {
        StudioServer.answer(PATH, popup().toString());
        ActivityController<MainActivity> controller = launch(launchIntent());

        assertTrue(StudioServer.requests(PATH).get(0).startsWith(PATH + "?os=AND&n=YOUR_APP_ID&v=1.0&vc=1"));
        AlertDialog dialog = (AlertDialog) showingDialog();
        assertEquals("New levels", shadowOf(dialog).getTitle().toString());
        assertEquals("Update Fatal Flap", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        assertNull(showingDialog());

        // With ONETIME "0" the popup comes back after a plain pause and resume, even though OK was
        // pressed.
        controller.pause().resume();
        assertNotNull(showingDialog());
    }

    @Test
    public void oneTimePopupShowsOncePerData() throws Exception {
        StudioServer.answer(PATH, popup("ONETIME", "1", "DATA", "a").toString());
        launch(launchIntent());
        showingDialog().dismiss();
        // Preferences outlive newProcess, so the second launch finds DATA "a" already shown and
        // skips it, while a new DATA "b" shows again.
        newProcess();
        launch(launchIntent());
        assertNull(showingDialog());

        StudioServer.answer(PATH, popup("ONETIME", "1", "DATA", "b").toString());
        newProcess();
        launch(launchIntent());
        assertNotNull(showingDialog());
    }

    @Test
    public void popupWithoutCancelStaysOpenAfterOk() throws Exception {
        StudioServer.answer(PATH, popup("CANCEL", "0").toString());
        launch(launchIntent());

        AlertDialog dialog = (AlertDialog) showingDialog();
        // With CANCEL "0" the dialog cannot be cancelled, and OK opens the URL while leaving the
        // dialog open.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(URL, nextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void delayedPopupShowsAfterItsDelay() throws Exception {
        StudioServer.answer(PATH, popup("DELAY", "0.5").toString());
        launch(launchIntent());
        assertNull(showingDialog());

        // DELAY "0.5" means 500 ms, so nothing shows after 450 ms and the popup shows after a
        // further 100 ms, 550 ms in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertNull(showingDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(showingDialog());
    }

    @Test
    public void popupShowsOnTheActivityThatReplacedADestroyedOne() throws Exception {
        StudioServer.answer(PATH, popup("DELAY", "0.5").toString());
        // The first activity is destroyed before the delay runs out, so the dialog must attach to
        // the second one, whose context the dialog's ContextWrapper wraps.
        launch(launchIntent()).pause().stop().destroy();
        MainActivity second = launch(launchIntent()).get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(second, ((ContextWrapper) showingDialog().getContext()).getBaseContext());
    }

    @Test
    public void inactiveOrFailedPopupShowsNothing() throws Exception {
        JSONObject withoutStatus = popup();
        withoutStatus.remove("status");
        for (JSONObject answer : new JSONObject[] {popup("STATUS", "0"), popup().put("status", "KO"), withoutStatus}) {
            newProcess();
            StudioServer.answer(PATH, answer.toString());
            launch(launchIntent());
            assertNull(showingDialog());
        }
        // Each newProcess makes the next launch fetch again, so three answers give exactly three
        // requests.
        assertEquals(3, StudioServer.requests(PATH).size());
    }

    @Test
    public void fetchesAgainAtOnceOnlyWhenNothingIsKept() throws Exception {
        JSONObject withoutStatus = popup();
        withoutStatus.remove("status");
        StudioServer.answer(PATH, withoutStatus.toString());
        launch(launchIntent());
        // The answer without status keeps nothing, so a direct init fetches again at once.
        RBCustomAlertView.getInstance(app).init();
        assertEquals(2, StudioServer.requests(PATH).size());

        StudioServer.answer(PATH, popup("STATUS", "0").toString());
        RBCustomAlertView.getInstance(app).init();
        // Lets the fetch result reach the main thread before the next init, so a popup is kept and
        // that init does not fetch; the count stays at three.
        idle();
        RBCustomAlertView.getInstance(app).init();
        assertEquals(3, StudioServer.requests(PATH).size());
    }
}
