/*
 * Checks what RBFirebaseInstanceIDService does on a token refresh and what RBPushManager does with
 * the opt-out topic "off". The token is stored under rb_pushToken, and the "global" and language
 * topics are joined only for a new or changed token. A stored opt-in or opt-out is applied again
 * on each refresh.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import it.tinygames.flap.FlapTest;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RBPushManagerTest extends FlapTest {
    private static FirebaseMessaging messaging() {
        return FirebaseMessaging.getInstance();
    }

    /** The host starts the service, as a token refresh does. */
    private static void refreshToken() {
        Robolectric.buildService(RBFirebaseInstanceIDService.class).create().startCommand(0, 1);
    }

    @Test
    public void refreshedTokenIsSavedAndSubscribesOnlyWhenNewOrChanged() throws Exception {
        refreshToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("rb_pushToken", null));
        assertEquals(Set.of("global", Locale.getDefault().getLanguage()), messaging().getTopics());

        messaging().unsubscribeFromTopic("global");
        // The token is the same as before, so "global" is not joined again.
        refreshToken();
        assertFalse(messaging().getTopics().contains("global"));

        // Deleting the instance id yields a new token, which counts as changed and subscribes
        // again.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        refreshToken();
        assertTrue(messaging().getTopics().contains("global"));
    }

    @Test
    public void emptyRefreshedTokenSavesNothing() {
        FirebaseInstanceId.getInstance().setToken("");
        refreshToken();
        assertFalse(prefs.contains("rb_pushToken"));
        assertTrue(messaging().getTopics().isEmpty());
    }

    /** Opt-out and opt-in, and the stored choice replayed on each save. */
    @Test
    public void optOutIsTheOffTopicAndTheStoredChoiceIsReplayed() {
        RBPushManager pushManager = RBPushManager.getInstance(app);
        messaging().subscribeToTopic("off");
        refreshToken();
        assertTrue(messaging().getTopics().contains("off"));

        pushManager.deregisterForPushNotifications();
        // The stored opt-out puts "off" back on the next refresh, even after it was removed by
        // hand.
        messaging().unsubscribeFromTopic("off");
        refreshToken();
        assertTrue(messaging().getTopics().contains("off"));

        // Opting in leaves "off" at once, and the stored opt-in removes it again on refresh.
        pushManager.registerForPushNotifications();
        assertFalse(messaging().getTopics().contains("off"));
        messaging().subscribeToTopic("off");
        refreshToken();
        assertFalse(messaging().getTopics().contains("off"));
    }

    @Test
    public void oldFormatTokenIsReplacedAtStart() throws Exception {
        String oldToken = "t".repeat(140);
        FirebaseInstanceId.getInstance().setToken(oldToken);
        launch(launchIntent());

        String token = oldToken;
        // Polls up to 500 times at 10 ms, about 5 s, because the new token is not yet set when
        // launch returns; only a longer token passes.
        for (int i = 0; i < 500 && token.equals(oldToken); i++) {
            Thread.sleep(10);
            token = FirebaseInstanceId.getInstance().getToken();
        }
        assertTrue(token.length() > 140);
    }
}
