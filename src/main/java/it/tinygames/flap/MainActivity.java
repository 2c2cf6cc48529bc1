/*
 * Forwards each Activity lifecycle and state callback to an RBActivityManager created in onCreate,
 * always after calling the superclass method.
 */
package it.tinygames.flap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.galsatia.redbitsdk.RBActivityManager;

/**
 * The launcher activity: hands each lifecycle call to the SDK's activity manager.
 */
public class MainActivity extends Activity
{
    private RBActivityManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Super must run first, because an Activity that skips super.onCreate throws; the manager
        // is then handed an activity that is already set up.
        super.onCreate(savedInstanceState);
        // Must come before every other forward, since each later override dereferences manager and
        // would throw NullPointerException if it were unset.
        manager = RBActivityManager.instantiate(this);
        manager.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        manager.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        manager.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        manager.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        manager.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        manager.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The superclass writes the view state into outState first, and the manager then receives
        // the same bundle.
        super.onSaveInstanceState(outState);
        manager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        manager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        manager.onWindowFocusChanged(hasFocus);
    }
}
