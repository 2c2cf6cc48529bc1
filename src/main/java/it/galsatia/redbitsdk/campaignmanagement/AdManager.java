/*
 * Fetches a cross-promotion JSON in the background, keeps it in memory and, on request, shows it
 * as a two-button dialog when stored preference rules allow. updateDataIfNeeded starts a
 * LoadPromotionTask, whose onPostExecute writes promotion and lastRequestDate back into the owning
 * AdManager on the main thread. showInterstitialIfNeeded reads that promotion plus two
 * default-preference keys, and setFirstExecution clears one of those keys. Until a fetch with
 * status "OK" has completed, promotion stays null and no dialog is shown.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

/**
 * The internal interstitial: fetches the studio's promotion of its other games, keeps it for
 * kJsonCacheLimit ms and shows it as a dialog when its rules allow.
 */
public class AdManager {
    private Activity activity;
    private LoadPromotionTask loadPromotionTask = null;
    /**
     * Last answer whose status was "OK"; null until then, and a later failed fetch does not clear
     * it.
     */
    private JSONObject promotion;
    private long lastRequestDate = 0; // milliseconds of the last good fetch

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /**************************************************************************
     * LoadPromotionTask
     *************************************************************************/
    public static class LoadPromotionTask extends AsyncTask<AdManager, Void, JSONObject> {
        private AdManager adManager;

        @Override
        protected JSONObject doInBackground(AdManager... params) {
            // Kept so onPostExecute, which runs on the main thread, can store the result on this
            // manager; doInBackground runs on a worker thread and touches no manager state.
            adManager = params[0];

            String url = RBAppConstants.kAdHocPromotionsUrl + "os=AND&n=" + RBAppConstants.kAppShortName;

            // Stays null on any network, read or parse failure.
            JSONObject object = null;

            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(new HttpGet(url));
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine strips line breaks, and joining the lines without them still gives
                // valid JSON, since a JSON string cannot hold a raw line break.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String json = stringBuilder.toString();
                RBUtils.debugLog(json);

                object = new JSONObject(json);
            } catch (Exception e) {
                RBUtils.debugLog("LoadPromotionTask: " + e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return object;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            // A failed fetch or another status keeps the promotion that was there.
            if (data != null && data.optString("status").equals("OK")) {
                // Set only on a good answer, so the cache age in updateDataIfNeeded counts from
                // the last successful fetch.
                adManager.lastRequestDate = System.currentTimeMillis();
                adManager.promotion = data;
            }
        }
    }

    /**************************************************************************
     * Public Methods
     *************************************************************************/
    public void updateDataIfNeeded() {
        // Fetches when nothing is kept or the kept answer is older than kJsonCacheLimit ms, but
        // never while a task is pending or running. If kJsonCacheLimit were 3600000 and the last
        // good fetch 2 hours ago, 7200000 > 3600000 starts a fetch. After a failed fetch with
        // nothing kept, the next call tries again at once.
        if ((promotion == null || System.currentTimeMillis() - lastRequestDate > RBAppConstants.kJsonCacheLimit) &&
                (loadPromotionTask == null || loadPromotionTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            // A new task each time, because an AsyncTask instance can be executed only once.
            loadPromotionTask = new LoadPromotionTask();
            loadPromotionTask.execute(this);
        }
    }

    /**
     * Shows the kept promotion ("data" with PACKAGE, URL, TITLE and TXT) only after the first
     * execution, when PACKAGE is not installed and kDefaultInternalInterstitialFrequency seconds
     * have passed since the last interstitial.
     */
    public void showInterstitialIfNeeded() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        long now = System.currentTimeMillis();
        // The first-execution flag defaults to true, so nothing shows until setFirstExecution has
        // stored false. The last time defaults to 0, so the first eligible call passes the
        // interval check. If the frequency were 600, a call 300000 ms after the last show returns,
        // as 300000 < 600000.
        if (promotion == null || settings.getBoolean("rb_interstitialIsFirstExecution", true) ||
                now - settings.getLong("rb_lastInterstitialTime", 0) < RBAppConstants.kDefaultInternalInterstitialFrequency * 1000) {
            return;
        }

        try {
            JSONObject data = promotion.getJSONObject("data");
            final String packageName = data.getString("PACKAGE");
            final String url = data.getString("URL");
            // Returns without saving a time, so the same promotion is checked again on the next
            // call.
            if (RBUtils.checkInstalledApp(activity, packageName)) {
                return;
            }

            AlertDialog.Builder bld = new AlertDialog.Builder(activity);
            bld.setTitle(data.getString("TITLE"));
            bld.setMessage(data.getString("TXT"));
            bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    RBUtils.trackCrossPromotion(activity, "Interstitial", packageName);
                    RBUtils.openUrl(activity, url);
                }
            });
            bld.setNegativeButton("CANCEL", null);
            bld.create().show();

            // The time is saved when the dialog is shown, not when a button is pressed, so the
            // interval runs from the show.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("rb_lastInterstitialTime", now);
            editor.commit();
        } catch (Exception e) {
            RBUtils.debugLog("AdManager: " + e.getMessage());
        }
    }

    public void setFirstExecution() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("rb_interstitialIsFirstExecution", false);
        editor.commit();
    }
}
