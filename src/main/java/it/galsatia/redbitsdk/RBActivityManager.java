/*
 * Keeps one shared object that the host activity forwards its lifecycle callbacks to. instantiate
 * must run before getInstance returns anything but null, and onCreate must run before onResume,
 * which uses the alert view it creates. A url from launch or new-intent extras is stored by
 * checkPushData and opened once on the next onResume. Otherwise onResume shows any pending alert
 * and interstitial. Default shared preferences record the first-run flag, the first launch time
 * and the pause time across sessions.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;

import java.util.Timer;
import java.util.TimerTask;

public class RBActivityManager
{
    /**
     * Stays null until instantiate is first called, because getInstance never creates it.
     */
    private static RBActivityManager instance = null;
    private Activity activity;
    /**
     * Set together with urlToOpen by checkPushData, and cleared by onResume once the url has been
     * opened.
     */
    private boolean openUrl = false;
    private String urlToOpen;

    /**
     * Filled in onCreate from the default display metrics, and 0 until then.
     */
    private int screenWidth, screenHeight;
    /**
     * Set only by setRealDeviceSizeInPixels, which getScreenInches calls first, so both are 0
     * until then.
     */
    private int screenWidthPixel, screenHeightPixel;


    /**
     * Null until onCreate, which is why onResume and onStop check it before use.
     */
    private AdManager internalInterstitialManager;
    private RBPushManager pushManager;


    private boolean popupDisplayed = false;
    private boolean interstitialDisplayed = false;
    private boolean interstitialOnScreen = false;

    /**
     * Mirrors the rb_isFirstExecution preference read in onCreate. Every onStop writes that
     * preference as false, so only sessions before the first stop see true.
     */
    private boolean isFirstExecution = true;

    private RBCustomAlertView rbCustomAlertView;

    //Google Analytics
    private Tracker gaTracker;
    private Timer gaTimer;
    private TimerTask gaScreenTask;
    private String gaScreenName = "Start";
    private long startTime;
    private FirebaseAnalytics mFirebaseAnalytics;

    private RBActivityManager(Activity activity)
    {
        this.activity = activity;
    }

    public static RBActivityManager getInstance()
    {
        return instance;
    }

    /**
     * Method that that instatiates the singleton of the class, or hands it a new activity that
     * replaces a destroyed one
     *
     * @param activity The main activity from which launch other activities
     */
    public static RBActivityManager instantiate(Activity activity)
    {
        // A repeat call keeps every field of the existing instance, including any pending url, and
        // only swaps in the new activity so later calls use it.
        if (instance == null)
        {
            instance = new RBActivityManager(activity);
        }
        instance.activity = activity;

        return instance;
    }

    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        // Extras of the launching intent are checked here, and onNewIntent repeats the check for
        // intents delivered later.
        Bundle bundle = activity.getIntent().getExtras();

        checkPushData(bundle);

        FirebaseApp.initializeApp(activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        //Qualsiasi cosa che deve essere inizializzata appena avviata l'app,
        //non durante il gioco.
        pushManager = RBPushManager.getInstance(activity);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.screenWidth = displaymetrics.widthPixels;
        this.screenHeight = displaymetrics.heightPixels;


        // Makes the hardware volume keys control the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        this.isFirstExecution = settings.getBoolean("rb_isFirstExecution", true);

        // The launch time is written on each onCreate until an onStop clears the flag, so it holds
        // the start time of a session before the first stop.
        if (isFirstExecution)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("rb_appExecutionTime", System.currentTimeMillis());
            editor.commit();
        }


        this.internalInterstitialManager = new AdManager(this.activity);

        // Must be set before onResume, whose else branch calls it without a null check.
        rbCustomAlertView = RBCustomAlertView.getInstance(activity);
        rbCustomAlertView.init();
    }

    public void onStart()
    {

    }

    public void onResume()
    {
        RBUtils.debugLog("onResume check urlToOpen " + urlToOpen);
        // A url key holding a null value leaves openUrl true but urlToOpen null, so that case
        // falls through to the alert and interstitial branch.
        if (openUrl && urlToOpen != null)
        {
            // The url is copied and the fields are cleared before opening it, so a later onResume
            // does not open the same url again.
            String url = urlToOpen;
            openUrl = false;
            urlToOpen = null;
            RBUtils.trackCrossPromotion(activity, "Push", url);
            RBUtils.openUrl(activity, url);
        }
        else
        {
            // The alert and interstitial are only considered when no push url is pending.
            rbCustomAlertView.displayAlertViewIfNeeded();

            if (this.internalInterstitialManager != null)
            {
                this.internalInterstitialManager.updateDataIfNeeded();
                this.internalInterstitialManager.showInterstitialIfNeeded();
            }

        }
    }

    public void onPause()
    {
        // commit writes synchronously, so the pause time is stored by the time onPause returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putLong("ON_PAUSE_TIME", System.currentTimeMillis());
        editor.commit();
    }

    public void onStop()
    {
        // setFirstExecution is reached only with a connected network. Offline, the ad manager is
        // left untouched.
        if (isNetworkAvailable())
        {
            if (this.internalInterstitialManager != null)
            {
                this.internalInterstitialManager.setFirstExecution();
            }
        }

        if (RBAppConstants.kEnableLocalNotifications)
        {
            RBUtils.scheduleLocalNotifications(activity);
        }

        if(gaTimer != null)
        {
            gaTimer.cancel();
            gaTimer = null;
        }

        // Written on every stop. After that, onCreate reads false and no longer records a launch
        // time.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("rb_isFirstExecution", false);
        editor.commit();
    }

    protected void onDestroy()
    {
        // System.exit ends the whole process, not only this activity, so every other component
        // running in it stops too.
        System.exit(0);
    }

    public void onNewIntent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        checkPushData(bundle);
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {

    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {

    }

    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus)
    {

    }

    private void checkPushData(Bundle bundle)
    {
        // Check if we have to open an url from push
        // notification. Now only 'url' field is supported
        if (bundle != null && bundle.containsKey("url"))
        {
            openUrl = true;
            urlToOpen = bundle.getString("url");
        }
    }

    public boolean isNetworkAvailable()
    {
        // A null active network counts as unavailable, and so does a network that exists but is
        // not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void scheduleGAScreenHit()
    {

    }

    public void sendGAScreenView()
    {

    }

    public void setPopupDisplayed(boolean newValue)
    {
        this.popupDisplayed = newValue;
    }

    public void setInterstitialDisplayed(boolean newValue)
    {
        this.interstitialDisplayed = newValue;
    }

    void setRealDeviceSizeInPixels()
    {
        WindowManager windowManager = activity.getWindowManager();

        Display display = windowManager.getDefaultDisplay();

        // Starts from the display-metrics size taken in onCreate. If neither version branch
        // applies or succeeds, these values stay.
        screenWidthPixel = screenWidth;
        screenHeightPixel = screenHeight;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
        {
            try
            {
                screenWidthPixel = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenHeightPixel = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception ignored)
            {
            }
        }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17)
        {
            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                screenWidthPixel = realSize.x;
                screenHeightPixel = realSize.y;
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    public double getScreenInches()
    {
        // Refreshes the pixel fields first, so the result uses the full panel size where the
        // platform reports it.
        setRealDeviceSizeInPixels();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal from pixels over dots per inch on each axis. At 1080 by 1920 pixels and 432 dpi
        // on both axes, the sides are 2.5 and about 4.44 inches, and sqrt(6.25 + 19.75) is about
        // 5.1.
        double x = Math.pow(screenWidthPixel / dm.xdpi, 2);
        double y = Math.pow(screenHeightPixel / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }

    public Activity getActivity()
    {
        return activity;
    }

    public int getScreenWidthPixel()
    {
        return screenWidthPixel;
    }

    public int getScreenHeightPixel()
    {
        return screenHeightPixel;
    }

    public boolean isInterstitialOnScreen()
    {
        return interstitialOnScreen;
    }

    public String getGAScreenName()
    {
        return gaScreenName;
    }

    public void setGAScreenName(String gaScreenName)
    {
        this.gaScreenName = gaScreenName;
    }
}
