/*
 * Hosts the app's main screen: it swaps fragments in a container (and, when the layout has one, a
 * side-menu pane), runs the options menu and back navigation, and turns app-wide broadcasts into
 * UI actions. Six receivers are registered in onPostResume and unregistered in onPause. The
 * resumed flag, set and cleared in those same two callbacks, gates login, back, menu and fragment
 * changes. Login prompting flows from onPostResume through a delayed LoginRequiredNotification
 * into login(). Image-picker results use the target kept in resultBundle to update panel or floor
 * settings. The nested SimpleDialog reports its button taps back as broadcasts.
 */
package com.siemens.spclib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.adapters.ExtendedPropertyListAdapter;
import com.siemens.spclib.fragments.AcceptanceDialogFragment;
import com.siemens.spclib.fragments.FloorplanListViewFragment;
import com.siemens.spclib.fragments.LoginDialogFragment;
import com.siemens.spclib.fragments.LogoutDialogFragment;
import com.siemens.spclib.fragments.SimpleDialogFragment;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.DemoModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SettingsManager;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.model.SystemUserNotifications;
import com.siemens.spclib.utils.FileUtils;
import com.siemens.spclib.utils.FragmentUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity
    implements FragmentManager.OnBackStackChangedListener, SimpleDialogFragment.OnDialogDismissedListener {

  /**
   * Key under which the caller stores the panel id as a String before launching the site-symbol
   * picker; onActivityResult reads it back from resultBundle.
   */
  public static final String BUNDLE_INDEX = "index";
  public static final String BUNDLE_POS_X = "posX";
  public static final String BUNDLE_POS_Y = "posY";
  /**
   * Key for the int floor position used by the map-image picker; it indexes the "floors" list in
   * the site settings.
   */
  public static final String BUNDLE_ITEM_ID = "itemId";

  /**
   * Request code for push-notification dialogs; onDialogDismissed acts only when it receives this
   * value with RESULT_OK.
   */
  public static final int DIALOG_REQUEST_CODE_PUSH_NOTIFICATION_RECEIVED = 1;

  /**
   * Picker request codes, compared in onActivityResult after the incoming code is masked to its
   * low 16 bits.
   */
  public static final int ACTIVITY_RESULT_PICK_IMAGE_FOR_MAP = 1;
  public static final int ACTIVITY_RESULT_PICK_IMAGE_FOR_SITE_SYMBOL = 2;

  /**
   * Target of a pending image pick (panel index or floor item id). It is saved in
   * onSaveInstanceState and restored in onCreate, so a result that arrives after the activity is
   * recreated still finds its target.
   */
  public Bundle resultBundle;

  /**
   * True between onPostResume and onPause. Fragment commits and dialogs are gated on it, because
   * committing a transaction after the state has been saved throws.
   */
  public boolean resumed;

  public void setResultBundle(Bundle resultBundle) {
    this.resultBundle = resultBundle;
  }

  /**
   * Model parsing finished, so invalidateOptionsMenu makes onPrepareOptionsMenu recompute the
   * login/logout and messages items.
   */
  public BroadcastReceiver modelFinishedReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      invalidateOptionsMenu();
    }
  };
  /**
   * Passing a null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, which returns
   * to the root fragments added in onCreate.
   */
  public BroadcastReceiver accountStateChangedReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  };
  public BroadcastReceiver loginRequiredReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      login();
    }
  };
  public BroadcastReceiver modelDidChangeReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      MainActivity.handleModelDidChange(MainActivity.this);
    }
  };
  /**
   * Builds the error dialog straight from the intent extras. A missing button extra gives null,
   * and SimpleDialog.newInstance then leaves out that button. The dialog is not cancelable, so the
   * user must press one of the offered buttons.
   */
  public BroadcastReceiver modelErrorReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      SimpleDialog dialog = SimpleDialog.newInstance(intent.getStringExtra("ModelErrorTitle"),
          intent.getStringExtra("ModelErrorMessage"), intent.getStringExtra("ModelPositiveButtonTitle"),
          intent.getStringExtra("ModelNegativeButtonTitle"));
      dialog.setCancelable(false);
      dialog.show(MainActivity.this.getSupportFragmentManager(), "SimpleDialog");
    }
  };

  /**
   * Copies the push payload into the dialog's arguments so that onDialogDismissed can read the
   * type, registration id, notification id and title back from the dismissed fragment.
   */
  public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String title = intent.getStringExtra("title");
      String registrationId = intent.getStringExtra("registrationId");
      String systemUserNotificationId = intent.getStringExtra("systemUserNotificationId");
      int type = intent.getIntExtra("type", 0);
      SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, intent.getStringExtra("message"),
          intent.getStringExtra("ModelNegativeButtonTitle"), null,
          intent.getStringExtra("ModelPositiveButtonTitle"));
      // Sets the dialog's target request code to the push-notification constant without a target
      // fragment, so the request code travels with the dialog to onDialogDismissed.
      dialog.setTargetFragment(null, DIALOG_REQUEST_CODE_PUSH_NOTIFICATION_RECEIVED);
      dialog.getArguments().putString("title", title);
      dialog.getArguments().putString("registrationId", registrationId);
      dialog.getArguments().putString("systemUserNotificationId", systemUserNotificationId);
      dialog.getArguments().putInt("type", type);
      dialog.show(MainActivity.this.getSupportFragmentManager(), "SimpleDialogFragment");
    }
  };

  /**
   * Static entry point used by modelDidChangeReceiver; it only delegates to popToSiteFragment on
   * the given activity.
   */
  public static void handleModelDidChange(MainActivity activity) {
    activity.popToSiteFragment();
  }

  /**
   * A layout with a side menu names its site entry "showSiteSummary", and the single-pane layout
   * names it "showSite". Popping inclusively removes that entry and everything above it. If no
   * entry has that name, nothing is popped.
   */
  public final void popToSiteFragment() {
    if (findViewById(R.id.sidemenu) != null) {
      getSupportFragmentManager().popBackStackImmediate("showSiteSummary", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } else {
      getSupportFragmentManager().popBackStackImmediate("showSite", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  /**
   * Acts only while resumed and when the current model is a PortalModel. It clears
   * shouldAskForLogin first, so later resumes do not prompt again unless that flag is set anew. A
   * pending acceptance takes priority, then existing credentials trigger a refresh of "panels",
   * and otherwise the login dialog opens. The fragment tag checks keep a second copy of a dialog
   * from being stacked.
   */
  public void login() {
    SiteModel model = AppModel.getInstance().getCurrentModel();
    if (model instanceof PortalModel && resumed) {
      PortalModel portalModel = (PortalModel) model;
      portalModel.setShouldAskForLogin(false);
      if (CommonApplication.getInstance().nextAcceptanceIdentifier() != null) {
        if (getSupportFragmentManager().findFragmentByTag("Acceptance") == null) {
          AcceptanceDialogFragment dialogFragment = new AcceptanceDialogFragment();
          dialogFragment.show(getSupportFragmentManager(), "Acceptance");
        }
      } else if (portalModel.hasCredentials()) {
        model.refresh("panels");
      } else {
        if (getSupportFragmentManager().findFragmentByTag("Login") == null) {
          LoginDialogFragment dialogFragment = new LoginDialogFragment();
          dialogFragment.show(getSupportFragmentManager(), "Login");
        }
      }
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    CommonApplication.getInstance().startActivityTransitionTimer();
    // Only the lower 16 bits carry the activity's own request code
    int resolvedRequestCode = 0xFFFF & requestCode;
    String error = null;
    // Example: an incoming code of 0x00010002 masks to 2 and lands in this site-symbol branch.
    if (resolvedRequestCode == ACTIVITY_RESULT_PICK_IMAGE_FOR_SITE_SYMBOL) {
      if (resultCode == Activity.RESULT_CANCELED) {
        error = getString(R.string.str_cancelled_by_user);
      } else if (resultData == null) {
        error = getString(R.string.str_no_image_data);
      } else {
        Uri imageUri = resultData.getData();
        // Both a picked image URI and a stored panel index are needed. Without either one, an
        // error string describing both values is built instead.
        if (imageUri != null && resultBundle != null && resultBundle.containsKey(BUNDLE_INDEX)) {
          String index = resultBundle.getString(BUNDLE_INDEX);
          Uri scaledImageUri = FileUtils.uriForScaledImageFromUri(imageUri,
              ExtendedPropertyListAdapter.SITE_IMAGE_SIDE_LENGTH, ExtendedPropertyListAdapter.SITE_IMAGE_SIDE_LENGTH, this);
          if (scaledImageUri != null) {
            // Reads the panel's settings map, sets "siteImage" to the scaled copy's URI, writes
            // the map back, and tells property lists to refresh.
            Map panelSettings = AppModel.getInstance().getPanelSettingsForId(index);
            panelSettings.put("siteImage", scaledImageUri.toString());
            AppModel.getInstance().setPanelSettingsForId(index, panelSettings);
            sendBroadcast(new Intent("PropertyListChangedNotification"));
          } else {
            error = "Could not scale image for panel id " + index;
          }
        } else {
          error = String.format("Invalid imageUri (%s) or bundle (%s)", imageUri,
              resultBundle != null ? resultBundle.toString() : "null");
        }
      }
      // The error dialog is posted 500 ms later instead of shown at once. onActivityResult runs
      // before onResume, so at this point resumed is still false.
      if (error != null) {
        final String finalError = error;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            SimpleDialog dialog = SimpleDialog.newInstance(MainActivity.this.getString(R.string.str_choose_image),
                finalError, MainActivity.this.getString(R.string.str_ok), null);
            dialog.show(MainActivity.this.getSupportFragmentManager(), "SimpleDialog");
          }
        }, 500);
      }
    } else if (resolvedRequestCode == ACTIVITY_RESULT_PICK_IMAGE_FOR_MAP) {
      if (resultCode == Activity.RESULT_CANCELED) {
        error = getString(R.string.str_cancelled_by_user);
      } else if (resultData == null) {
        error = getString(R.string.str_no_image_data);
      } else {
        Uri imageUri = resultData.getData();
        // Both a picked image URI and a stored floor item id are needed. Without either one, an
        // error string describing both values is built instead.
        if (imageUri != null && resultBundle != null && resultBundle.containsKey(BUNDLE_ITEM_ID)) {
          Map siteSettings = AppModel.getInstance().getCurrentModel().siteSettings();
          List floorsArray = (List) siteSettings.get("floors");
          int itemId = resultBundle.getInt(BUNDLE_ITEM_ID);
          // The floor map lives inside siteSettings, so the puts below change siteSettings in
          // place, and setSiteSettings then stores the whole map.
          Map floor = (Map) floorsArray.get(itemId);
          // Two scaled copies are made, one full-size and one preview. The floor is updated only
          // when both succeed; otherwise neither key changes and an error is reported.
          Uri originalImageUri = FileUtils.uriForScaledImageFromUri(imageUri,
              FloorplanListViewFragment.MAP_IMAGE_SIDE_LENGTH, FloorplanListViewFragment.MAP_IMAGE_SIDE_LENGTH, this);
          Uri previewImageUri = FileUtils.uriForScaledImageFromUri(imageUri,
              FloorplanListViewFragment.MAP_PREVIEW_IMAGE_SIDE_LENGTH, FloorplanListViewFragment.MAP_PREVIEW_IMAGE_SIDE_LENGTH, this);
          if (originalImageUri != null && previewImageUri != null) {
            floor.put("mapImage", originalImageUri.toString());
            floor.put("mapImagePreview", previewImageUri.toString());
            AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);
          } else {
            error = "Could not scale image for item id " + itemId;
          }
        } else {
          error = String.format("Invalid imageUri (%s) or bundle (%s)", imageUri,
              resultBundle != null ? resultBundle.toString() : "null");
        }
      }
      if (error != null) {
        final String finalError = error;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            SimpleDialog dialog = SimpleDialog.newInstance(MainActivity.this.getString(R.string.str_change_map_image),
                finalError, MainActivity.this.getString(R.string.str_ok), null);
            dialog.show(MainActivity.this.getSupportFragmentManager(), "SimpleDialog");
          }
        }, 500);
      }
    }
  }

  /**
   * Back is ignored while not resumed. Otherwise it pops one fragment, and it leaves the default
   * behaviour for the empty stack.
   */
  @Override public void onBackPressed() {
    if (resumed) {
      if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
        super.onBackPressed();
      } else {
        getSupportFragmentManager().popBackStack();
      }
    }
  }

  /**
   * The up arrow appears whenever anything is on the back stack, and the title resets to the app
   * name once the stack is empty. onCreate calls this once to set the initial state.
   */
  @Override public void onBackStackChanged() {
    if (getSupportActionBar() != null) {
      int count = getSupportFragmentManager().getBackStackEntryCount();
      getSupportActionBar().setDisplayHomeAsUpEnabled(count > 0);
      if (count == 0) {
        setTitle(R.string.app_long_name);
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
      toolbarTitle.setTextColor(ContextCompat.getColor(this,R.color.bar_font_color));
      toolbarTitle.setTypeface(CommonApplication.getHeaderTypeface());
    }

    // Initial fragments are added only on a fresh start. After recreation the fragment manager
    // restores them itself, and only resultBundle needs reloading.
    if (savedInstanceState == null) {
      // A side-menu pane means the two-pane layout: navigation goes on the left, and a "showEmpty"
      // placeholder goes in the container. The single-pane layout starts with the site list.
      if (findViewById(R.id.sidemenu) != null) {
        Fragment fragment = FragmentUtils.fragmentForIdentifier("showNavigation", null, this);
        if (fragment != null) {
          getSupportFragmentManager().beginTransaction().replace(R.id.sidemenu, fragment, "showNavigation").commit();
        }
        fragment = FragmentUtils.fragmentForIdentifier("showEmpty", null, this);
        if (fragment != null) {
          getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "showEmpty").commit();
        }
      } else if (findViewById(R.id.container) != null) {
        Fragment fragment = FragmentUtils.fragmentForIdentifier("showSites", null, this);
        if (fragment != null) {
          getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "showSites").commit();
        }
      }
    } else {
      resultBundle = savedInstanceState.getBundle("resultBundle");
    }
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    onBackStackChanged();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Runs only for an accepted push-notification dialog. A demo model is first swapped for the
   * portal model and the view is popped back to the site.
   */
  @Override public void onDialogDismissed(Fragment fragment, int requestCode, int resultCode) {
    if (resultCode == Activity.RESULT_OK && requestCode == DIALOG_REQUEST_CODE_PUSH_NOTIFICATION_RECEIVED) {
      if (AppModel.getInstance().getCurrentModel() instanceof DemoModel) {
        AppModel.getInstance().setCurrentModel(AppModel.getInstance().getPortalModel());
        popToSiteFragment();
      }
      int type = fragment.getArguments().getInt("type", 0);
      // Type 0 stores the registration id and sets shouldAskForLogin, so the next onPostResume
      // posts LoginRequiredNotification. It then restarts this activity with
      // FLAG_ACTIVITY_CLEAR_TOP.
      if (type == 0) {
        String registrationId = fragment.getArguments().getString("registrationId");
        AppModel.getInstance().getPortalModel().setPushRegId(registrationId);
        AppModel.getInstance().getPortalModel().setShouldAskForLogin(true);
        AppModel.getInstance().setCurrentModel(AppModel.getInstance().getPortalModel());
        Intent loginIntent = new Intent(this, MainActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent);
      } else if (type == 1) {
        String systemUserNotificationId = fragment.getArguments().getString("systemUserNotificationId");
        AppModel.getInstance().getPortalModel().setPushSystemUserNotificationTitle(fragment.getArguments().getString("title"));
        showScreenForMessageWithId(systemUserNotificationId);
      }
    }
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.i("SPC", "MainActivity.onNewIntent() received bundle info " + intent.getExtras());
  }

  /**
   * Home pops one level when there is something to pop. Login, logout and refresh are handled
   * directly and return true. Navigation items fall through to the shared block below and end by
   * returning false.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (resumed) {
      int id = item.getItemId();
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      if (id == android.R.id.home && supportFragmentManager.getBackStackEntryCount() > 0) {
        supportFragmentManager.popBackStack();
        return true;
      }
      // The "identifier" argument of the fragment currently in the container, used below to avoid
      // reopening the screen that is already shown.
      String identifier = null;
      Fragment fragment = supportFragmentManager.findFragmentById(R.id.container);
      if (fragment != null && fragment.getArguments() != null) {
        identifier = fragment.getArguments().getString("identifier");
      }
      String newIdentifier = null;
      boolean shouldAddBackstack = true;
      if (id == R.id.menu_register) {
        newIdentifier = "showRegister";
      } else if (id == R.id.menu_login) {
        if (CommonApplication.getInstance().nextAcceptanceIdentifier() != null) {
          if (getSupportFragmentManager().findFragmentByTag("Acceptance") == null) {
            AcceptanceDialogFragment dialogFragment = new AcceptanceDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "Acceptance");
          }
        } else {
          if (getSupportFragmentManager().findFragmentByTag("Login") == null) {
            LoginDialogFragment dialogFragment = new LoginDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "Login");
          }
        }
        return true;
      } else if (id == R.id.menu_logout) {
        LogoutDialogFragment dialogFragment = new LogoutDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "Logout");
        return true;
      } else if (id == R.id.menu_sites) {
        newIdentifier = "showSites";
        shouldAddBackstack = false;
      } else if (id == R.id.menu_settings) {
        newIdentifier = "showSettings";
      } else if (id == R.id.menu_messages) {
        newIdentifier = "showMessages";
      } else if (id == R.id.menu_info) {
        newIdentifier = "showInfo";
      } else if (id == R.id.menu_refresh) {
        AppModel.getInstance().getPortalModel().refresh("panels");
        return true;
      }

      // Example: choosing Settings while "showSettings" is already in the container does nothing.
      // Other screens are pushed under their identifier, which is the name onPrepareOptionsMenu
      // and popToSiteFragment match on.
      if (newIdentifier != null && !newIdentifier.equals(identifier)) {
        if (!shouldAddBackstack) {
          supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Bundle arguments = new Bundle();
        arguments.putString("title", (String) item.getTitle());
        Fragment newFragment = FragmentUtils.fragmentForIdentifier(newIdentifier, null, this);
        if (newFragment != null) {
          FragmentTransaction transaction = supportFragmentManager.beginTransaction();
          transaction.replace(R.id.container, newFragment, newIdentifier);
          if (shouldAddBackstack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(newIdentifier);
          }
          transaction.commit();
        }
      }
    }
    return false;
  }

  /**
   * resumed is cleared before unregistering. unregisterReceiver throws IllegalArgumentException
   * for a receiver that is not registered, and the catch swallows it.
   */
  @Override public void onPause() {
    super.onPause();
    resumed = false;
    try {
      unregisterReceiver(modelErrorReceiver);
      unregisterReceiver(notificationReceiver);
      unregisterReceiver(modelFinishedReceiver);
      unregisterReceiver(accountStateChangedReceiver);
      unregisterReceiver(loginRequiredReceiver);
      unregisterReceiver(modelDidChangeReceiver);
    } catch (IllegalArgumentException e) {
      // Ignore
    }
    // Started here and in onActivityResult; onPostResume stops it and reads wasInBackground.
    CommonApplication.getInstance().startActivityTransitionTimer();
  }

  @Override public void onPostResume() {
    super.onPostResume();
    resumed = true;
    // A locked app sends the user to SplashActivity with the "appLock" extra. The rest of resume
    // still runs here.
    if (AppModel.getInstance().isAppIsLocked()) {
      Intent intent = new Intent(this, SplashActivity.class);
      intent.putExtra("appLock", true);
      startActivity(intent);
    }

    // All six receivers are registered as not exported, so broadcasts from other apps do not reach
    // them. Each one is undone in onPause.
    ContextCompat.registerReceiver(this, modelErrorReceiver, new IntentFilter("ModelErrorNotification"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter("NotificationReceived"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, modelFinishedReceiver, new IntentFilter("ModelFinishedParsing"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, accountStateChangedReceiver,
        new IntentFilter("AccountStateChangedNotification"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, loginRequiredReceiver, new IntentFilter("LoginRequiredNotification"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, modelDidChangeReceiver, new IntentFilter("ModelDidChangeNotification"),
        ContextCompat.RECEIVER_NOT_EXPORTED);

    if (CommonApplication.getInstance().hockeyAppIdentifier() != null) {
      AppCenter.start(getApplication(), CommonApplication.getInstance().hockeyAppIdentifier(), Crashes.class);
    }
    PortalModel portalModel = AppModel.getInstance().getPortalModel();
    // The flag is copied before stopActivityTransitionTimer runs, and only this copy decides the
    // background branch below.
    boolean wasInBackground = CommonApplication.getInstance().wasInBackground;
    CommonApplication.getInstance().stopActivityTransitionTimer();
    if (wasInBackground) {
      // Returning from the background without credentials, and outside demo mode, resets the UI:
      // the back stack is emptied, cached panels are cleared, and property lists are told to
      // refresh.
      if (!portalModel.hasCredentials() && !(AppModel.getInstance().getCurrentModel() instanceof DemoModel)) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        portalModel.getPanels().clear();
        sendBroadcast(new Intent("PropertyListChangedNotification"));
      }
      portalModel.setShouldAskForLogin(!portalModel.isLoggedIn());
    }
    // The prompt is sent as a broadcast 500 ms later, after the receivers above are registered.
    // loginRequiredReceiver turns it into login(), which clears the flag again.
    if (portalModel.isShouldAskForLogin()) {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          sendBroadcast(new Intent("LoginRequiredNotification"));
        }
      }, 500);
    }
  }

  /**
   * Register and login show only when logged out, and logout only when logged in. Each item is
   * null-checked, so a menu resource without it still works.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    boolean loggedIn = AppModel.getInstance().getPortalModel().isLoggedIn();
    if (menu.findItem(R.id.menu_register) != null) {
      menu.findItem(R.id.menu_register).setVisible(!loggedIn);
    }
    if (menu.findItem(R.id.menu_login) != null) {
      menu.findItem(R.id.menu_login).setVisible(!loggedIn);
    }
    if (menu.findItem(R.id.menu_logout) != null) {
      menu.findItem(R.id.menu_logout).setVisible(loggedIn);
    }
    if (menu.findItem(R.id.menu_messages) != null) {
      boolean enabledUserNotifications = SettingsManager.getInstance().isEnableUserNotifications();
      // Messages also need the top back-stack entry to be a site-level screen. Example: with
      // "showSettings" on top the item is hidden, and with an empty stack only the setting
      // decides.
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        FragmentManager.BackStackEntry backStackEntry =
            getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
        enabledUserNotifications &= backStackEntry.getName().equals("showSites") ||
            backStackEntry.getName().equals("showSite") || backStackEntry.getName().equals("showSiteSummary") ||
            backStackEntry.getName().equals("showEmpty");
      }
      menu.findItem(R.id.menu_messages).setVisible(enabledUserNotifications);
      int unreadMessagesCount = AppModel.getInstance().getCurrentModel().unreadMessagesCount();
      // The icon reflects the current model's unread count, whichever model is active.
      menu.findItem(R.id.menu_messages).setIcon(SystemUserNotifications.titleBarIconForCount(unreadMessagesCount));
    }
    return true;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored even when null; onCreate reads it back with getBundle.
    outState.putBundle("resultBundle", resultBundle);
  }

  @Override public void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
    toolbarTitle.setText(title);
  }

  /**
   * On API 23 and later, "showVerificationLive" without RECORD_AUDIO only requests the permission
   * and returns without showing the fragment. "showSettingsAddPanel" switches to the portal model
   * even if the fragment is not then committed. A fragment is pushed, under its identifier as the
   * back-stack name, only while resumed.
   */
  public void showFragment(Fragment fragment, String identifier) {
    if (identifier.equals("showVerificationLive")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        String audioPermission = Manifest.permission.RECORD_AUDIO;
        if (checkSelfPermission(audioPermission) != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[] { audioPermission }, 0);
          return;
        }
      }
    } else if (identifier.equals("showSettingsAddPanel")) {
      AppModel.getInstance().setCurrentModel(AppModel.getInstance().getPortalModel());
    }
    if (fragment != null && resumed) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.container, fragment, identifier);
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      transaction.addToBackStack(identifier);
      transaction.commit();
    }
  }

  /**
   * Appends a messages entry for the id under both "SYSTEM_USER_NOTIFICATION_ID" and "index". The
   * same id pushed twice adds two entries. A null stored title becomes an empty title for the
   * detail screen.
   */
  public void showScreenForMessageWithId(String systemUserNotificationId) {
    Map dictionary = new HashMap();
    dictionary.put("SYSTEM_USER_NOTIFICATION_ID", systemUserNotificationId);
    dictionary.put("index", systemUserNotificationId);
    AppModel.getInstance().getPortalModel().getMessages().add(dictionary);
    Bundle arguments = new Bundle();
    arguments.putString("container", "messages");
    arguments.putString("index", systemUserNotificationId);
    String title = AppModel.getInstance().getPortalModel().getPushSystemUserNotificationTitle();
    arguments.putString("title", title != null ? title : "");
    Fragment fragment = FragmentUtils.fragmentForIdentifier("showMessageDetail", arguments, this);
    showFragment(fragment, "showMessageDetail");
  }

  /**
   * Each button is added only if its title key is present in the arguments. A tap broadcasts
   * ModelErrorReplyNotification carrying the DialogInterface button constant (-1 for positive, -2
   * for negative) and a flag for which side was tapped.
   */
  public static class SimpleDialog extends DialogFragment {

    public static SimpleDialog newInstance(String title, String message, String positiveButtonMessage,
        String negativeButtonMessage) {
      SimpleDialog fragment = new SimpleDialog();
      Bundle bundle = new Bundle();
      bundle.putString("ModelErrorTitle", title);
      bundle.putString("ModelErrorMessage", message);
      // Null titles are left out of the bundle rather than stored, so containsKey in
      // onCreateDialog decides whether a button is shown at all.
      if (positiveButtonMessage != null) {
        bundle.putString("ModelPositiveButtonTitle", positiveButtonMessage);
      }
      if (negativeButtonMessage != null) {
        bundle.putString("ModelNegativeButtonTitle", negativeButtonMessage);
      }
      fragment.setArguments(bundle);
      return fragment;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("ModelErrorTitle"))
              .setMessage(getArguments().getString("ModelErrorMessage"));
      if (getArguments().containsKey("ModelPositiveButtonTitle")) {
        builder.setPositiveButton((String) getArguments().get("ModelPositiveButtonTitle"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("ModelErrorReplyNotification");
                intent.putExtra("ModelButtonIndex", which);
                intent.putExtra("ModelButtonIsPositive", true);
                getContext().sendBroadcast(intent);
              }
            });
      }
      if (getArguments().containsKey("ModelNegativeButtonTitle")) {
        builder.setNegativeButton((String) getArguments().get("ModelNegativeButtonTitle"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("ModelErrorReplyNotification");
                intent.putExtra("ModelButtonIndex", which);
                intent.putExtra("ModelButtonIsPositive", false);
                getContext().sendBroadcast(intent);
              }
            });
      }
      return builder.create();
    }
  }
}
