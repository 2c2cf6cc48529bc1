/*
 * Fetches a remote popup description at most once per 300 seconds and shows it as an alert dialog.
 * init starts a LoadPopupDataTask only when no data is cached or the cache is stale, and no
 * earlier task is still pending or running. The task sends the app's version name and code in an
 * HTTP GET and parses the reply as JSON on a background thread. Its onPostExecute, on the main
 * thread, stores the JSON and a timestamp on the singleton and calls displayAlertViewIfNeeded.
 * That method reads the fields of "data", decides from ONETIME and the DATA value saved in default
 * shared preferences whether to show, and builds the dialog at once or after DELAY seconds;
 * popupDisplayed is set when the dialog shows and cleared when it is dismissed.
 */
package it.galsatia.redbitsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RBCustomAlertView {
    /**
     * Created lazily by getInstance and shared by every caller, so the cached popup data survives
     * between activities.
     */
    private static RBCustomAlertView mInstance;
    /**
     * Last fetch started by init; its status is checked so that only one fetch runs at a time.
     */
    private LoadPopupDataTask loadPopupDataTask = null;
    /**
     * Last reply whose "status" was non-empty; it stays null until the first such reply arrives.
     */
    private JSONObject popupData;
    /**
     * Written in onPostExecute only when a usable reply arrives, so a failed fetch leaves the
     * cache age unchanged and the next init tries again.
     */
    private long lastRequestDate = 0; // seconds value for caching
    /**
     * True from the dialog's onShow until its onDismiss; while true, displayAlertViewIfNeeded does
     * nothing.
     */
    private boolean popupDisplayed = false;
    /**
     * Used for preferences, the dialog builder and startActivity, and replaced on every
     * getInstance call.
     */
    private Context context;

    /**
     * Each call keeps the context it is given, so dialogs use the window of the latest activity
     * and not one that was destroyed.
     */
    public static RBCustomAlertView getInstance(Context context) {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, keeps two racing threads from each creating one.
        if (null == mInstance) {
            // double check:
            synchronized (RBCustomAlertView.class) {
                if (null == mInstance) {
                    mInstance = new RBCustomAlertView(context);
                }
            }
        }
        mInstance.context = context;

        return mInstance;
    }

    private RBCustomAlertView(Context context) {
        this.context = context;
    }

    /**************************************************************************
     * PopupCheckTask
     *************************************************************************/
    public static class LoadPopupDataTask extends AsyncTask<RBCustomAlertView, Void, JSONObject> {
        /**
         * Set from params[0] in doInBackground and read in onPostExecute, so the task must be
         * executed with the owning instance as its first argument.
         */
        private RBCustomAlertView rbCustomAlertView;

        @Override
        protected JSONObject doInBackground(RBCustomAlertView... params) {
            rbCustomAlertView = params[0];

            Context context = rbCustomAlertView.context;

            // Both defaults remain if the package lookup fails, so the query still carries v=
            // empty and vc=0.
            String versionName = "";
            int versionCode = 0;

            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Uri.encode escapes the version name for the query string; for example "1.2 beta" is
            // sent as "1.2%20beta", and the int code is appended in decimal.
            String url = "https://updates.studio.example/product/checkver.php?os=AND&n=YOUR_APP_ID&v=" + Uri.encode(versionName) + "&vc=" + versionCode;

            JSONObject object = null;

            // A new client is made for each fetch, and finally shuts its connection manager down
            // whether the request succeeds or throws.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                InputStreamReader is = new InputStreamReader(entity.getContent());
                BufferedReader reader = new BufferedReader(is);

                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                // readLine drops line ends, so a multi-line JSON body is joined into one line;
                // JSON treats those newlines as whitespace, so parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String JSONResp = stringBuilder.toString();

                RBUtils.debugLog(JSONResp);

                // A network error or a body that is not JSON is caught below and leaves object
                // null, which onPostExecute treats as no data.
                object = new JSONObject(JSONResp);
            } catch (Exception e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return object;
        }

        @Override
        protected void onPostExecute(JSONObject data) {

            try {
                // A missing "status" throws JSONException, caught below; an empty status changes
                // nothing, so the stale or absent cache makes the next init fetch again.
                if (data != null && !data.getString("status").equals("")) {
                    // Seconds, to match the 300-second window checked in init.
                    rbCustomAlertView.lastRequestDate = System.currentTimeMillis() / 1000L;
                    rbCustomAlertView.popupData = data;
                    // Runs on the main thread because onPostExecute does, which dialog creation
                    // and the Handler below depend on.
                    rbCustomAlertView.displayAlertViewIfNeeded();
                }
            } catch (JSONException e) {
                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
            } catch (Exception e) {
                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
            }

        }
    }

    /**************************************************************************
     * Public Methods
     *************************************************************************/
    public void init() {
        // update with caching (5min)
        long now = System.currentTimeMillis() / 1000L;
        // For example, with lastRequestDate 1000, a call at 1250 is within the window (250
        // seconds) and does nothing, while a call at 1301 fetches again; an AsyncTask can run only
        // once, so a new task is made after the old one is FINISHED.
        if ((popupData == null || now - lastRequestDate > 300L) &&
                (loadPopupDataTask == null || loadPopupDataTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            loadPopupDataTask = new LoadPopupDataTask();
            loadPopupDataTask.execute(this);
        }
    }

    public void displayAlertViewIfNeeded() {
        if (!popupDisplayed && popupData != null) {
            try {
                String status = popupData.getString("status");
                // Any status other than "OK" ends here without showing anything or touching
                // preferences.
                if (status.equals("OK")) {
                    // Each getJSONObject and getString throws when its key is missing, so a reply
                    // lacking any of DATA, ONETIME, OK, CANCEL, DELAY, TITLE, TXT or URL shows
                    // nothing.
                    JSONObject data = popupData.getJSONObject("data");

                    String popupStatus = data.getString("STATUS");
                    if (popupStatus.equals("1")) { // Status = 1 -> Active
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
                        // Empty when no popup has been recorded yet, so a one-time popup always
                        // shows the first time.
                        String lastPopupId = settings.getString("rb_lastPopupId", "");

                        // The DATA value is the popup's identity for one-time display; it is
                        // compared with the saved value and saved again below once shown.
                        String date = data.getString("DATA");
                        String oneTime = data.getString("ONETIME");
                        // build popup
                        final String ok = data.getString("OK");
                        final String cancel = data.getString("CANCEL");
                        // A DELAY that is not a number throws NumberFormatException, caught by the
                        // generic handler, so nothing is shown or saved.
                        float delay = Float.parseFloat(data.getString("DELAY"));
                        final String title = data.getString("TITLE");
                        final String text = data.getString("TXT");
                        final String url = data.getString("URL");
                        // Example: with ONETIME "1", a saved id "a" and DATA "b" the popup shows
                        // and "b" is saved, so a later reply still carrying DATA "b" does not show
                        // it again; any ONETIME other than "1" shows it every time.
                        boolean showPopup = false;
                        if (!oneTime.equals("1")) { // 0 -> all time
                            showPopup = true;
                        } else if (oneTime.equals("1") && !lastPopupId.equals(date)) { // 1 -> one time only when popup date changes (not yet displayed)
                            showPopup = true;
                        }

                        if (showPopup) {
                            // The delayed dialog is built inside the runnable, so it uses whatever
                            // context getInstance last set, which may be a newer activity than the
                            // one current when the delay started.
                            if (delay > 0) {
                                // DELAY is in seconds, so 2.7 gives 2700 ms and 0.5 gives 500 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ready, show popup
                                        AlertDialog.Builder bld = new AlertDialog.Builder(context);
                                        bld.setTitle(title);
                                        bld.setMessage(text);
                                        // When CANCEL is not "1", the later setPositiveButton call
                                        // replaces this button, and the URL opening is then
                                        // attached in the show listener instead.
                                        if (ok.equals("1")) {
                                            bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                }
                                            });
                                        }
                                        // CANCEL "1" adds a button that only closes the dialog;
                                        // otherwise the dialog cannot be closed with back or an
                                        // outside touch, and its only button is the positive one.
                                        if (cancel.equals("1")) {
                                            bld.setNegativeButton("CANCEL", null);
                                        } else {
                                            bld.setCancelable(false);
                                            bld.setPositiveButton("OK", null);
                                        }
                                        final AlertDialog alert = bld.create();

                                        // Clearing the flag on dismiss lets a later call show the
                                        // popup again.
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                popupDisplayed = false;
                                            }
                                        });

                                        alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialog) {
                                                popupDisplayed = true;

                                                // Setting a View click listener on the positive
                                                // button replaces the dialog's own handler that
                                                // closes it, so pressing it opens the URL and the
                                                // dialog stays up.
                                                if (!cancel.equals("1")) {
                                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            context.startActivity(intent);
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                        // Checked again when the runnable runs, because another
                                        // popup may have been shown during the delay.
                                        if (!popupDisplayed) {
                                            try {
                                                // show throws when the context no longer has a
                                                // usable window, for example after its activity has
                                                // finished; the catch lets the posted runnable end
                                                // without reaching the main thread's handler.
                                                alert.show();
                                            } catch (Exception e) {
                                                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
                                            }
                                        }
                                    }
                                }, (long)(delay * 1000));
                            } else {
                                // Same dialog as the delayed path, built at once with the current
                                // context.
                                AlertDialog.Builder bld = new AlertDialog.Builder(this.context);
                                bld.setTitle(title);
                                bld.setMessage(text);
                                if (ok.equals("1")) {
                                    bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }
                                    });
                                }
                                if (cancel.equals("1")) {
                                    bld.setNegativeButton("CANCEL", null);
                                } else {
                                    bld.setCancelable(false);
                                    bld.setPositiveButton("OK", null);
                                }

                                final AlertDialog alert = bld.create();

                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        popupDisplayed = false;
                                    }
                                });

                                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        popupDisplayed = true;

                                        if (!cancel.equals("1")) {
                                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                }
                                            });
                                        }
                                    }
                                });

                                if (!popupDisplayed) {
                                    // Unlike the delayed path, a failing show here reaches the
                                    // outer catch, which also skips saving rb_lastPopupId, so the
                                    // popup counts as not yet shown.
                                    alert.show();
                                }
                            }

                            // Saved whenever the popup is chosen for display, whatever ONETIME
                            // holds; on the delayed path this happens before the dialog actually
                            // appears, and commit writes synchronously.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("rb_lastPopupId", date);
                            editor.commit();
                        }
                    }
                }
            } catch (JSONException e) {
                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
            } catch (Exception e) {
                RBUtils.debugLog("PopupCheckTask: " + e.getMessage());
            }
        }
    }
}
