/*
 * Application subclass that stores the application context in a static field at startup and calls
 * initAnalytics; getGlobalTracker calls initAnalytics again while no tracker is held, then returns
 * the field.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.Tracker;

public class RedBitApp extends MultiDexApplication {
    private static Context context;
    private Tracker globalTracker;

    public void initAnalytics() {
    }

    @Override
    public void onCreate(){
        super.onCreate();
        RedBitApp.context = getApplicationContext();
        initAnalytics();
    }

    public Tracker getGlobalTracker() {
        if (globalTracker == null) {
            initAnalytics();
        }
        return globalTracker;
    }
}
