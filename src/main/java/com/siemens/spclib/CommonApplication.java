package com.siemens.spclib;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.firebase.client.Firebase;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.SettingsManager;
import com.siemens.spclib.push.CommonFirebaseMessagingService;
import com.siemens.spclib.push.PushNotifications;

/**
 * Android application state.
 */
public class CommonApplication extends Application {

  //////////////////////////////////////////////////////////////////////////////
  // BUILD CONFIGURATION SETTINGS
  //////////////////////////////////////////////////////////////////////////////

  public static final boolean FLEXML_COMPRESSION = true;

  public static final boolean USE_HOCKEY_APP = true;

  public static final boolean HOCKEY_APP_AUTO_UPLOAD_CRASHES = true;

  public static final boolean DEBUG_SHOW_PORTAL_URL_IN_LOGIN_DIALOG = false;

  //////////////////////////////////////////////////////////////////////////////
  // DEBUGGING FLAGS
  //////////////////////////////////////////////////////////////////////////////

  public static final String LOG_TAG = "SPC";
  public static CommonApplication instance = null;
  public static final boolean DEBUG_MESSAGES = true;
  public static final boolean DEBUG_LIVE_AUDIO = false;
  public static final boolean DEBUG_UI = false;
  public static final boolean DEBUG_SCREENSHOTS = false;
  public static final boolean DEBUG_FLEXML = false;
  public static final boolean TESTING_MODE = false;
  public static final boolean TESTING_MODE_NETWORK_VERBOSE = false;
  public static final boolean TESTING_MODE_NETWORK = false;

  /**
   * Customized fonts.
   */
  public static Typeface headerTypeface = null;
  public static Typeface plainTypeface = null;
  public static Typeface boldTypeface = null;

  public Handler backgroundTimerHandler;
  public Runnable backgroundTimerTask;
  public boolean wasInBackground;


  public static CommonApplication getInstance() {
    return instance;
  }

  public static Typeface getBoldTypeface() {
    return boldTypeface;
  }

  public static Typeface getHeaderTypeface() {
    return headerTypeface;
  }

  public static Typeface getPlainTypeface() {
    return plainTypeface;
  }

  public boolean useUserMessaging() { return true; }

  @Override
  public void onCreate() {
    super.onCreate();

    Firebase.setAndroidContext(this.getApplicationContext());

    // This runs before instance is assigned, so getInstance() still returns null during these
    // calls.
    PushNotifications.sharedInstance(getApplicationContext()).registerForNotifications();

    // Initialize application singleton.
    instance = this;

    // Initialize settings manager.
    SettingsManager.getInstance(getApplicationContext());

    // Setup application singleton at startup.
    AppModel.getInstance(this);

    // Load available fonts from the assets.
    // If no font name is given the typeface stays unset.
    String fontName;

    // > Plain
    fontName = getString(R.string.body_font_path);
    // An empty path leaves the typeface null, so the typeface getters can return null.
    if (fontName.length() > 0) {
      plainTypeface = Typeface.createFromAsset(getAssets(), fontName);
    }

    // > Bold
    fontName = getString(R.string.bold_font_path);
    if (fontName.length() > 0) {
      boldTypeface = Typeface.createFromAsset(getAssets(), fontName);
    }

    // > Header
    fontName = getString(R.string.bar_font_path);
    if (fontName.length() > 0) {
      headerTypeface = Typeface.createFromAsset(getAssets(), fontName);
    }

    CommonFirebaseMessagingService.createNotificationChannels(this);
  }

  /***
   * Called when app goes to background, begins a timer.
   * After the timer expires, the app is considered to be in background.
   */
  public void startActivityTransitionTimer() {
    // Cancel any pending timer first, so repeated calls leave at most one background task queued.
    if (backgroundTimerHandler != null) {
      backgroundTimerHandler.removeCallbacks(backgroundTimerTask);
      backgroundTimerHandler = null;
      backgroundTimerTask = null;
    }

    // Bound to the main looper, so the task runs on the UI thread whichever thread starts the
    // timer.
    backgroundTimerHandler = new Handler(Looper.getMainLooper());
    // The task is kept in a field so removeCallbacks can cancel it; if the app returns within 2000
    // ms, AppModel is never paused.
    backgroundTimerHandler.postDelayed(backgroundTimerTask = new Runnable() {
      @Override
      public void run() {
        wasInBackground = true;
        Log.v("SPC", "App goes to background");
        AppModel.getInstance().onPause();
      }
    }, 2000);
  }

  /***
   * Called when app comes to foreground, stops timer if present.
   */
  public void stopActivityTransitionTimer() {
    // Resume is only sent when the timer actually fired, so a quick switch between activities
    // triggers neither pause nor resume.
    if (wasInBackground) {
      Log.v("SPC", "App comes to foreground");
      AppModel.getInstance().onResume();
    }

    if (backgroundTimerHandler != null) {
      backgroundTimerHandler.removeCallbacks(backgroundTimerTask);
      backgroundTimerHandler = null;
      backgroundTimerTask = null;
    }
    // Cleared on every call so the next switch is not taken for a return from background.
    wasInBackground = false;
  }

  public boolean useVerificationInDemoSite() { return true; }

  /**
   * The identifier of the acceptance agreement to show the user.
   * Overwrite this method to provide other agreement names.
   */
  public String nextAcceptanceIdentifier() {
    return null;
  }

  /**
   * The HockeyApp identifier, or null if none is set.
   */
  public String hockeyAppIdentifier()
  {
    return null;
  }
}
