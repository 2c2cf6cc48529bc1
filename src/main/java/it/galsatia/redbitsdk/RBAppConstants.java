/*
 * Compile-time settings read across the SDK: remote endpoints, app identity, ad frequency,
 * analytics and display switches, and three sets of local notification title, text and timer. Only
 * kAppName and kEnableLocalNotifications are read in the code here.
 */
package it.galsatia.redbitsdk;

public class RBAppConstants
{
    public static final boolean isTinyGames = true;

    public static final String kRemoteConfigUrl = "http://cloud.gamestudio.example/product/generic/remote_config.php";

    public static final boolean kUseRBAppButtons = false;
    public static final boolean kForceInternalSplash = false;


    public static final String kCheckPopupUrl = "http://cloud.gamestudio.example/product/checkver.php";


    public static final String kSDKVersion = "2.0.6";
    /**
     * Used as the title of every notification posted by LocalNotificationReceiver.
     */
    public static final String kAppName = "Fatal Flap";

    public static final String kAppShortName = "FLPGMA";

    public static final long kDefaultInternalInterstitialFrequency = 1500;

    public static final long kInternalInterstitialInterval = 30;

    public static final boolean kForceImmersiveMode = false;

    public static final boolean kPreventAutoDimming = false;

    // Google Analytics
    public static final boolean kEnableGoogleAnalytics = false;
    public static final String kGATrackingId = "YOUR_GA_TRACKING_ID";
    public static final String kGACrossPromotionTrackingId = "YOUR_GA_CROSS_PROMOTION_TRACKING_ID";


    public static final int RBAppIconsMax = 2;


    public static final boolean debugLog = false;


    /**
     * Checked in RBActivityManager.onStop before local notifications are scheduled.
     */
    public static final boolean kEnableLocalNotifications = true;
    public static final String kLocalNotificationTitle1 = "Fatal Flap";
    /**
     * The three timers are 168, 336 and 504, the first, second and third multiples of 168. Each is
     * paired with the title and text of the same number.
     */
    public static final int kLocalNotificationTimer1 = 168;
    public static final String kLocalNotificationText1 = "Come back playing Fatal Flap!";
    public static final String kLocalNotificationTitle2 = "Fatal Flap";
    public static final int kLocalNotificationTimer2 = 336;
    public static final String kLocalNotificationText2 = "Come back playing Fatal Flap!";
    public static final String kLocalNotificationTitle3 = "Fatal Flap";
    public static final int kLocalNotificationTimer3 = 504;
    public static final String kLocalNotificationText3 = "Come back playing Fatal Flap!";

    /**
     * This is the only non-final field here, so it can be changed at run time. 3 * 60 * 1000
     * evaluates to 180000.
     */
    public static long kJsonCacheLimit = 3 * 60 * 1000;
    public static final String kRBAppButtonsUrl = "http://cloud.gamestudio.example/product/generic/remote.php";
    public static final String kAdHocPromotionsUrl = "http://cloud.gamestudio.example/service/1/?";
    public static final String debugTag = "rbdebug";

    public static final int kGATimer = 120;

}
