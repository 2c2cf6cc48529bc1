/*
 * Exercises RBUtils helpers one by one: cross-promotion analytics hits, XOR encoding and
 * HMAC-SHA1, package-name formatting, file writing, installed-app checks, opening URLs and plain
 * alerts.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import it.tinygames.flap.FlapTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RBUtilsTest extends FlapTest {
    @Test
    public void crossPromotionEventsNameTheirDestination() {
        RBUtils.trackCrossPromotion(app, "More Games", "it.tinygames.race");
        RBUtils.trackCrossPromotion(app, "More Games", "");
        RBUtils.trackCrossPromotion(app, "Interstitial", "it.tinygames.race");
        RBUtils.trackCrossPromotion(app, "Icon", "it.tinygames.race", "top");

        // Hits come back in send order. A package is shortened to its last part, so
        // "it.tinygames.race" gives "race", and an empty one falls back to the category.
        // "Interstitial" drops the leading "From", and only the four-argument form sets a label.
        List<Map<String, String>> hits = hits();
        assertEquals("From Fatal Flap to race", hits.get(0).get("action"));
        assertEquals("More Games", hits.get(0).get("category"));
        assertEquals("Fatal Flap", hits.get(0).get("screen"));
        assertNull(hits.get(0).get("label"));
        assertEquals("From Fatal Flap to More Games", hits.get(1).get("action"));
        assertEquals("Fatal Flap to race", hits.get(2).get("action"));
        assertEquals("top", hits.get(3).get("label"));
    }

    @Test
    public void encodingHashingNamesAndFiles() throws Exception {
        // Encoding gives Base64 text with a trailing newline, and decoding with the same key
        // restores the input.
        assertEquals("Jw4AEkA=\n", RBUtils.XOREncode("Flap!", "ab"));
        assertEquals("Flap!", RBUtils.XORDecode(RBUtils.XOREncode("Flap!", "ab"), "ab"));
        // RFC 2202, HMAC-SHA1 test case 2
        assertEquals("EFFCDF6AE5EB2FA2D27416D5F184DF9C259A7C79",
                RBUtils.hashHmac("what do ya want for nothing?", "Jefe"));

        // A four-part name loses its first two parts and is joined without dots, while a two-part
        // name stays as it is.
        assertEquals("mygame", RBUtils.formatPackageName("com.example.my.game"));
        assertEquals("example.game", RBUtils.formatPackageName("example.game"));

        File file = new File(app.getFilesDir(), "save.txt");
        assertTrue(RBUtils.safeWriteToFile(app, "level 3", file.getPath()));
        assertEquals("level 3", Files.readString(file.toPath()));
        // A path under a regular file cannot be written, so the call returns false and the earlier
        // content stays.
        assertFalse(RBUtils.safeWriteToFile(app, "level 4", new File(file, "inside").getPath()));
        assertEquals("level 3", Files.readString(file.toPath()));
    }

    @Test
    public void installedAppsUrlsAndAlerts() {
        // The app's own package counts as installed.
        assertTrue(RBUtils.checkInstalledApp(app, app.getPackageName()));
        assertFalse(RBUtils.checkInstalledApp(app, "it.tinygames.unknown"));

        RBUtils.openUrl(app, "http://example.com/");
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/", opened.getDataString());

        RBUtils.displayAlert(launch(launchIntent()).get(), "Saved", "Your game is saved");
        AlertDialog dialog = (AlertDialog) showingDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle().toString());
        assertEquals("Your game is saved", shadowOf(dialog).getMessage().toString());
    }
}
