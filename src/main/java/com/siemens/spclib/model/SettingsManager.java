/*
 * Holds the app's display and security options as fields mirrored from three JSON strings in the
 * default SharedPreferences. Construction seeds any missing string with defaults, loads the site
 * and security fields, then listens so a change to either string from any writer reloads them.
 * Each setter updates its field and rewrites the whole JSON string of its group. The map settings
 * string is only seeded here, never read. Access goes through the lazily created static instance.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.utils.JsonUtils;

import java.util.Map;

public class SettingsManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String SITE_SETTINGS_KEY = "siteSettings";
    public static final String SECURITY_SETTINGS_KEY = "security";
    public static final String MAP_SETTINGS_KEY = "mapSettings";

    public boolean appLockEnabled;
	
	public boolean hideNonAlarmZones;
	public boolean delayedArming;
	public boolean enableUserNotifications;
	public boolean showIsolates;
	public boolean showLastEvent;
	public boolean showDemoSite;
	public boolean showIndexes;

    /**
     * Overwritten by every constructor call; initSettings reads preferences through it.
     */
    public static Context appContext;
	public SharedPreferences prefs;

    /**
     * Created by getInstance(Context); the no-argument getInstance returns null until then. This
     * static reference also keeps the listener reachable, which matters because SharedPreferences
     * holds listeners weakly.
     */
    public static SettingsManager _instance;

	public SettingsManager(Context context) {
		appContext = context;
		initSettings();
		// Registered only after the initial load, so seeding defaults does not go through the
		// listener.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void initSettings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (!prefs.contains(SITE_SETTINGS_KEY)) {
            // enableUserNotifications defaults to whether the application uses user messaging; the
            // other site defaults are fixed.
            String siteDefaults = "{ \"delayedArming\" : false , \"showIsolates\" : "+false+" , " +
                    "\"hideNonAlarmZones\" : " + true + " , \"showIndexes\" : " +  false + " , " + "\"showLastEvent\" : " + true + ", \"enableUserNotifications\" : " + CommonApplication.getInstance().useUserMessaging() + " , \"showDemoSite\" : " + true + " }";
            // apply updates the in-memory preferences at once, so loadSiteSettings below already
            // sees the defaults.
            prefs.edit().putString(SITE_SETTINGS_KEY, siteDefaults).apply();
        }
        loadSiteSettings();

        if (!prefs.contains(SECURITY_SETTINGS_KEY)) {
            String secSettings = "{ \"appLockEnabled\" : false }";
            prefs.edit().putString(SECURITY_SETTINGS_KEY, secSettings).apply();
        }
        loadSecuritySettings();

        if (!prefs.contains(MAP_SETTINGS_KEY)) {
            String mapDefaults = "{ \"outputsVisible\":true," +
                    "\"doorsVisible\":true," +
                    "\"zonesVisible\":true," +
                    "\"areasVisible\":true," +
                    "\"camsVisible\":true }";
            // commit writes to disk before returning, unlike the apply calls above.
            prefs.edit().putString(MAP_SETTINGS_KEY, mapDefaults).commit();
        }
    }

    public final void loadSecuritySettings() {
        Map secMap = JsonUtils.stringToMap(prefs.getString(SECURITY_SETTINGS_KEY, ""));
        // The stored JSON must contain appLockEnabled; a missing key yields null and unboxing it
        // throws.
        appLockEnabled = (Boolean) secMap.get("appLockEnabled");
    }

    public final void saveSecuritySettings() {
        String secSettings = "{ \"appLockEnabled\" : " + appLockEnabled +" }";
        prefs.edit().putString(SECURITY_SETTINGS_KEY, secSettings).apply();
    }

    public final void loadSiteSettings() {
        // Only showLastEvent and enableUserNotifications have fallbacks, so stored strings without
        // them still load; every other key must be present or unboxing null throws.
        Map siteMap = JsonUtils.stringToMap(prefs.getString(SITE_SETTINGS_KEY, ""));
        delayedArming = (Boolean) siteMap.get("delayedArming");
        showIsolates = (Boolean) siteMap.get("showIsolates");
        hideNonAlarmZones = (Boolean) siteMap.get("hideNonAlarmZones");
        showIndexes = (Boolean) siteMap.get("showIndexes");
        showLastEvent = siteMap.containsKey("showLastEvent") ? (Boolean) siteMap.get("showLastEvent") : true;
        enableUserNotifications = siteMap.containsKey("enableUserNotifications") ? (Boolean) siteMap.get("enableUserNotifications") : CommonApplication.getInstance().useUserMessaging();
        showDemoSite = (Boolean) siteMap.get("showDemoSite");
    }

    public final void saveSiteSettings() {
        // Rewrites all seven site keys together; the change listener then reloads the same values
        // into the fields.
        String siteSettings = "{ \"delayedArming\" : " + delayedArming +
                " , \"showIsolates\" : " + showIsolates +
                " , \"hideNonAlarmZones\" : " + hideNonAlarmZones +
                " , \"showIndexes\" : " + showIndexes +
                ", " + "\"showLastEvent\" : " + showLastEvent +
                ", " + "\"enableUserNotifications\" : " + enableUserNotifications +
                ", " + "\"showDemoSite\" : " + showDemoSite + " }";
        prefs.edit().putString(SITE_SETTINGS_KEY, siteSettings).apply();
    }

	/**
	 * Lazily creates the single instance; later calls ignore their context.
	 */
	public static SettingsManager getInstance(Context context) {
		if (_instance == null)
			_instance = new SettingsManager(context);
		return _instance;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to mapSettings or unrelated keys are ignored.
		if (key.equals(SITE_SETTINGS_KEY))
			loadSiteSettings();
		else if (key.equals(SECURITY_SETTINGS_KEY))
			loadSecuritySettings();
	}

    public boolean isAppLockEnabled() {
        return appLockEnabled;
    }
	
	public boolean isHideNonAlarmZones() {
        return hideNonAlarmZones;
    }
	
	public boolean isDelayedArming() {
        return delayedArming;
    }

    public boolean isEnableUserNotifications() {
        return  enableUserNotifications;
    }
	
	public boolean isShowIsolates() {
        return showIsolates;
    }

    public boolean isShowLastEvent() {
        return showLastEvent;
    }
	
	public boolean isShowDemoSite() {
        return showDemoSite;
    }
	
	public boolean isShowIndexes() {
        return showIndexes;
    }

    /**
     * Setters save at once, so each call writes the whole group string.
     */
    public void setAppLockEnabled(boolean appLockEnabled) {
        this.appLockEnabled = appLockEnabled;
        saveSecuritySettings();
    }

    public void setHideNonAlarmZones(boolean hideNonAlarmZones) {
        this.hideNonAlarmZones = hideNonAlarmZones;
        saveSiteSettings();
    }

    public void setDelayedArming(boolean delayedArming) {
        this.delayedArming = delayedArming;
        saveSiteSettings();
    }

    public void setEnableUserNotifications(boolean enableUserNotifications) {
        this.enableUserNotifications = enableUserNotifications;
        saveSiteSettings();
    }

    public void setShowIsolates(boolean showIsolates) {
        this.showIsolates = showIsolates;
        saveSiteSettings();
    }

    public void setShowLastEvent(boolean showLastEvent) {
        this.showLastEvent = showLastEvent;
        saveSiteSettings();
    }

    public void setShowDemoSite(boolean show) {
        this.showDemoSite = show;
        saveSiteSettings();
    }

    public void setShowIndexes(boolean showIndexes) {
        this.showIndexes = showIndexes;
        saveSiteSettings();
    }

    public static SettingsManager getInstance() {
        return _instance;
    }
}
