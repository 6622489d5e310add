package com.siemens.spclib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.SettingsManager;
import com.siemens.spclib.push.PushNotifications;

import org.junit.After;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.time.Duration;

/** Starts the app as the launcher does, and clears the app's singletons after each test. */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {

    /**
     * Installs the manifest's content providers before Application.onCreate, as Android does, and
     * the device's key store stand-in, as loaded in the sandbox that runs the test.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            sandbox.getRobolectricClassLoader().loadClass("keystorestub.AndroidKeyStoreProvider").getMethod("install").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** Starts the manifest's launcher activity. */
    protected static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one started last. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Launches the app and follows the splash screen to the main screen (no PIN set). */
    protected static MainActivity start() throws Exception {
        Activity splash = launch();
        idle(1600);
        return (MainActivity) next(splash);
    }

    /** The screen shown in the main activity's container. */
    protected static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetSingletons() {
        AppModel.instance = null;
        SettingsManager._instance = null;
        PushNotifications.instance = null;
        CommonApplication.instance = null;
    }
}
