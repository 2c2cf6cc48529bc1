package it.tinygames.flap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import example.studio.StudioServer;
import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.RBCustomAlertView;
import it.galsatia.redbitsdk.RBPushManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests: the app as its host starts it, with the singletons of the SDK and of the
 * stand-ins new for each test, and AsyncTasks run at once.
 */
@RunWith(FlapTest.Runner.class)
public abstract class FlapTest {
    public static class Runner extends RobolectricTestRunner {
        static {
            // The studio stand-in serves with the JDK's TLS, which fails once Robolectric has put
            // Conscrypt first, unless it is set up before.
            try {
                SSLContext.getDefault().createSSLEngine();
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // httpclient's org.apache.http, not android-all's stripped copy; one studio server.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                    .doNotAcquirePackage("example.studio.")
                    .build();
        }
    }

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void newApp() throws Exception {
        newProcess();
        forgetSingletons(FirebaseInstanceId.class, FirebaseMessaging.class, GoogleAnalytics.class);
        StudioServer.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Forgets the SDK's singletons, as a new process of the app would start; preferences stay. */
    protected static void newProcess() throws Exception {
        forgetSingletons(RBActivityManager.class, RBCustomAlertView.class, RBPushManager.class);
    }

    private static void forgetSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Launches MainActivity as the launcher does and brings it to the front. */
    protected ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, if it is still showing. */
    protected static Dialog showingDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(app).newTracker("UA-XXXXXXXX-X").getHits();
    }

    protected Intent nextStartedActivity() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
