/*
 * Static helpers used across the SDK: checking for an installed package, shortening package names
 * for analytics, writing files atomically, showing a simple alert, opening a URL, sending
 * cross-promotion analytics events, scheduling three timed local notifications, and encoding
 * strings. XOREncode XORs the bytes with a repeating key and Base64-encodes the result, and
 * XORDecode undoes it with the same key; hashHmac returns an HMAC-SHA1 digest in hex.
 */
package it.galsatia.redbitsdk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.util.AtomicFile;
import android.util.Base64;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RBUtils {

    public static boolean checkInstalledApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // maps to false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void debugLog(String message) {
    }

    public static void debugError(String message) {
    }

    /**
     * Drops the first two dot-separated parts and joins the rest with no separator, for example
     * "com.example.game" gives "game" and "a.b.c.d" gives "cd"; a name with fewer than three parts
     * is returned unchanged.
     */
    public static String formatPackageName(String pkgName) {
        String packageName = pkgName;
        String[] strArr = packageName.split("\\.");
        if (strArr.length >= 3) {
            packageName = "";
            for (int i = 2; i < strArr.length; i += 1) {
                packageName += strArr[i];
            }
        }

        return packageName;
    }

    /**
     * @param context   used to access Context
     * @param s         String to store
     * @param filePath  file complete path (directory+filename)
     * @return          True if successful
     */
    public static boolean safeWriteToFile(Context context, String s, String filePath){
        FileOutputStream fos = null;
        debugLog("safeWriteToFile: " + filePath + " - text: " + s);
        boolean result = false;
        // AtomicFile keeps the previous contents as a backup until finishWrite, and failWrite
        // restores them, so a failed write leaves the old file in place.
        AtomicFile file = new AtomicFile(new File(filePath));
        try {
            fos = file.startWrite();
            // getBytes uses the platform default charset.
            fos.write(s.getBytes());
            file.finishWrite(fos);
            result = true;
        }catch (IOException e) {
            file.failWrite(fos);
            debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: " + e.getMessage());
        }catch (Exception e) {
            file.failWrite(fos);
            debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: " + e.getMessage());
        }

        return result;
    }


    public static void displayAlert(Context context, String title, String text) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setTitle(title);
        bld.setMessage(text);
        // The neutral button closes the dialog.
        bld.setNeutralButton("OK", null);
        AlertDialog dialog = bld.create();
        dialog.show();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the URL be opened from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void trackCrossPromotion(Context context, String category, String pkgName) {
        trackCrossPromotion(context, category, pkgName, null);
    }

    public static void trackCrossPromotion(Context context, String category, String pkgName, String label) {
        // A new tracker is made on every call, with a fixed screen name.
        Tracker tracker = GoogleAnalytics.getInstance(context)
                .newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName("Fatal Flap");

        String destinationStr = "More Games";
        // An empty package name sends "More Games" as the destination instead of a shortened name.
        if (!pkgName.isEmpty()) {
            destinationStr = RBUtils.formatPackageName(pkgName);
        }

        String action = "From Fatal Flap to " + destinationStr;
        // For the "Interstitial" category the action text differs only by dropping the leading
        // "From ".
        if (category.equals("Interstitial")) {
            action = "Fatal Flap to " + destinationStr;
        }

        // A null label sends the event without one.
        if (label == null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**************************************************************************
     * LocalNotification
     *************************************************************************/

    public static void scheduleLocalNotifications(Context context) {
        // Each alarm fires at the current time plus its hour offset from RBAppConstants; the three
        // intents differ in action, so their PendingIntents stay separate even though all use
        // request code 0.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.HOUR, RBAppConstants.kLocalNotificationTimer1);
        Intent receiverIntent = new Intent(context, AlarmReceiver.class);
        receiverIntent.setAction(context.getPackageName() + ".offlinebroadcast");
        receiverIntent.putExtra("notification_text", RBAppConstants.kLocalNotificationText1);
        receiverIntent.putExtra("notification_title", RBAppConstants.kLocalNotificationTitle1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        cal2.add(Calendar.HOUR, RBAppConstants.kLocalNotificationTimer2);
        Intent receiverIntent2 = new Intent(context, AlarmReceiver.class);
        receiverIntent2.setAction(context.getPackageName() + ".offlinebroadcast2");
        receiverIntent2.putExtra("notification_text", RBAppConstants.kLocalNotificationText2);
        receiverIntent2.putExtra("notification_title", RBAppConstants.kLocalNotificationTitle2);

        Calendar cal3 = Calendar.getInstance();
        cal3.setTimeInMillis(System.currentTimeMillis());
        cal3.add(Calendar.HOUR, RBAppConstants.kLocalNotificationTimer3);
        Intent receiverIntent3 = new Intent(context, AlarmReceiver.class);
        receiverIntent3.setAction(context.getPackageName() + ".offlinebroadcast3");
        receiverIntent3.putExtra("notification_text", RBAppConstants.kLocalNotificationText3);
        receiverIntent3.putExtra("notification_title", RBAppConstants.kLocalNotificationTitle3);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // All three alarms are cancelled before being set, so every call restarts the countdowns
        // from the current time.
        alarmMgr.cancel(sender);
        PendingIntent sender2 = PendingIntent.getBroadcast(context, 0, receiverIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(sender2);
        PendingIntent sender3 = PendingIntent.getBroadcast(context, 0, receiverIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(sender3);

        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), sender2);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal3.getTimeInMillis(), sender3);
    }

    /**
     * XOREncode and XORDecode use the default charset for both the text and the key.
     */
    public static String XOREncode(String in, String key) {
        byte[] inUtf8 = in.getBytes();
        byte[] keyUtf8 = key.getBytes();
        byte[] encoded = xorWithKey(inUtf8, keyUtf8);
        return base64Encode(encoded);
    }

    public static String XORDecode(String in, String key) {
        byte[] inUtf8 = base64Decode(in);
        byte[] keyUtf8 = key.getBytes();
        byte[] decoded = xorWithKey(inUtf8, keyUtf8);
        return new String(decoded);
    }

    /**
     * Any failure returns ""; on success the digest's 20 bytes give 40 uppercase hex characters.
     */
    public static String hashHmac(String in, String key) {
        String source = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            mac.init(secret);
            byte[] digest = mac.doFinal(in.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // The 0xFF mask turns a signed byte into 0 to 255, so byte -1 prints as "FF"
                // rather than a negative value.
                hexString.append(String.format("%02X", 0xFF & digest[i]));
            }
            source = hexString.toString();
        }catch(Exception e){

        }

        return source;

    }

    /**
     * Byte i is XORed with key byte i % key.length, so a 5-byte input with a 2-byte key uses key
     * bytes 0,1,0,1,0; an empty key throws ArithmeticException whenever the input is not empty.
     */
    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ key[i%key.length]);
        }
        return out;
    }

    private static byte[] base64Decode(String in) {
        // Base64.DEFAULT accepts the line breaks that base64Encode inserts.
        return Base64.decode(in, Base64.DEFAULT);
    }

    private static String base64Encode(byte[] in) {
        // With Base64.DEFAULT the output is wrapped into lines and ends with a newline.
        return Base64.encodeToString(in, Base64.DEFAULT);
    }
}
