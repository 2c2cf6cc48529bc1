/*
 * Runs AdManager inside the app's lifecycle against StudioServer at PATH, with promotion building
 * the answer. A promotion shows only on a resume that follows a stop, once the first session is
 * over. It does not show when its package is installed or its status is not "OK".
 */
package it.galsatia.redbitsdk.campaignmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import example.studio.StudioServer;
import it.tinygames.flap.FlapTest;
import it.tinygames.flap.MainActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AdManagerTest extends FlapTest {
    private static final String PATH = "/service/1/";
    private static final String URL = "market://details?id=it.tinygames.race";

    private static String promotion(String status, String packageName) throws Exception {
        JSONObject data = new JSONObject().put("PACKAGE", packageName).put("URL", URL)
                .put("TITLE", "Tiny Race").put("TXT", "Try our new game");
        return new JSONObject().put("status", status).put("data", data).toString();
    }

    /** A first session with network, then the app back in front after its stop. */
    private Dialog resumeAfterFirstSession(ActivityController<MainActivity> controller) {
        controller.pause().stop().restart().resume();
        return showingDialog();
    }

    @Test
    public void promotionShowsFromTheSecondResumeAndItsOkOpensUrl() throws Exception {
        StudioServer.answer(PATH, promotion("OK", "it.tinygames.race"));
        ActivityController<MainActivity> controller = launch(launchIntent());
        // The fetch starts at launch, with the app's short name in the query.
        assertEquals(PATH + "?os=AND&n=FLPGMA", StudioServer.requests(PATH).get(0));
        // A resume without a stop, during the first session, shows nothing.
        controller.pause().resume();
        assertNull(showingDialog());

        AlertDialog dialog = (AlertDialog) resumeAfterFirstSession(controller);
        assertEquals("Tiny Race", shadowOf(dialog).getTitle().toString());
        assertEquals("Try our new game", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(URL, nextStartedActivity().getDataString());
        // OK also sends an "Interstitial" hit naming the promoted game.
        Map<String, String> hit = hits().get(0);
        assertEquals("Interstitial", hit.get("category"));
        assertEquals("Fatal Flap to race", hit.get("action"));

        // Another stop and resume comes right after the show time just saved, so the interval
        // check keeps the dialog away.
        assertNull(resumeAfterFirstSession(controller));
    }

    @Test
    public void promotionOfAnInstalledGameOrWithoutOkShowsNothing() throws Exception {
        StudioServer.answer(PATH, promotion("OK", app.getPackageName()));
        assertNull(resumeAfterFirstSession(launch(launchIntent())));

        // Preferences stay, so this session is no longer the first, and only the KO status keeps
        // the dialog away.
        newProcess();
        StudioServer.answer(PATH, promotion("KO", "it.tinygames.race"));
        assertNull(resumeAfterFirstSession(launch(launchIntent())));
    }
}
