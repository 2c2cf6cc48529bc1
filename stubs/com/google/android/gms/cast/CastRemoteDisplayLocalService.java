/*
 * Stand-in for the Cast remote display service: a device, and the served Cast library lacks the
 * members that RemoteDisplayStopListener calls. It logs messages and keeps its display.
 */
package com.google.android.gms.cast;

import android.util.Log;
import android.view.Display;

public class CastRemoteDisplayLocalService {
    static final String TAG = "CastRemoteDisplay";
    private Display display;

    void zzdo(String message) {
        Log.d(TAG, message);
    }

    void zza(Display display) {
        this.display = display;
    }

    /** For tests: the display kept now. */
    Display getDisplay() {
        return display;
    }
}
