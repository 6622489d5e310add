/*
 * Keeps one process-wide AppModel that owns the shared PortalModel, tracks which SiteModel is
 * current, and reacts to the app going to the background and coming back. onPause sends the
 * background broadcast, stops a running parse, schedules a logout and password clearing, records
 * the time and locks the app when a PIN hash exists. onResume initialises credentials and, after
 * more than a minute away, drops the current panel and asks for a panel refresh when the network
 * is up. Per-panel settings are JSON strings in the default shared preferences, keyed by
 * "panel.settings." plus the panel id. getInstance(Context) has to run first, because the
 * no-argument getInstance otherwise returns null.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppModel {
	
	/**
	 * Set lazily by getInstance(Context) and null until then.
	 */
	public static AppModel instance;
	
	public Context context;

    public PortalModel portalModel = null;
    /**
     * Starts as portalModel and is replaced by setCurrentModel or, for a demo, by
     * resetDemoSettings.
     */
    public SiteModel currentModel = null;
    
	public static final String APP_ENTER_BACKGROUND_NOTIFICATION = "AppEnterBackgroundNotification";
	public static final String APP_ENTER_FOREGROUND_NOTIFICATION = "AppEnterForegroundNotification";
	
	public static final String MODEL_ERROR_MESSAGE = "ModelErrorMessage";
	public static final String MODEL_ERROR_TITLE= "ModelErrorTitle";
	public static final String MODEL_BUTTON_INDEX = "ModelButtonIndex";
	public static final String MODEL_BUTTON_IS_POSITIVE = "ModelButtonIsPositive";
	
	public static final String APP_PIN_KEY = "appLockPassword";
	public static final String APP_PIN_KEY_HASH = "appPinHash";
	public static final String SHOW_PORTAL_URL_KEY = "showPortalUrl";
	public static final String PUSH_DISABLE_WARNING_WAS_SHOWN = "pushDisableWarningWasShown";
	public static final String PANEL_SETTINGS_KEY = "panel.settings.";
	/**
	 * Milliseconds (60,000) the app must spend in the background before onResume clears the panel
	 * and refreshes.
	 */
	public static final int TIME_FOR_APP_IN_BACKGROUND_TO_RELOAD = 60 * 1000;
	public static final String DEMO_SITE_KEY = "demoSite_v1_1_1";
	public static final String PORTAL_USERNAME_KEY = "portal.username";
	public static final String PORTAL_PASSWORD_KEY = "portal.password";
	public static final String PORTAL_URL_KEY = "portal.url";
	public static final String AUTO_REFRESH_DURATION = "autorefresh.duration";
    
    /**
     * Set in the constructor and on every onPause, so it is nonzero once an instance exists.
     */
    public long lastBackgroundTime = 0;
    
    public static final String MODEL_ERROR_REPLY_NOTIFICATION = "ModelErrorReplyNotification";
	public static final String MODEL_STARTED_PARSING_NOTIFICATION = "ModelStartedParsing";
	public static final String MODEL_FINISHED_PARSING_NOTIFICATION = "ModelFinishedParsing";
	public static final String MODEL_ERROR_NOTIFICATION = "ModelErrorNotification";
	public static final String MODEL_DID_CHANGE_NOTIFICATION = "ModelDidChangeNotification";
    public static final String MODEL_POSITIVE_BUTTON_TITLE ="ModelPositiveButtonTitle";
    public static final String MODEL_NEGATIVE_BUTTON_TITLE ="ModelNegativeButtonTitle";

    public static final String PROPERTY_LIST_CHANGED_NOTIFICATION = "PropertyListChangedNotification";

    public static final String MAP_CHANGED_NOTIFICATION = "MapChangedNotification";

    public static final String LOGIN_REQUIRED_NOTIFICATION = "LoginRequiredNotification";

    public static final String ACCOUNT_STATE_CHANGED_NOTIFICATION = "AccountStateChangedNotification";

    public static final String NOTIFICATION_RECEIVED = "NotificationReceived";
    
	public static AppModel getInstance(Context context) {
		// The check is not synchronized, and only the first context passed is kept; later contexts
		// are ignored.
		if(instance == null) instance = new AppModel(context);
		return instance;
	}
	
	public static AppModel getInstance() {
		return instance;
	}
	
	public boolean appIsLocked;
	
	public AppModel(Context context) {
		this.context = context;
		portalModel = new PortalModel(context);
		currentModel = portalModel;
		lastBackgroundTime = System.currentTimeMillis();
	}
	
	public void disableAppLock() {
		SettingsManager.getInstance().setAppLockEnabled(false);
        // Clearing the PIN hash means later onPause calls no longer set appIsLocked.
        getInstance().getPortalModel().setPinHash(null);
	}
	
	public SiteModel getCurrentModel() {
		return currentModel;
	}
	
	public String getDeviceName() {
		return Settings.Global.getString(context.getContentResolver(), "device_name");
	}
	
	public Map getPanelSettingsForId(String panelId) {
		String settingsName = PANEL_SETTINGS_KEY + panelId;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String json = settings.getString(settingsName, "{}");
		// A panel with no saved entry falls back to "{}" and yields an empty map; a stored value
		// that is not a JSON object makes getAsJsonObject throw IllegalStateException.
		JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
		return JsonUtils.toMap(jsonObject);
	}
	
	public PortalModel getPortalModel() {
		return portalModel;
	}
	
	public String getSerial() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

    public String siteImagePath() { return null; }

    public String fileNameForNewSiteImage() {
        return null;
    }
	
	public List getSettingsKeys() {
		List keys = new ArrayList();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		for(String key : settings.getAll().keySet()) {
			if(key.startsWith(PANEL_SETTINGS_KEY)) {
				// A key such as "panel.settings.42" is returned as "42".
				keys.add(key.replace(PANEL_SETTINGS_KEY, ""));
			}
		}
		return keys;
	}
	
	public boolean isAppIsLocked() {
		return appIsLocked;
	}
	
	public void onPause() {
		context.sendBroadcast(new Intent(APP_ENTER_BACKGROUND_NOTIFICATION));
        // An in-flight refresh is cancelled before the app leaves the foreground.
        if(getPortalModel().isParsing()) {
			getPortalModel().cancelRefresh();
		}
		
		// Runs 200 ms later on the main thread, after the background broadcast has gone out; the
		// password is set to null even when no one is logged in.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(getPortalModel().isLoggedIn()) {
					getPortalModel().logout();
				}
				getPortalModel().setPassword(null);
			}
		}, 200);
		
		lastBackgroundTime = System.currentTimeMillis();
		
		// Locking happens only when a PIN hash is stored; this class clears the flag only through
		// setAppIsLocked.
		if(getPortalModel().getPinHash() != null) {
			appIsLocked = true;
		}
	}
	
	public void onResume() {
        // Runs on every resume, after onPause has set the password to null.
        getPortalModel().initCredentials();
		// The difference is minus the time spent away. Paused at 1,000,000 and resumed at
		// 1,070,000 gives -70,000, which is below -60,000, so a reload happens; resumed at
		// 1,030,000 gives -30,000 and nothing reloads.
		if(lastBackgroundTime != 0 && lastBackgroundTime - System.currentTimeMillis() < -1 * TIME_FOR_APP_IN_BACKGROUND_TO_RELOAD) {
			getPortalModel().setCurrentPanel(null);
			// new Handler() binds to the calling thread's looper, so onResume must run on a looper
			// thread. Without a connection the panel stays null and no refresh is requested.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(NetworkUtils.checkConnection(context)) {
						getPortalModel().refresh("panels", null);
					}
					
				}
			}, 500);
		}
		
		context.sendBroadcast(new Intent(APP_ENTER_FOREGROUND_NOTIFICATION));
	}
	
	public void removePanelSettingsForId(String panelId) {
		String settingsName = PANEL_SETTINGS_KEY + panelId;
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(settingsName).commit();
		// The current panel must hold a "regId" value, because equals is called on it.
		if(getPortalModel().getCurrentPanel() != null && getPortalModel().getCurrentPanel().get("regId").equals(panelId)) {
			// this panel is currently the active one, set inactive
			getPortalModel().setCurrentPanel(null);
		}
	}
	
	public void resetDemoSettings() {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// commit writes synchronously, so the stored demo data is gone before a new DemoModel is
		// built.
		editor.remove(DEMO_SITE_KEY).commit();
		// A demo model currently shown starts over from the demo data, and its property lists are
		// redrawn.
		if(currentModel instanceof  DemoModel) {
			currentModel = new DemoModel(context);
			context.sendBroadcast(new Intent(PROPERTY_LIST_CHANGED_NOTIFICATION));
		}
	}
	
	public void setAppIsLocked(boolean appIsLocked) {
		this.appIsLocked = appIsLocked;
	}
	
	public void setCurrentModel(SiteModel currentModel) {
		// Uses a reference comparison, and no broadcast is sent on change.
		if(this.currentModel != currentModel) {
			this.currentModel = currentModel;
		}
	}
	
	/**
	 * saves a map to local storage
	 * @param settings - settings map
	 * @param panelId
	 */
	public void setPanelSettingsForId(String panelId, Map settings) {
		String settingsName = PANEL_SETTINGS_KEY + panelId;
		String json = JsonUtils.mapToString(settings);
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Replaces any earlier settings for this id; the result of commit is not checked.
		editor.putString(settingsName, json).commit();
	}
	
	/**
	 * @param id - site id or null for demoModel
	 * @return siteModel
	 */
	public SiteModel siteModelWithId(String id) {
		// For a non-null id no new model is built; the single shared portalModel receives the
		// stored settings.
		SiteModel model = portalModel;
		if(id == null) {
			// Each call with a null id creates a fresh DemoModel.
			model = new DemoModel(context);
		} else {
			Map settings = getPanelSettingsForId(id);
			if(settings != null) {
		        model.putAll(settings);
			}
		}
		
		return model;
	}
}
