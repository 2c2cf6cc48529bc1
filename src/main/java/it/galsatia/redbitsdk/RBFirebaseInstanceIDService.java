/*
 * Receives FCM token refreshes and passes each non-empty token to the RBPushManager singleton,
 * which saves it and renews topic subscriptions.
 */
package it.galsatia.redbitsdk;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RBFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        RBUtils.debugLog("Refreshed token: " + refreshedToken);

        // A null or empty token is skipped, leaving the saved token as it was.
        if (refreshedToken != null && !refreshedToken.isEmpty()) {

            // Save it
            RBPushManager pushManager = RBPushManager.getInstance(this);
            pushManager.savePushTokenIfNeeded(refreshedToken);
        }
    }
}
