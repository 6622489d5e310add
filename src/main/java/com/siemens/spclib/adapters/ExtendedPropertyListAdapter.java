/*
 * Drives a list screen built from a property list of section and row maps, and binds each row's
 * view. Methods that take a section map rebuild its rows, mostly by copying the section's
 * cellTemplate once per model object. Methods that take a cell map fill in one row, and methods
 * that take a list item act on a chosen row; the selector strings stored in rows and context items
 * name these methods. Builders and preparers read the current site model and the portal model
 * through the AppModel singleton, and find the object the screen is about through containerName
 * and objectIndex. Action methods validate rows with checkValuesForSave, save them and send named
 * requests through PortalModel.refresh. Adapter fields such as pushEnabled, showAllInfo,
 * liveAudioStarted and the shared audio player carry state from one rebuild or redraw to the next.
 */
package com.siemens.spclib.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.components.SiteObjectView;
import com.siemens.spclib.fragments.AreaLockDialogFragment;
import com.siemens.spclib.fragments.PropertyFragment;
import com.siemens.spclib.fragments.VerificationDialogFragment;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.DataAudioPlayer;
import com.siemens.spclib.model.DemoModel;
import com.siemens.spclib.model.FleXMLLiveAudio;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SettingsManager;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.utils.BitmapUtils;
import com.siemens.spclib.utils.ContextUtils;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FileUtils;
import com.siemens.spclib.utils.FragmentUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inherits fragment, propertyListName, title, listItems, exitAfterParsing and disallowRefresh from
 * the base adapter. The methods here also call its helpers without defining them:
 * dictionaryForRowWithKey, setValuesForKeysInContentSettings, getPropertyList, save, refresh and
 * reloadData.
 */
public class ExtendedPropertyListAdapter extends PropertyListAdapter {

    /**
     * getView passes this value as both width and height when it loads a site image from a URI
     * that has a scheme, so such images are requested square.
     */
    public static final int SITE_IMAGE_SIDE_LENGTH = 100;

    /**
     * Set to the application instance rather than the fragment's activity. That is why every
     * activity started through it adds FLAG_ACTIVITY_NEW_TASK: Android requires that flag when an
     * activity is started from a context that is not itself an activity.
     */
    public Context context = null;
    /**
     * Container of the object this screen shows, passed with objectIndex to
     * getObjectWithContainerAndIndex. duplicateForEachOption also compares it with "areas" to
     * decide whether partset options take the area's own names.
     */
    public String containerName = null;
    /**
     * Index of that object, kept as text. Methods parse it with Integer.parseInt or
     * Integer.valueOf when they need a number. Several check it for null first, because lists that
     * are not tied to one object leave it unset.
     */
    public String objectIndex = null;
    /**
     * Mirrors the panel's PANEL_PUSH_ENABLE flag. preprocess loads it, switchPushEnable changes
     * it, and while it is false preprocess hides every notification row named by the device
     * visibility settings.
     */
    public boolean pushEnabled = true;
    /**
     * Created lazily by the first audio row that getView binds, then shared by all audio rows,
     * which are told apart by their list position. cancel unprepares it when the screen is left.
     */
    public DataAudioPlayer audioPlayer = null;
    /**
     * getView runs on every redraw, and this flag keeps it from restarting live audio and live
     * image refresh each time the live audio row is bound. didEnterBackground clears it, so the
     * next bind starts them again.
     */
    public boolean liveAudioStarted = false;
    /**
     * The user's last choice for live image auto refresh. The auto refresh button flips it, and
     * getView hands it to the portal model the next time live playback starts.
     */
    public boolean liveImageAutoRefresh = true;
    /**
     * When true, duplicateForEachInfo lists every info alarm instead of stopping after five.
     * showAll sets it and nothing here clears it, so it lasts for the adapter's lifetime.
     */
    public boolean showAllInfo = false;

    /**
     * Assigns every field before calling reloadData, so anything reloadData triggers already sees
     * the fragment, list name, title, container and index.
     */
    public ExtendedPropertyListAdapter(Fragment fragment, String propertyName, String title,
                                       String containerName, String objectIndex) {
        super();
        this.fragment = fragment;
        this.propertyListName = propertyName;
        this.title = title;
        this.containerName = containerName;
        this.objectIndex = objectIndex;
        // Taken from the application rather than the fragment, so context is usable from
        // construction on, whatever state the fragment is in.
        this.context = CommonApplication.getInstance();
        this.reloadData();
    }

    // MARK: - ExtendedPropertyListAdapter

    public void adaptToCurrentSite(Map section) {
        // Shows the site name as the section header only when the model has one; otherwise the
        // header from the property list stays. Each navigation row's enabled flag is then copied
        // from the matching has* flag of the current model. Every lookup is used without a null
        // check, so the list must contain rows keyed areas, zones, doors, outputs, map, cams and
        // logs.
        SiteModel model = AppModel.getInstance().getCurrentModel();
        String siteName = model.getSiteName();

        if (siteName != null) {
            section.put("header", siteName);
        }

        Map cell;

        cell = dictionaryForRowWithKey("areas");
        cell.put("enabled", model.hasAreas);

        cell = dictionaryForRowWithKey("zones");
        cell.put("enabled", model.hasZones);

        cell = dictionaryForRowWithKey("doors");
        cell.put("enabled", model.hasDoors);

        cell = dictionaryForRowWithKey("outputs");
        cell.put("enabled", model.hasOutputs);

        cell = dictionaryForRowWithKey("map");
        cell.put("enabled", model.hasMap);

        cell = dictionaryForRowWithKey("cams");
        cell.put("enabled", model.hasCams);

        cell = dictionaryForRowWithKey("logs");
        cell.put("enabled", model.hasLogs);
    }

    /**
     * Registers a new panel with the portal from the values typed into the rows. Nothing is saved
     * or sent unless checkValuesForSave accepts them.
     */
    public void addPanelToPortal() {

        Map<String, Object> params = new HashMap<>();
        // Collects the current row values into params, keyed by row key. checkValuesForSave, the
        // registerPanel request and save all work from this same snapshot.
        setValuesForKeysInContentSettings(params);

        if (checkValuesForSave(params)) {
            // On success the steps run in this order: save the list, send registerPanel with the
            // collected values, leave the screen, push the notification flags, then set
            // exitAfterParsing on the base adapter.
            save();

            AppModel.getInstance().getPortalModel().refresh("registerPanel", params);
            fragment.getActivity().onBackPressed();
            // sendNotificationSettings reads the rows again rather than reusing params, and strips
            // the panel credentials before updating the portal's panel notification settings.
            sendNotificationSettings();
            exitAfterParsing = true;
        }
    }

    /**
     * Runs the base cancel first, then undoes side effects this screen may have started. Leaving
     * the password list this way turns the app lock off and broadcasts the same
     * PropertyListChangedNotification that switchDemoSite sends.
     */
    @Override
    public void cancel() {
        super.cancel();

        if (propertyListName != null && propertyListName.equals("settings_security_password")) {
            AppModel.getInstance().disableAppLock();
            fragment.getActivity().sendBroadcast(new Intent("PropertyListChangedNotification"));
        }

        // audioPlayer stays null until an audio row has been bound, hence the check. The live
        // audio and live image refresh come from the portal model and are stopped unconditionally.
        if (audioPlayer != null) {
            audioPlayer.unprepare();
        }
        AppModel.getInstance().getPortalModel().getLiveAudio().unprepare();
        AppModel.getInstance().getPortalModel().setLiveImageAutoRefresh(false);
    }

    /**
     * Adds checks, keyed by list name, on top of the base validation, and returns false as soon as
     * any of them fails. For the add panel and register lists, a failure shows an info dialog; the
     * dialog title is the typed site name or the register string.
     */
    @Override
    public boolean checkValuesForSave(Map data) {
        boolean ret = super.checkValuesForSave(data);

        List<String> keys = new ArrayList<>();
        String dialogTitle = null;
        String dialogMessage = null;

        // Each list name chooses its mandatory keys. The dialog title is set for adding a panel
        // and for registering but stays null for editing, so a missing field while editing fails
        // without any message.
        if (propertyListName.equals("settings_addPanel")) {
            keys.add("siteName");
            keys.add("regId");
            keys.add("panelUserName");
            keys.add("panelPassword");
            dialogTitle = (String) data.get("siteName");
        } else if (propertyListName.equals("settings_editPanel")) {
            keys.add("siteName");
            keys.add("regId");
            keys.add("panelUserName");
            keys.add("panelPassword");
        } else if (propertyListName.equals("portal_register")) {
            keys.add("userName");
            keys.add("password");
            keys.add("confirmPassword");
            keys.add("firstName");
            keys.add("lastName");
            keys.add("email");
            keys.add("firstSecurityQuestion");
            keys.add("firstSecurityAnswer");
            keys.add("secondSecurityQuestion");
            keys.add("secondSecurityAnswer");
            dialogTitle = fragment.getString(R.string.str_register_now);
        }

        // A key counts as missing when it is absent, maps to null, or its text is empty. The loop
        // breaks at the first one, so at most one dialog appears and any later empty field is
        // reported on a later attempt.
        if (keys.size() > 0) {
            for (String key : keys) {
                if (data.get(key) == null || data.get(key).toString().length() == 0) {
                    if (dialogTitle != null) {
                        Map item = dictionaryForRowWithKey(key);
                        // The row's "text" holds a string resource name, so the message shows the
                        // localized field label. For example, an empty lastName row whose text
                        // names a "Last name" resource yields the mandatory field message followed
                        // by 'Last name'.
                        String label = StringUtils.getStringResourceByName((String) item.get("text"),  context);
                        String text = context.getString(R.string.str_enter_value_for_mandatory_field) +
                                " '" + label + "'";
                        ContextUtils.showInfo(dialogTitle, text, context);
                    }
                    ret = false;
                    break;
                }
            }
        }

        // These checks run only after every mandatory field passed, and only the first failing one
        // is reported. The order is: two different security questions, matching passwords, then
        // terms accepted.
        if (ret && propertyListName.equals("portal_register")) {
            if (data.get("firstSecurityQuestion").equals(data.get("secondSecurityQuestion"))) {
                ContextUtils.showInfo(dialogTitle,
                        context.getString(R.string.str_choose_different_security_question), context);
                ret = false;
            } else if (!data.get("password").equals(data.get("confirmPassword"))) {
                ContextUtils.showInfo(dialogTitle,
                        context.getString(R.string.str_password_confirm_password_unmatched), context);
                ret = false;
            } else if (!data.containsKey("registerTermsAccepted") ||
                    !Boolean.valueOf(data.get("registerTermsAccepted").toString())) {
                ContextUtils.showInfo(dialogTitle,
                        context.getString(R.string.str_msg_register_terms_not_accepted), context);
                ret = false;
            }
        }

        // Handles the app lock PIN screen. A PIN of exactly four characters is hashed, and the
        // hash is stored at once with setPinHash, even when it is null. Any other length produces
        // the wrong-characters message with 4 filled in.
        if (ret && propertyListName.equals("settings_security_password")) {
            PortalModel model = AppModel.getInstance().getPortalModel();

            String appLockPassword = (String) data.get("appLockPassword");
            byte[] pinHash = null;
            // The test counts characters only. For example, "12a4" has length 4 and is hashed,
            // while "123" or "12345" go to the message branch.
            if (appLockPassword != null && appLockPassword.length() == 4) {
                pinHash = model.calculatePinHash(appLockPassword);
                model.setPinHash(pinHash);
                // A null hash from calculatePinHash produces the not-supported message. setPinHash
                // has already received that null, so no hash is kept.
                if (pinHash == null) {
                    dialogMessage = context.getString(R.string.str_function_not_supported_missing);
                }
            } else {
                dialogMessage = String.format(
                        context.getString(R.string.str_password_wrong_characters), 4);
            }
            // Whichever message was chosen is shown with a null title, because dialogTitle is only
            // set for the other lists. The app lock is turned off so no lock stays active without
            // a usable hash.
            if (dialogMessage != null) {
                ContextUtils.showInfo(dialogTitle, dialogMessage, context);
                AppModel.getInstance().disableAppLock();
            }

            // For this list the method returns false in every case, after the hash has already
            // been stored. A caller that saves only on true, such as addPanelToPortal, therefore
            // does not save here.
            return false;
        }

        return ret;
    }

    /**
     * Unhides the section unconditionally and leaves its rows as they are.
     */
    public void checkVideoAvailable(Map section) {
        section.put("hidden", false);
    }

    /**
     * Shows the section only when objectIndex names an alarm that carries a VZONE, that zone
     * exists in the model, and the current panel does not block audio and video. Every row is
     * stamped with the zone index either way.
     */
    public void checkVzoneAvailable(Map section) {
        boolean hidden = true;

        Map panel = AppModel.getInstance().getPortalModel().getCurrentPanel();
        boolean avOnAppBlocked = false;
        // AV_ON_APP_BLOCKED is read through toString and parsed, so any non-zero number blocks. A
        // missing panel or key leaves audio and video allowed.
        if (panel != null && panel.containsKey("AV_ON_APP_BLOCKED")) {
            int flag = Integer.valueOf(panel.get("AV_ON_APP_BLOCKED").toString());
            avOnAppBlocked = flag != 0;
        }

        Map vzone = null;
        int index = 0;
        if (objectIndex != null && !avOnAppBlocked) {
            int alarmIndex = Integer.parseInt(objectIndex);
            // alarmWithIndex's result is used without a null check, so objectIndex must name an
            // existing alarm whenever the panel does not block audio and video.
            Map alarm = AppModel.getInstance().getCurrentModel().alarmWithIndex(alarmIndex);
            if (alarm.containsKey("VZONE")) {
                index = Integer.valueOf((String) alarm.get("VZONE"));
                vzone = AppModel.getInstance().getCurrentModel().vzoneWithIndex(index);
            }
        }

        // Example: an alarm with VZONE "3", where vzoneWithIndex(3) returns a map, gives hidden
        // false and every row index "3". With no alarm zone, index stays 0 and the section is
        // hidden.
        hidden = vzone != null ? false : true;
        section.put("hidden", hidden);
        for (Map row : (List<Map>) section.get("rows")) {
            row.put("index", String.valueOf(index));
        }
    }

    /**
     * Hands the row's index to the fragment's image picker. The cast requires the fragment to be a
     * PropertyFragment.
     */
    public void chooseImage(final PropertyListAdapterItem item) {
        ((PropertyFragment) fragment).chooseImage(item.getIndex());
    }

    /**
     * Asks for confirmation before deleting. Only the positive button removes the local panel
     * settings, sends the deletePanel request and refreshes the list, so the deleted panel's row
     * disappears. The negative button only dismisses.
     */
    public void deletePanel(final PropertyListAdapterItem item) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.str_delete_panel)
                .setMessage(R.string.str_are_you_sure)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, int which) {
                        // The local settings are read before they are removed, because the
                        // deletePanel request is built from them. They are removed before the
                        // request starts: removing them clears a current panel, and that cancels
                        // any request in flight.
                        Map panelSettings = AppModel.getInstance().getPanelSettingsForId(item.getIndex());
                        AppModel.getInstance().removePanelSettingsForId(item.getIndex());
                        AppModel.getInstance().getPortalModel().refresh("deletePanel", panelSettings);
                        refresh();
                        di.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        di.dismiss();
                    }
                })
                .show();
    }

    /**
     * Clearing the flag makes the next bind of the live audio row start live audio and image
     * refresh again.
     */
    public void didEnterBackground() {
        liveAudioStarted = false;
    }

    /**
     * Maps the three lock button keys to the matching door status keys, for example "STR_LOCK" to
     * "STR_DOOR_LOCKED". Any other status is returned unchanged. The checks are separate ifs, but
     * the three values differ, so at most one applies. A null status throws.
     */
    public String doorStatusTextFromStatus(String status) {
        String text = status;
        if (status.equals("STR_BUTTON_UNLOCK")) {
            text = "STR_DOOR_DOOR_UNLOCKED";
        }
        if (status.equals("STR_NORMAL")) {
            text = "STR_DOOR_DOOR_NORMAL";
        }
        if (status.equals("STR_LOCK")) {
            text = "STR_DOOR_LOCKED";
        }
        return text;
    }

    /**
     * Builds one row per vzone data item of the given DATA_TYPE that belongs to the screen's
     * object. The builders here pass 1 for pre-event audio and 2 for post-event audio.
     */
    public void duplicateForDataType(int dataType, final Comparator<Map> comparator, Map section) {
        List<Map> rows = new ArrayList<>();
        // The rows list is attached to the section before any lookup, so an early return still
        // leaves the section with an empty rows list rather than stale rows.
        section.put("rows", rows);
        String key = "cellTemplate";
        // The template is serialized to JSON once and parsed again for every row, so each row gets
        // its own copy and changing one row cannot alter another or the template.
        String json = JsonUtils.mapToString((Map) section.get(key));
        Map item = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);

        if (item == null) {
            return;
        }
        // The zone id comes from VZONE_ID when the object has it, otherwise from VZONE. One of the
        // two must be present and numeric, or parsing throws.
        int vzoneId = 0;
        if (item.containsKey("VZONE_ID")) {
            vzoneId = Integer.valueOf((String) item.get("VZONE_ID"));
        } else {
            vzoneId = Integer.valueOf((String) item.get("VZONE"));
        }
        for (Map data : AppModel.getInstance().getCurrentModel().getVzoneDataItems()) {
            // Integer.valueOf returns an Integer, and comparing it with an int unboxes it, so ==
            // compares the numbers rather than object identity.
            if (Integer.valueOf((String) data.get("VZONE_ID")) == vzoneId && Integer.valueOf((String) data.get("DATA_TYPE")) == dataType) {
                Map duplicate = JsonUtils.stringToMap(json);
                if (data.containsKey("data")) {
                    // A single data item is wrapped in a one-element list under "datas", the shape
                    // the audio row reads through getDatas().get(0).
                    List images = new ArrayList<>();
                    images.add(data.get("data"));
                    duplicate.put("datas", images);
                }
                duplicate.put("vzoneIndex", item.get("index"));

                rows.add(duplicate);
            }
        }

        // With no matching items the section gets one plain "STR_NO_DATA" row instead of staying
        // empty. Only when there are real rows is the optional comparator applied.
        if (rows.size() == 0) {
            Map duplicate = new HashMap<>();
            duplicate.put("class", "SettingsCell");
            duplicate.put("text", "STR_NO_DATA");
            rows.add(duplicate);
        } else {
            if (comparator != null) {
                Collections.sort(rows, comparator);
            }
        }
    }

    /**
     * Lists the current model's alarms as rows, skipping info alarms and, unless the settings show
     * isolates, isolated ones. The section's bypassFlag then picks which bypass state is listed.
     */
    public void duplicateForEachAlarm(Map section) {
        boolean bypassFlag = MapUtils.getBoolean(section, "bypassFlag");
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        for (Map item : AppModel.getInstance().getCurrentModel().getAlarms()) {
            if (item.containsKey("INFO") && item.get("INFO").equals("1")) {
                continue;
            }

            if (!SettingsManager.getInstance().isShowIsolates() && item.containsKey("ISOLATED") &&
                    item.get("ISOLATED").equals("1")) {
                continue;
            }

            int flag = MapUtils.getInt(item, "BYPASS_FLAG");
            // A bypass section keeps only alarms with BYPASS_FLAG above 0, and a normal section
            // keeps only those equal to 0. A negative flag such as -1 fails both tests, so it
            // appears in neither section.
            if ((bypassFlag && flag <= 0) || (!bypassFlag && flag != 0)) {
                continue;
            }

            Map duplicate = JsonUtils.stringToMap(json);
            // Only String values are copied from the alarm, and they overwrite template keys of
            // the same name; lists, booleans and other values stay out of the row.
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }
            rows.add(duplicate);
        }
    }

    /**
     * Lists the current model's areas as rows. The header is removed when there are none and
     * otherwise set to the localized "STR_AREAS".
     */
    public void duplicateForEachArea(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        List<Map> areas = AppModel.getInstance().getCurrentModel().getAreas();

        if (areas.size() == 0) {
            section.remove("header");
        } else {
            section.put("header", StringUtils.getStringResourceByName("STR_AREAS", context));
        }

        for (Map item : areas) {
            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }

            // lastEvent is always written, as an empty string unless the last-event setting is on
            // and the area's status has both a matching user and time. Every area must have a
            // non-null status, since equals is called on it.
            String lastEvent = "";
            if (SettingsManager.getInstance().isShowLastEvent()) {
                if (item.get("status").equals("STR_UNSET")) {
                    if (item.containsKey("LAST_UNSET_USER_NAME") &&
                            item.containsKey("LAST_UNSET_TIME")) {
                        // Example: status "STR_UNSET" with LAST_UNSET_USER_NAME "Admin" and
                        // LAST_UNSET_TIME t gives "by Admin @ " followed by
                        // PortalModel.dateStringForSpcTime(t). The other three statuses use their
                        // own LAST_* key pairs in the same way.
                        lastEvent = String.format("by %s @ %s",
                                item.get("LAST_UNSET_USER_NAME"),
                                PortalModel.dateStringForSpcTime(item.get("LAST_UNSET_TIME").toString()));
                    }
                } else if (item.get("status").equals("STR_FULLSET")) {
                    if (item.containsKey("LAST_SET_USER_NAME") &&
                            item.containsKey("LAST_SET_TIME")) {
                        lastEvent = String.format("by %s @ %s",
                                item.get("LAST_SET_USER_NAME"),
                                PortalModel.dateStringForSpcTime(item.get("LAST_SET_TIME").toString()));
                    }
                } else if (item.get("status").equals("STR_PARTSET_A")) {
                    if (item.containsKey("LAST_PARTSETA_USER_NAME") &&
                            item.containsKey("LAST_PARTSETA_TIME")) {
                        lastEvent = String.format("by %s @ %s",
                                item.get("LAST_PARTSETA_USER_NAME"),
                                PortalModel.dateStringForSpcTime(item.get("LAST_PARTSETA_TIME").toString()));
                    }
                } else if (item.get("status").equals("STR_PARTSET_B")) {
                    if (item.containsKey("LAST_PARTSETB_USER_NAME") &&
                            item.containsKey("LAST_PARTSETB_TIME")) {
                        lastEvent = String.format("by %s @ %s",
                                item.get("LAST_PARTSETB_USER_NAME"),
                                PortalModel.dateStringForSpcTime(item.get("LAST_PARTSETB_TIME").toString()));
                    }
                }
            }
            duplicate.put("lastEvent", lastEvent);

            rows.add(duplicate);
        }
    }

    /**
     * Copies the String values of each door over a fresh template copy. There is no filtering and
     * no extra key.
     */
    public void duplicateForEachDoor(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        for (Map item : AppModel.getInstance().getCurrentModel().getDoors()) {
            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }
            rows.add(duplicate);
        }
    }

    /**
     * Lists info alarms, those with INFO "1", but after five of them adds a single "show all" row
     * and stops, unless showAllInfo is set.
     */
    public void duplicateForEachInfo(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        int maxItems = 5;
        for (Map item : AppModel.getInstance().getCurrentModel().getAlarms()) {
            if (item.containsKey("INFO") && item.get("INFO").equals("1")) {
                // maxItems drops before the check. The first five info alarms take it from 4 down
                // to 0 and are listed; the sixth takes it to -1, so a row selecting showAll
                // replaces it and the loop breaks.
                maxItems--;
            } else {
                continue;
            }

            if (maxItems < 0 && !showAllInfo) {
                Map duplicate = new HashMap<>();
                duplicate.put("text", "STR_SHOW_ALL_DOTS");
                duplicate.put("didSelectSelector", "showAll");
                duplicate.put("enabled", true);
                duplicate.put("class", "SettingsCell");
                rows.add(duplicate);
                break;
            }

            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }
            rows.add(duplicate);
        }
    }

    /**
     * Builds one row per message. Each row's index is set to SYSTEM_USER_NOTIFICATION_ID before
     * prepareMessageCell runs, because that method finds the message through the cell's index.
     */
    public void duplicateForEachMessage(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        for (Map item : AppModel.getInstance().getCurrentModel().getMessages()) {
            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }
            duplicate.put("index", item.get("SYSTEM_USER_NOTIFICATION_ID"));

            prepareMessageCell(duplicate);

            rows.add(duplicate);
        }
    }

    /**
     * Builds the choice list for changing the state of one object. There is one row per option the
     * object offers, plus a checked row for its active status inserted at its ordered place.
     */
    public void duplicateForEachOption(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        Map item = null;
        // Here objectIndex is parsed to an int, so this uses the int form of
        // getObjectWithContainerAndIndex. A null index or missing object leaves the rows empty.
        if (objectIndex != null) {
            int index = Integer.parseInt(objectIndex);
            item = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, index);
        }

        if (item == null) {
            return;
        }

        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        List<Map> options = (ArrayList<Map>) item.get("options");
        int selectedPosition = 0;
        // A permanentStatus takes precedence as the active status, with status as the fallback.
        // The checked row's icon is still taken from status.
        String activeStatus = (String) item.get("permanentStatus");
        if (activeStatus == null) {
            activeStatus = (String) item.get("status");
        }
        SiteModel.OptionsComparator optionsCompare = new SiteModel.OptionsComparator();

        for (Map option : options) {
            Map duplicate = JsonUtils.stringToMap(json);
            String value = (String) option.get("value");
            // A missing command text falls back to the raw value. A missing icon falls back to
            // lockIconForStatus, which returns null for values other than the four lock states, so
            // those rows get no icon.
            String text = (String) option.get("command");

            duplicate.put("value", value);
            if (text == null) {
                text = value;
            }
            duplicate.put("text", text);
            duplicate.put("checked", false);
            String symbol = (String) option.get("icon");
            if (symbol == null) {
                symbol = lockIconForStatus(value);
            }
            if (symbol != null) {
                duplicate.put("icon", symbol);
            }

            rows.add(duplicate);

            // Get position of selected element
            if (optionsCompare.compare(activeStatus, value) > 0) {
                // selectedPosition ends just after the last option the comparator ranks below the
                // active status. Example: options A, B, C where only A and B compare below, so the
                // position is 2 and the active row goes between B and C. If none compares below,
                // it goes first.
                selectedPosition = rows.size();
            }
        }

        Map active = JsonUtils.stringToMap(json);
        if (activeStatus != null) {
            active.put("value", activeStatus);
            active.put("text", activeStatus);
            active.put("checked", true);
            String symbol = lockIconForStatus((String) item.get("status"));
            if (symbol != null) {
                active.put("icon", symbol);
            }
            // The active row is inserted only when a status exists. It takes the active status as
            // both value and text, so the area renaming below also applies to it.
            rows.add(selectedPosition, active);
        }

        // Use the area's own names for the partset options
        if (containerName.equals("areas")) {
            for (Map row : rows) {
                String value = (String) row.get("value");
                // Every row reaches value.equals here, including the inserted active row, so
                // options without a value would throw for areas.
                if (value.equals("STR_PARTSET_A") && item.get("PARTSETA_NAME") != null) {
                    row.put("text", (String) item.get("PARTSETA_NAME"));
                } else if (value.equals("STR_PARTSET_B") && item.get("PARTSETB_NAME") != null) {
                    row.put("text", (String) item.get("PARTSETB_NAME"));
                }
            }
        }
    }

    /**
     * Copies the String values of each output over a fresh template copy, with no filtering.
     */
    public void duplicateForEachOutput(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        for (Map item : AppModel.getInstance().getCurrentModel().getOutputs()) {
            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }
            rows.add(duplicate);
        }
    }

    /**
     * Lists the portal's panels as rows. The header is localized, or removed when there are no
     * panels, and the rows are sorted by the siteName key once all are built.
     */
    public void duplicateForEachPanel(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        List<Map> panels = AppModel.getInstance().getPortalModel().getPanels();

        if (panels.size() == 0) {
            section.remove("header");
        } else {
            section.put("header", StringUtils.getStringResourceByName("STR_PANELS",
                    CommonApplication.getInstance()));
        }

        for (Map item : panels) {
            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }
            String regId = (String) item.get("regId");
            // A site image chosen on this device is kept in the local panel settings for the regId
            // and overrides any image the portal data supplied.
            Map settings = AppModel.getInstance().getPanelSettingsForId(regId);
            if (settings != null) {
                String imageName = (String) settings.get("siteImage");
                if (imageName != null) {
                    duplicate.put("siteImage", imageName);
                }
            }
            // The row's index is the panel's regId. editPanel, deletePanel and chooseImage receive
            // it through item.getIndex().
            duplicate.put("index", item.get("regId"));

            boolean deactivate = false;
            // APP_BLOCKED is read through toString and parsed. Any value above 0 marks the row
            // blocked, and getView then draws the blocked overlay on its site image.
            if (item.containsKey("APP_BLOCKED") && Integer.valueOf(item.get("APP_BLOCKED").toString()) > 0) {
                deactivate = true;
            }
            duplicate.put("blocked", deactivate);

            rows.add(duplicate);
        }

        MapUtils.sortForKey(rows, "siteName");
    }

    /**
     * Builds the post-event audio rows (data type 2), then hides the section unless the object
     * reports AUDIO above 0. The rows are built even when the section ends up hidden.
     */
    public void duplicateForEachPostEventAudio(Map section) {
        duplicateForDataType(2, null, section);

        boolean audioEnabled = false;
        Map m = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);
        if (m != null && m.containsKey("AUDIO") && Integer.valueOf((String) m.get("AUDIO")) > 0) {
            audioEnabled = true;
        }
        section.put("hidden", !audioEnabled);
    }

    /**
     * The same as duplicateForEachPostEventAudio, but for pre-event audio (data type 1).
     */
    public void duplicateForEachPreEventAudio(Map section) {
        duplicateForDataType(1, null, section);

        boolean audioEnabled = false;
        Map m = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);
        if (m != null && m.containsKey("AUDIO") && Integer.valueOf((String) m.get("AUDIO")) > 0) {
            audioEnabled = true;
        }
        section.put("hidden", !audioEnabled);
    }

    /**
     * Copies each vzone over a fresh template copy. A zone with neither AUDIO nor VIDEO above 0
     * loses the template's pushIdentifier key.
     */
    public void duplicateForEachVzone(Map section) {
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        for (Map item : AppModel.getInstance().getCurrentModel().getVzones()) {
            Map duplicate = JsonUtils.stringToMap(json);
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                if (entry.getValue() instanceof String) {
                    duplicate.put(entry.getKey(), entry.getValue());
                }
            }

            boolean audio = false;
            if (item.containsKey("AUDIO")) {
                int status = Integer.valueOf((String) item.get("AUDIO"));
                audio = status > 0;
            }

            boolean video = false;
            if (item.containsKey("VIDEO")) {
                int status = Integer.valueOf((String) item.get("VIDEO"));
                video = status > 0;
            }

            if (!audio && !video) {
                duplicate.remove("pushIdentifier");
            }

            rows.add(duplicate);
        }
    }

    /**
     * Lists zones. In areaOptionMode with an objectIndex, these are the zones with warnings in the
     * area at that index, matched by the area's text. Otherwise all zones are listed. The display
     * settings then filter them.
     */
    public void duplicateForEachZone(Map section) {
        boolean areaOptionMode = section.get("areaOptionMode") != null ?
                ((Boolean) section.get("areaOptionMode")).booleanValue() : false;
        List<Map> rows = new ArrayList<>();
        section.put("rows", rows);
        String key = "cellTemplate";
        String json = JsonUtils.mapToString((Map) section.get(key));
        SiteModel model = AppModel.getInstance().getCurrentModel();
        List<Map> zones = null;
        // areaWithIndex's result is used without a null check, so in this mode objectIndex must
        // name an existing area.
        if (areaOptionMode && objectIndex != null) {
            Map area = model.areaWithIndex(Integer.parseInt(objectIndex));
            zones = model.zonesWithWarningsInAreaWithName((String) area.get("text"));
        } else {
            zones = model.getZones();
        }

        List<String> alarmZones = new ArrayList<>(Arrays.asList(
                new String[]{"2", "11", "12", "13", "14", "18"}));

        for (Map item : zones) {
            String status = (String) item.get("status");
            String zoneType = (String) item.get("TYPE");

            boolean addStatus = true;
            // Unless isolates are shown, zones whose status is STR_ISOLATE or STR_INHIBIT are
            // dropped. A null status keeps the zone.
            if (!SettingsManager.getInstance().isShowIsolates()) {
                if (status != null && (status.equals("STR_ISOLATE") ||
                        status.equals("STR_INHIBIT"))) {
                    addStatus = false;
                }
            }

            boolean addZoneType = true;
            // With the hide setting on, a zone whose TYPE is one of the listed codes is dropped. A
            // null TYPE keeps the zone.
            if (SettingsManager.getInstance().isHideNonAlarmZones()) {
                if (zoneType != null && alarmZones.contains(zoneType)) {
                    addZoneType = false;
                }
            }

            // The non-short-circuit & still needs both flags true; only zones that pass both
            // filters get a row.
            if (addStatus & addZoneType) {
                Map duplicate = JsonUtils.stringToMap(json);
                for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) item.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        duplicate.put(entry.getKey(), entry.getValue());
                    }
                }
                rows.add(duplicate);
            }
        }
    }


    /**
     * Maps the four lock states to their icon names and returns null for anything else. Callers
     * pass option values and area statuses; a null status throws.
     */
    public final String lockIconForStatus(String status) {
        if (status.equals("STR_UNSET")) {
            return "lock_unset";
        } else if (status.equals("STR_PARTSET_A")) {
            return "lock_partset_a";
        } else if (status.equals("STR_PARTSET_B")) {
            return "lock_partset_b";
        } else if (status.equals("STR_FULLSET")) {
            return "lock_fullset";
        }
        return null;
    }

    /**
     * Makes the portal model current and selects the panel with the row's regId before the edit
     * screen opens. A regId with no matching panel makes the current panel null.
     */
    public void editPanel(final PropertyListAdapterItem item) {
        AppModel.getInstance().setCurrentModel(AppModel.getInstance().getPortalModel());
        Map panel = AppModel.getInstance().getPortalModel().panelWithId(item.getIndex());
        AppModel.getInstance().getPortalModel().setCurrentPanel(panel);

        ((PropertyFragment) fragment).showFragmentForIdentifierAndSettings("showSettingsEditPanel", item);
    }

    /**
     * Sends the edited panel settings when validation passes. sendNotificationSettings and
     * exitAfterParsing run whether or not the values passed validation.
     */
    public void editPanelOfPortal() {
        Map<String, Object> settings = new HashMap<>();
        setValuesForKeysInContentSettings(settings);

        if (checkValuesForSave(settings)) {
            save();

            AppModel.getInstance().getPortalModel().refresh("editPanel", settings);
            fragment.getActivity().onBackPressed();
        }
        sendNotificationSettings();
        exitAfterParsing = true;
    }

    /**
     * Only panel rows get a context menu, with three entries. Their selector strings match the
     * method names editPanel, deletePanel and chooseImage in this class. Every other row returns
     * null.
     */
    @Override
    public List<PropertyListAdapterItem> getContextItems(int position) {
        PropertyListAdapterItem listItem = this.listItems.get(position);
        if (listItem.getListItemLayout() == R.layout.listitem_settings_panel) {
            List<PropertyListAdapterItem> result = new ArrayList<>();
            PropertyListAdapterItem item;
            item = new PropertyListAdapterItem();
            item.setTitle(context.getString(R.string.str_edit_notifications));
            item.setSelector("editPanel");
            result.add(item);
            item = new PropertyListAdapterItem();
            item.setTitle(context.getString(R.string.str_delete_panel));
            item.setSelector("deletePanel");
            result.add(item);
            item = new PropertyListAdapterItem();
            item.setTitle(context.getString(R.string.str_choose_image));
            item.setSelector("chooseImage");
            result.add(item);

            return result;
        }
        return null;
    }

    /**
     * Lets the base adapter create or reuse the row view, then fills in whatever optional parts
     * the layout contains. Each optional view is looked up by id and skipped when missing, so one
     * method serves all row layouts.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        final PropertyListAdapterItem item = this.listItems.get(position);

        TextView label = (TextView) view.findViewById(R.id.statusLabel);
        if (label != null) {
            // The displayed status wins over the raw status, as set by prepareSiteCell for partset
            // names and mixed states. Both are resource names resolved to localized text.
            String text = item.getDisplayedStatus() != null ?
                    item.getDisplayedStatus() : item.getStatus();
            text = StringUtils.getStringResourceByName(text, context);
            label.setText(text);
        }
        label = (TextView) view.findViewById(R.id.areaLabel);
        if (label != null) {
            String text = StringUtils.getStringResourceByName(item.getArea(), context);
            label.setText(text);
        }
        label = (TextView) view.findViewById(R.id.zoneLabel);
        if (label != null) {
            String text = StringUtils.getStringResourceByName(item.getZone(), context);
            label.setText(text);
        }
        label = (TextView) view.findViewById(R.id.inputLabel);
        if (label != null) {
            String text = StringUtils.getStringResourceByName(item.getInput(), context);
            label.setText(text);
        }
        // The index label is filled on every row but shown only when the index setting is on. The
        // left margin computed below depends on the same setting.
        label = (TextView) view.findViewById(R.id.indexLabel);
        if (label != null) {
            label.setText(item.getIndex());
            if (SettingsManager.getInstance().isShowIndexes()) {
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        }
        label = (TextView) view.findViewById(R.id.lastEventLabel);
        if (label != null) {
            label.setText(item.getLastEvent());
        }

        Button button = (Button) view.findViewById(R.id.link);
        if (button != null) {
            button.setText(item.getSubTitle());
            // The click listener is attached only when there is a subtitle. It reads the subtitle
            // again on click and opens it as a link.
            if (item.getSubTitle() != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String link = item.getSubTitle();
                        if (link != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }

                    }
                });
            }
        }

        ImageView siteImageView = (ImageView) view.findViewById(R.id.siteImageView);
        if (siteImageView != null) {
            Uri uri = null;
            // siteImage takes precedence over stringValue as the source. With a scheme, such as
            // content: or file:, the image is read from the URI at the square side length.
            if (item.getSiteImage() != null) {
                uri = Uri.parse(item.getSiteImage());
            } else if (item.getStringValue() != null) {
                uri = Uri.parse(item.getStringValue());
            }
            Drawable drawable = null;
            if (uri != null && uri.getScheme() != null) {
                drawable = FileUtils.readDrawableFromUri(context, uri,
                        SITE_IMAGE_SIDE_LENGTH, SITE_IMAGE_SIDE_LENGTH);
            } else {
                // Without a scheme the name is looked up as a drawable resource, and it is always
                // siteImage here, even when the URI was made from stringValue.
                drawable = StringUtils.getDrawableResourceByName(item.getSiteImage(), context);
            }
            // Any failed lookup falls back to the generic site image, so the overlay step below
            // always has a drawable to work on.
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(context, R.drawable.site_image);
            }
            // Blocked rows get the blocked drawable combined onto the site image, which marks
            // panels whose APP_BLOCKED is above 0.
            if (item.isBlocked()) {
                Drawable overlay = ContextCompat.getDrawable(context, R.drawable.blocked);
                drawable = BitmapUtils.imageByAddingImages(drawable, overlay);
            }
            siteImageView.setImageDrawable(drawable);
        }

        if (item.getColor() != null) {
            if (item.getColor().equals("red")) {
            } else if (item.getColor().equals("yellow")) {
            } else if (item.getColor().equals("green")) {
            }
        }
        SiteObjectView siteObjectView = (SiteObjectView) view.findViewById(R.id.siteObjectView);
        if (siteObjectView != null) {
            int pixels = 0;
            // Site rows use the large symbol with their margin left alone. Alarm and vzone rows
            // use the small symbol with 8 dp, and every other layout the medium symbol with 12 dp.
            if (item.getListItemLayout() == R.layout.listitem_site) {
                siteObjectView.setDrawSize(SiteObjectView.SiteObjectDrawSize.SiteObjectDrawSizeLarge);
                pixels = 0;
            } else if (item.getListItemLayout() == R.layout.listitem_alarm ||
                    item.getListItemLayout() == R.layout.listitem_vzone) {
                siteObjectView.setDrawSize(SiteObjectView.SiteObjectDrawSize.SiteObjectDrawSizeSmall);
                pixels = 8;
            } else {
                siteObjectView.setDrawSize(SiteObjectView.SiteObjectDrawSize.SiteObjectDrawSizeMedium);
                pixels = 12;
            }
            // When indexes are hidden, the index label is gone and the symbol gets 10 dp more.
            // Example: a medium row with indexes hidden gets 12 + 10 = 22 dp, converted to pixels
            // and used as the left margin.
            if (pixels > 0) {
                if (!SettingsManager.getInstance().isShowIndexes()) {
                    pixels += 10;
                }
                pixels = DisplayUtils.getPixelsFromDp(fragment.getActivity(), pixels);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) siteObjectView.getLayoutParams();
                params.leftMargin = pixels;
            }
            // Site and area rows draw their lock status with an alarm or warning overlay. Every
            // other layout shows a coloured ring around the row's icon instead.
            if (item.getListItemLayout() == R.layout.listitem_site ||
                    item.getListItemLayout() == R.layout.listitem_area) {
                if (item.getStatus() != null) {
                    siteObjectView.setupForStatus(item.getStatus());
                }
                // Red shows the alarm overlay and animates. Yellow shows the warning overlay and
                // stops animating. Any other colour clears the overlay. Rows without a colour keep
                // the overlay they already had.
                if (item.getColor() != null) {
                    if (item.getColor().equals("red")) {
                        siteObjectView.setOverlaySymbol("status_alarm");
                        siteObjectView.startAnimating();
                    } else if (item.getColor().equals("yellow")) {
                        siteObjectView.setOverlaySymbol("status_warning");
                        siteObjectView.stopAnimating();
                    } else {
                        siteObjectView.setOverlaySymbol(null);
                        siteObjectView.stopAnimating();
                    }
                }
                // Tapping an area's symbol opens the area lock dialog with the area index and the
                // symbol's position in the window, so the dialog can be placed next to it.
                if (item.getListItemLayout() == R.layout.listitem_area &&
                        item.getIndex() != null) {
                    siteObjectView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AreaLockDialogFragment alertDialog = new AreaLockDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("itemId", Integer.valueOf(item.getIndex()));

                            int[] location = new int[2];
                            v.getLocationInWindow(location);
                            bundle.putInt("posX", location[0]);
                            bundle.putInt("posY", location[1]);
                            alertDialog.setArguments(bundle);

                            alertDialog.show(fragment.getFragmentManager(), "AreaLock");

                        }
                    });
                }
            } else {
                // Colour names map to ring colours: red to alarm, yellow to partset, green to
                // unset, gray to undefined, and anything else to transparent. update() redraws the
                // symbol after ring and icon change.
                if (item.getColor() != null) {
                    String colorName = item.getColor();
                    if (colorName.equals("red")) {
                        siteObjectView.setRingColor(ContextCompat.getColor(context, R.color.alarmRingColor));
                    } else if (item.getColor().equals("yellow")) {
                        siteObjectView.setRingColor(ContextCompat.getColor(context, R.color.sitePartsetColor));
                    } else if (item.getColor().equals("green")) {
                        siteObjectView.setRingColor(ContextCompat.getColor(context, R.color.siteUnsetColor));
                    } else if (item.getColor().equals("gray")) {
                        siteObjectView.setRingColor(ContextCompat.getColor(context, R.color.siteUndefinedColor));
                    } else {
                        siteObjectView.setRingColor(Color.TRANSPARENT);
                    }
                    siteObjectView.setSymbol(item.getIcon());
                    siteObjectView.setSymbolColor(Color.BLACK);
                    siteObjectView.update();
                }
            }
            // Alarm rows get a play overlay that opens the verification dialog only when the alarm
            // has a verification zone and the panel allows audio and video. The flag is read as in
            // checkVzoneAvailable.
            if (item.getListItemLayout() == R.layout.listitem_alarm) {
                if (item.getIndex() != null) {
                    Map alarm = AppModel.getInstance().getCurrentModel().alarmWithIndex(Integer.valueOf(item.getIndex()));
                    Map panel = AppModel.getInstance().getPortalModel().getCurrentPanel();
                    boolean avOnAppBlocked = false;
                    if (panel != null && panel.containsKey("AV_ON_APP_BLOCKED")) {
                        int flag = Integer.valueOf(panel.get("AV_ON_APP_BLOCKED").toString());
                        avOnAppBlocked = flag != 0;
                    }
                    if (alarm != null && alarm.containsKey("VZONE") && !avOnAppBlocked) {
                        siteObjectView.setOverlaySymbol("status_play");
                        siteObjectView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VerificationDialogFragment alertDialog = new VerificationDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("itemId", Integer.valueOf(item.getIndex()));

                                int[] location = new int[2];
                                v.getLocationInWindow(location);
                                bundle.putInt("posX", location[0]);
                                bundle.putInt("posY", location[1]);
                                alertDialog.setArguments(bundle);

                                alertDialog.show(fragment.getFragmentManager(), "Verification");

                            }
                        });
                    } else {
                        // Both the overlay and the listener are cleared because the view may be a
                        // reused one that still carries another alarm's play overlay and listener.
                        siteObjectView.setOverlaySymbol(null);
                        siteObjectView.setOnClickListener(null);
                    }
                }
            }
        }

        // The site header row shows either its title or the four lock buttons. A non-empty title
        // hides the buttons, and an empty one shows them.
        if (item.getListItemLayout() == R.layout.listitem_site) {
            boolean hasTitle = item.getTitle() != null && item.getTitle().length() > 0;
            view.findViewById(R.id.titleLabel).setVisibility(hasTitle ? View.VISIBLE : View.GONE);

            // The status colour tints the colour line, the panel label and the status label. A
            // mixed part-armed state and unknown states both use the undefined colour.
            int color = 0;
            if (item.getStatus().equals("STR_FULLSET")) {
                color = ContextCompat.getColor(context, R.color.siteFullsetColor);
            } else if (item.getStatus().equals("STR_UNSET")) {
                color = ContextCompat.getColor(context, R.color.siteUnsetColor);
            } else if (item.getStatus().equals("STR_PARTSET_A")) {
                color = ContextCompat.getColor(context, R.color.sitePartsetColor);
            } else if (item.getStatus().equals("STR_PARTSET_B")) {
                color = ContextCompat.getColor(context, R.color.sitePartsetColor);
            } else if (item.getStatus().equals("STR_PANEL_PART_ARM")) {
                color = ContextCompat.getColor(context, R.color.siteUndefinedColor);
            } else {
                color = ContextCompat.getColor(context, R.color.siteUndefinedColor);
            }
            View colorView = view.findViewById(R.id.colorLineView);
            if (colorView != null) {
                colorView.setBackgroundColor(color);
            }
            label = (TextView) view.findViewById(R.id.panelLabel);
            if (label != null) {
                label.setTextColor(color);
                label.setText(context.getString(R.string.str_panel));
                label.setTypeface(CommonApplication.getBoldTypeface());
            }
            TextView statusLabel = (TextView) view.findViewById(R.id.statusLabel);
            if (statusLabel != null) {
                statusLabel.setTextColor(color);
                statusLabel.setTypeface(CommonApplication.getBoldTypeface());
            }
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.unsetContainer);
            layout.setVisibility(hasTitle ? View.GONE : View.VISIBLE);
            label = (TextView) layout.findViewById(R.id.statusLabel);
            label.setText(R.string.str_unset);
            // A disabled button's label is drawn at half opacity, while the button itself is
            // disabled through setEnabled further down.
            label.setAlpha(item.isUnsetButtonEnabled() ? 1.0f : 0.5f);
            ImageButton lockButton = (ImageButton) layout.findViewById(R.id.framedIconButton);
            // mutate() gives this row its own copy of the drawable, so the tint set here does not
            // spread to other views that load the same icon.
            Drawable lockIcon = DrawableCompat.wrap(ContextCompat.getDrawable(fragment.getContext(),
                    R.drawable.lock_unset_large).mutate());
            // Disabled icons are tinted with the undefined colour. An enabled icon is tinted with
            // its state colour when the site is already in that state; otherwise its tint is
            // cleared.
            if (!item.isUnsetButtonEnabled()) {
                DrawableCompat.setTint(lockIcon, ContextCompat.getColor(context, R.color.siteUndefinedColor));
            } else {
                if (item.getStatus().equals("STR_UNSET")) {
                    DrawableCompat.setTint(lockIcon, ContextCompat.getColor(context, R.color.siteUnsetColor));
                } else {
                    DrawableCompat.setTintList(lockIcon, null);
                }
            }
            lockButton.setImageDrawable(lockIcon);
            lockButton.setOnClickListener(new View.OnClickListener() {
                // Each lock button acts on the whole site and does nothing while the model is
                // parsing. The same guard protects the partset A, partset B and fullset buttons.
                @Override
                public void onClick(View view) {
                    if (!AppModel.getInstance().getCurrentModel().isParsing()) {
                        AppModel.getInstance().getCurrentModel().unsetAll();
                    }
                }
            });
            lockButton.setEnabled(item.isUnsetButtonEnabled());

            layout = (ViewGroup) view.findViewById(R.id.partsetAContainer);
            // Partset buttons also respect their hidden flags, which prepareSiteCell clears only
            // when some area enables that partset. Their labels show the partset names gathered
            // from the areas.
            layout.setVisibility(!hasTitle && !item.isPartsetAButtonHidden() ? View.VISIBLE : View.GONE);
            TextView partsetLabel = (TextView) layout.findViewById(R.id.statusLabel);
            partsetLabel.setText(item.getPartsetAName());
            partsetLabel.setAlpha(item.isPartsetAButtonEnabled() ? 1.0f : 0.5f);
            lockButton = (ImageButton) layout.findViewById(R.id.framedIconButton);
            lockIcon = DrawableCompat.wrap(ContextCompat.getDrawable(fragment.getContext(),
                    R.drawable.lock_partset_a_large).mutate());
            if (!item.isPartsetAButtonEnabled()) {
                DrawableCompat.setTint(lockIcon, ContextCompat.getColor(context, R.color.siteUndefinedColor));
            } else {
                if (item.getStatus().equals("STR_PARTSET_A")) {
                    DrawableCompat.setTint(lockIcon, ContextCompat.getColor(context, R.color.sitePartsetColor));
                } else {
                    DrawableCompat.setTintList(lockIcon, null);
                }
            }
            lockButton.setImageDrawable(lockIcon);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppModel.getInstance().getCurrentModel().isParsing()) {
                        AppModel.getInstance().getCurrentModel().partsetAAll();
                    }
                }
            });
            lockButton.setEnabled(item.isPartsetAButtonEnabled());

            layout = (ViewGroup) view.findViewById(R.id.partsetBContainer);
            layout.setVisibility(!hasTitle && !item.isPartsetBButtonHidden() ? View.VISIBLE : View.GONE);
            partsetLabel = (TextView) layout.findViewById(R.id.statusLabel);
            partsetLabel.setText(item.getPartsetBName());
            partsetLabel.setAlpha(item.isPartsetBButtonEnabled() ? 1.0f : 0.5f);
            lockButton = (ImageButton) layout.findViewById(R.id.framedIconButton);
            lockIcon = DrawableCompat.wrap(ContextCompat.getDrawable(fragment.getContext(),
                    R.drawable.lock_partset_b_large).mutate());
            if (!item.isPartsetBButtonEnabled()) {
                DrawableCompat.setTint(lockIcon, ContextCompat.getColor(context, R.color.siteUndefinedColor));
            } else {
                if (item.getStatus().equals("STR_PARTSET_B")) {
                    DrawableCompat.setTint(lockIcon, ContextCompat.getColor(context, R.color.sitePartsetColor));
                } else {
                    DrawableCompat.setTintList(lockIcon, null);
                }
            }
            lockButton.setImageDrawable(lockIcon);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppModel.getInstance().getCurrentModel().isParsing()) {
                        AppModel.getInstance().getCurrentModel().partsetBAll();
                    }
                }
            });
            lockButton.setEnabled(item.isPartsetBButtonEnabled());

            layout = (ViewGroup) view.findViewById(R.id.fullsetContainer);
            layout.setVisibility(hasTitle ? View.GONE : View.VISIBLE);
            TextView fullsetLabel = (TextView) layout.findViewById(R.id.statusLabel);
            fullsetLabel.setText(R.string.str_fullset);
            fullsetLabel.setAlpha(item.isFullsetButtonEnabled() ? 1.0f : 0.5f);
            ImageButton fullsetButton = (ImageButton) layout.findViewById(R.id.framedIconButton);
            Drawable fullsetIcon = DrawableCompat.wrap(ContextCompat.getDrawable(fragment.getContext(),
                    R.drawable.lock_fullset_large).mutate());
            if (!item.isFullsetButtonEnabled()) {
                DrawableCompat.setTint(fullsetIcon, ContextCompat.getColor(context, R.color.siteUndefinedColor));
            } else {
                if (item.getStatus().equals("STR_FULLSET")) {
                    DrawableCompat.setTint(fullsetIcon, ContextCompat.getColor(context, R.color.siteFullsetColor));
                } else {
                    DrawableCompat.setTintList(fullsetIcon, null);
                }
            }
            fullsetButton.setImageDrawable(fullsetIcon);
            fullsetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppModel.getInstance().getCurrentModel().isParsing()) {
                        AppModel.getInstance().getCurrentModel().fullsetAll();
                    }
                }
            });
            fullsetButton.setEnabled(item.isFullsetButtonEnabled());

        } else if (item.getListItemLayout() == R.layout.listitem_settings_checkmark) {
            view.findViewById(R.id.checkMark).setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);

        } else if (item.getListItemLayout() == R.layout.listitem_site_selection) {
            // A selection row is checked by regId when the current model is the portal model, and
            // by title against the site name otherwise.
            SiteModel model = AppModel.getInstance().getCurrentModel();
            boolean selected = false;

            ImageView imageView = (ImageView) view.findViewById(R.id.siteFrameImageView);
            if (model instanceof PortalModel) {
                Map panel = ((PortalModel) model).getCurrentPanel();
                if (panel != null && item.getIndex() != null &&
                        item.getIndex().equals(panel.get("regId"))) {
                    selected = true;
                }
            } else {
                selected = item.getTitle().equals(model.getSiteName());
            }

            // The row is dimmed to half opacity only when the portal reports an ONLINE_STATUS
            // other than "OK". A missing panel or status counts as online. Rows without an index
            // keep their alpha untouched.
            if (item.getIndex() != null) {
                Map panel = AppModel.getInstance().getPortalModel().panelWithId(item.getIndex());
                boolean online = true;
                if (panel != null && panel.get("ONLINE_STATUS") != null &&
                        !panel.get("ONLINE_STATUS").equals("OK")) {
                    online = false;
                }
                if (online) {
                    view.setAlpha(1.0f);
                } else {
                    view.setAlpha(0.5f);
                }
            }
            imageView.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(),
                    selected ? R.drawable.site_image_frame_selected : R.drawable.site_image_frame));

        } else if (item.getListItemLayout() == R.layout.listitem_section_title) {
            ((TextView) view.findViewById(R.id.titleLabel)).setTypeface(CommonApplication.getBoldTypeface());
        } else if (item.getListItemLayout() == R.layout.listitem_images) {
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if (viewPager != null && imageView != null) {
                boolean show = false;
                // Rows with image data get a pager, plus page dots when the layout has a tab bar.
                // Without data, the named placeholder or the camera image shows instead.
                if (item.getDatas() != null && item.getDatas().size() > 0) {
                    viewPager.setAdapter(new ImagesPagerAdapter(context, item));
                    viewPager.setCurrentItem(item.getIntValue());
                    TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
                    if (tabLayout != null) {
                        tabLayout.setupWithViewPager(viewPager, true);
                    }
                    show = true;
                } else {
                    if (item.getImageName() != null) {
                        Drawable d = StringUtils.getDrawableResourceByName(item.getImageName(), context);
                        imageView.setImageDrawable(d);
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cam_image));
                    }
                }
                // Disable swipe refresh while the ViewPager is being touched
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // disable
                            ((PropertyFragment)fragment).getSwipeRefreshLayout().setEnabled(false);
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            // enable again
                            ((PropertyFragment)fragment).getSwipeRefreshLayout().setEnabled(true);
                        }
                        // Returning false lets the pager handle the touch itself, so paging still
                        // works while the pull-to-refresh gesture is off.
                        return false;
                    }
                });
                viewPager.setVisibility(show ? View.VISIBLE : View.GONE);
                imageView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } else if (item.getListItemLayout() == R.layout.listitem_audio) {
            // One player serves every audio row. Rows register under their position and set it as
            // the user id before each play, so the player can tell the rows apart.
            if (audioPlayer == null) {
                audioPlayer = new DataAudioPlayer(context);
            }
            final ImageButton playButton = (ImageButton) view.findViewById(R.id.play_button);
            if (playButton != null) {
                if (item.getDatas() != null && item.getDatas().size() > 0) {
                    playButton.setEnabled(true);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable drawable;

                            audioPlayer.setUserId(position);

                            // Only the first data item is loaded, and only while the player is
                            // unprepared.
                            if (!audioPlayer.isPrepared()) {
                                final byte[] bytes = item.getDatas().get(0);
                                audioPlayer.setAudioData(bytes);
                                audioPlayer.prepare();
                            }

                            if (audioPlayer.isPlaying()) {
                                audioPlayer.pause();
                                drawable = ContextCompat.getDrawable(context, R.drawable.large_play);
                                playButton.setImageDrawable(drawable);
                            } else {
                                audioPlayer.play();
                                // The pause icon is shown only when play() actually started
                                // playback. Otherwise the button keeps its current icon.
                                if (audioPlayer.isPlaying()) {
                                    drawable = ContextCompat.getDrawable(context, R.drawable.large_pause);
                                    playButton.setImageDrawable(drawable);
                                }
                            }
                        }
                    });
                } else {
                    playButton.setEnabled(false);
                }
            }

            final SeekBar slider = (SeekBar) view.findViewById(R.id.progress_slider);
            if (slider != null) {
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by the player's own callback below
                        // arrives with fromUser false, so it does not feed back into setProgress.
                        if (fromUser) {
                            audioPlayer.setProgress(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            if (playButton != null && slider != null) {
                audioPlayer.setPlayerListener(position, new DataAudioPlayer.DataAudioPlayerLister() {
                    @Override
                    public void onStateChange(final boolean playing) {
                        Drawable drawable;
                        if (playing) {
                            drawable = ContextCompat.getDrawable(context, R.drawable.large_pause);
                            playButton.setImageDrawable(drawable);
                        } else {
                            drawable = ContextCompat.getDrawable(context, R.drawable.large_play);
                            playButton.setImageDrawable(drawable);
                        }
                    }

                    @Override
                    public void onProgressChange(final int current, final int total) {
                        // The slider's range follows the player's total on each update, so a
                        // change in length between clips is picked up without extra setup.
                        slider.setMax(total);
                        slider.setProgress(current);
                    }
                });
            }

        } else if (item.getListItemLayout() == R.layout.listitem_image_live) {
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if (imageView != null) {
                // Only the first data item is decoded, straight from its bytes. Without data, the
                // row shows the named drawable, or no image at all.
                if (item.getDatas() != null && item.getDatas().size() > 0) {
                    final byte[] bytes = item.getDatas().get(0);
                    if (bytes != null) {
                        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
                    }
                } else {
                    if (item.getImageName() != null) {
                        Drawable d = StringUtils.getDrawableResourceByName(item.getImageName(), context);
                        imageView.setImageDrawable(d);
                    } else {
                        imageView.setImageDrawable(null);
                    }
                }
            }
        } else if (item.getListItemLayout() == R.layout.listitem_audio_live) {
            final FleXMLLiveAudio liveAudio = AppModel.getInstance().getPortalModel().getLiveAudio();
            // objectIndex must be set here, since Integer.valueOf is called on it. Audio and video
            // are each enabled only when the zone reports a count above 0 and does not carry a
            // true no-permission flag for that medium.
            final Map vzone = AppModel.getInstance().getCurrentModel().vzoneWithIndex(Integer.valueOf(objectIndex));
            boolean audioEnabled = false;
            boolean videoEnabled = false;
            if (vzone != null) {
                if (vzone.containsKey("AUDIO") && Integer.valueOf((String) vzone.get("AUDIO")) > 0 &&
                        (!vzone.containsKey("audioNoPermission") || !(Boolean) vzone.get("audioNoPermission"))) {
                    audioEnabled = true;
                }
                if (vzone.containsKey("VIDEO") && Integer.valueOf((String) vzone.get("VIDEO")) > 0 &&
                        (!vzone.containsKey("imageNoPermission") || !(Boolean) vzone.get("imageNoPermission"))) {
                    videoEnabled = true;
                }
                // Start live audio and image refresh only once
                if (!liveAudioStarted && !AppModel.getInstance().isAppIsLocked()) {
                    if (audioEnabled) {
                        AppModel.getInstance().getPortalModel().getLiveAudio().setVzone(vzone);
                        AppModel.getInstance().getPortalModel().getLiveAudio().play();
                    }
                    if (videoEnabled) {
                        AppModel.getInstance().getPortalModel().setLiveImageAutoRefresh(liveImageAutoRefresh);
                        // Demo sites skip the live image refresh check with the portal. Only the
                        // auto refresh flag is set for them.
                        if (!(AppModel.getInstance().getCurrentModel() instanceof DemoModel)) {
                            AppModel.getInstance().getPortalModel().checkAutoRefreshLiveImageForVerificationZone(vzone);
                        }
                    }
                    liveAudioStarted = true;
                }
            }
            SiteObjectView object = (SiteObjectView) view.findViewById(R.id.push_to_talk_button);
            if (object != null) {
                object.setAlpha(audioEnabled ? 1.0f : 0.5f);
                object.setDrawSize(SiteObjectView.SiteObjectDrawSize.SiteObjectDrawSizeLarge);
                object.setRingColor(ContextCompat.getColor(context, R.color.tintColor));
                object.setSymbol("microphone_enabled");
                object.setSymbolColor(Color.BLACK);
                // With audio disabled the button is only dimmed and gets no touch listener, so
                // pressing it does nothing.
                object.setOnTouchListener(audioEnabled ? new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        final SiteObjectView symbolView = (SiteObjectView) v;
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // On press, disallowRefresh is set and the parent is asked not to
                            // intercept the touch, so a scroll or refresh gesture cannot steal the
                            // press before release.
                            disallowRefresh = true;
                            v.getParent().requestDisallowInterceptTouchEvent(true);

                            // Playback is stopped before recording starts on the same zone. The
                            // ring turns to the fullset colour and animates while recording.
                            liveAudio.stop();
                            liveAudio.setVzone(vzone);
                            liveAudio.record();

                            symbolView.setRingColor(ContextCompat.getColor(context, R.color.siteFullsetColor));
                            symbolView.update();
                            symbolView.startAnimating();

                            ((PropertyFragment)fragment).getSwipeRefreshLayout().setEnabled(false);
                            // Returning true on ACTION_DOWN claims the gesture. Android then
                            // delivers the matching ACTION_UP or ACTION_CANCEL to this listener,
                            // where recording ends.
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                                event.getAction() == MotionEvent.ACTION_CANCEL) {
                            disallowRefresh = false;
                            v.getParent().requestDisallowInterceptTouchEvent(false);

                            // Stopping ends the recording, and the zone is set again before
                            // playback resumes on it.
                            liveAudio.stop();
                            liveAudio.setVzone(vzone);

                            // Resume playback after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    liveAudio.play();
                                }
                            }, 250);

                            symbolView.setRingColor(ContextCompat.getColor(context, R.color.tintColor));
                            symbolView.update();
                            symbolView.stopAnimating();

                            ((PropertyFragment)fragment).getSwipeRefreshLayout().setEnabled(true);
                            return true;
                        }
                        return false;
                    }
                } : null);
            }
            object = (SiteObjectView) view.findViewById(R.id.auto_refresh_button);
            if (object != null) {
                object.setAlpha(videoEnabled ? 1.0f : 0.5f);
                object.setDrawSize(SiteObjectView.SiteObjectDrawSize.SiteObjectDrawSizeMedium);
                object.setRingColor(ContextCompat.getColor(context, R.color.siteUnsetColor));
                object.setAlarmColor(ContextCompat.getColor(context, R.color.tintColor));
                object.setSymbol("cam_black");
                object.setSymbolColor(Color.BLACK);
                if (AppModel.getInstance().getPortalModel().isLiveImageAutoRefresh()) {
                    object.startAnimating();
                } else {
                    object.stopAnimating();
                }
                object.setOnClickListener(videoEnabled ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new value is the inverse of the portal model's current state rather
                        // than of this field, so the two cannot drift apart. It is also stored so
                        // the next start uses it.
                        liveImageAutoRefresh = !AppModel.getInstance().getPortalModel().isLiveImageAutoRefresh();
                        AppModel.getInstance().getPortalModel().setLiveImageAutoRefresh(liveImageAutoRefresh);
                        if (!(AppModel.getInstance().getCurrentModel() instanceof DemoModel)) {
                            AppModel.getInstance().getPortalModel().checkAutoRefreshLiveImageForVerificationZone(vzone);
                        }
                    }
                } : null);
            }
        } else if (item.getListItemLayout() == R.layout.listitem_message) {
            // Message rows show what prepareMessageCell stored on the model's message map: unread
            // marker, symbol, header, date and footer. Missing keys leave those views unchanged.
            if (item.getIndex() != null) {
                Map message = AppModel.getInstance().getCurrentModel().messageWithIndex(Integer.valueOf(item.getIndex()));

                if (message != null) {
                    View unreadView = view.findViewById(R.id.unreadView);
                    if (unreadView != null) {
                        // A message without an "unread" key counts as unread. INVISIBLE rather
                        // than GONE keeps the row's layout the same whether or not the marker
                        // shows.
                        boolean visible = !message.containsKey("unread") || Boolean.valueOf(message.get("unread").toString());
                        unreadView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    }
                    ImageView symbolView = (ImageView) view.findViewById(R.id.symbolView);
                    if (symbolView != null) {
                        if (message.containsKey("symbol")) {
                            Drawable drawable = StringUtils.getDrawableResourceByName(message.get("symbol").toString(), context);
                            symbolView.setImageDrawable(drawable);
                        }
                    }
                    TextView textView = (TextView) view.findViewById(R.id.headerLabel);
                    if (textView != null) {
                        if (message.containsKey("header")) {
                            textView.setText(message.get("header").toString());
                        }
                    }
                    textView = (TextView) view.findViewById(R.id.dateLabel);
                    if (textView != null) {
                        if (message.containsKey("date")) {
                            textView.setText(message.get("date").toString());
                        }
                    }
                    textView = (TextView) view.findViewById(R.id.footerLabel);
                    if (textView != null) {
                        if (message.containsKey("footer")) {
                            textView.setText(message.get("footer").toString());
                        }
                    }
                }
            }

        } else if (item.getListItemLayout() == R.layout.listitem_message_detail) {
            // The detail row reads the message named by objectIndex, not by the row's own index.
            if (objectIndex != null) {
                final Map message = AppModel.getInstance().getCurrentModel().messageWithIndex(Integer.valueOf(objectIndex));

                if (message != null) {
                    final ImageView bodyImageView = (ImageView) view.findViewById(R.id.bodyImageView);
                    if (bodyImageView != null) {
                        if (message.containsKey("NOTIFICATION_IMAGE_URL")) {
                            // The image loads off the main thread and is shown in onPostExecute
                            // only when a drawable came back, so the image view keeps its layout
                            // visibility when loading fails.
                            new AsyncTask() {
                                @Override
                                protected Drawable doInBackground(final Object[] params) {
                                    Drawable result = null;
                                    String name = params[0].toString();
                                    if (name != null) {
                                        // Text containing a slash is treated as a URL. Anything
                                        // else is a drawable resource name with its extension
                                        // removed, for example "banner.png" becomes "banner".
                                        if (name.contains("/")) {
                                            // Load from URL
                                            result = FileUtils.readDrawableFromUrl(context, name);
                                        } else {
                                            // Load from drawable resources
                                            if (name.contains(".")) {
                                                name = name.substring(0, name.lastIndexOf('.'));
                                            }
                                            result = StringUtils.getDrawableResourceByName(name, context);
                                        }
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    if (result != null) {
                                        final Drawable drawable = (Drawable) result;
                                        bodyImageView.setImageDrawable(drawable);
                                        bodyImageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }.execute(message.get("NOTIFICATION_IMAGE_URL").toString());
                        }
                    }
                    TextView bodyTextView = (TextView) view.findViewById(R.id.bodyLabel);
                    if (bodyTextView != null) {
                        if (message.containsKey("NOTIFICATION_DESC")) {
                            bodyTextView.setText(message.get("NOTIFICATION_DESC").toString());
                            bodyTextView.setVisibility(View.VISIBLE);
                        } else {
                            bodyTextView.setVisibility(View.GONE);
                        }
                    }
                    final Button bodyButton = (Button) view.findViewById(R.id.button);
                    if (bodyButton != null) {
                        // The button shows only when a button URL exists. NOTIFICATION_BUTTON_TEXT
                        // must then also be present, since toString is called on it.
                        if (message.containsKey("NOTIFICATION_BUTTON_URL")) {
                            bodyButton.setText(message.get("NOTIFICATION_BUTTON_TEXT").toString());
                            // Underlining is added to the existing paint flags with a bitwise OR,
                            // so the other flags are kept.
                            bodyButton.setPaintFlags(bodyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            bodyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String link = message.get("NOTIFICATION_BUTTON_URL").toString();
                                    if (link != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                }
                            });
                            bodyButton.setVisibility(View.VISIBLE);
                        } else {
                            bodyButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * Hides a section when every one of its rows is hidden. A row without a "hidden" key counts as
     * visible, and a section with an empty rows list ends up hidden because isVisible stays false.
     */
    public void hideEmptySections() {
        for (Map section : (List<Map>) getPropertyList().get("sections")) {
            boolean isVisible = false;
            for (Map row : (List<Map>) section.get("rows")) {
                isVisible |= !row.containsKey("hidden") || !(Boolean) row.get("hidden");
            }
            section.put("hidden", !isVisible);
        }
    }

    /**
     * Shows the section only when at least one zone with warnings in the area named by the screen
     * title offers an STR_INHIBIT option. Every such zone must carry an options list.
     */
    public void hideInhibitAll(Map section) {
        List<Map> zones = AppModel.getInstance().getCurrentModel().zonesWithWarningsInAreaWithName(title);
        boolean hidden = true;
        for (Map item : zones) {
            List<Map> zoneOptions = (ArrayList<Map>) item.get("options");

            for (Map option : zoneOptions) {
                if (option.get("value").equals("STR_INHIBIT")) {
                    hidden = false;
                }
            }
        }
        section.put("hidden", hidden);
    }

    /**
     * Acts on the area whose name is the screen title, the same area hideInhibitAll checks.
     */
    public void inhibitAll(final PropertyListAdapterItem item) {
        AppModel.getInstance().getCurrentModel().inhibitAllInAreaWithName(title);
    }

    public void moveSiteAtIndexPath(int fromIndex, int toIndex) {
    }

    /**
     * The burglary mode row exists only on the demo site, where it shows the demo model's current
     * mode as its checkmark. On any other model it is hidden.
     */
    public void prepareBurglaryCell(Map duplicate) {
        if (AppModel.getInstance().getCurrentModel() instanceof DemoModel) {
            DemoModel model = (DemoModel) AppModel.getInstance().getCurrentModel();
            duplicate.put("checked", model.isBurglaryMode());
            duplicate.put("hidden", false);
        } else {
            duplicate.put("hidden", true);
        }
    }

    /**
     * keyPath has the form "prefKey.flagKey". The first part names a default shared preference
     * holding a JSON object, and the second names a boolean in it that decides whether the section
     * shows. Example: "demo.showCams" reads preference "demo" and looks up "showCams".
     */
    public void prepareDemoSection(Map section) {
        String keyPath = (String) section.get("keyPath");
        if (keyPath != null) {
            String[] keyPaths = keyPath.split("\\.");
            // A keyPath without a dot leaves the section's hidden flag untouched. Segments after
            // the second are ignored.
            if (keyPaths.length > 1) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                        fragment.getActivity());
                String key = keyPaths[0];
                String json = preferences.getString(key, "{}");
                Map dictionary = JsonUtils.stringToMap(json);
                boolean enabled = MapUtils.getBoolean(dictionary, keyPaths[1]);
                section.put("hidden", !enabled);
            }
        }
    }

    /**
     * Collects the image data of one type for the screen's zone into a cell's datas and labels.
     * Type 21 is collected in reverse model order, with the cell's value set to the last position.
     */
    public void prepareEventImagesForDataType(final int dataType, Map cell) {
        boolean revert = dataType == 21;
        final List<byte[]> datas = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        Map item = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);
        // The zone id here comes from the object's own "index", not from VZONE_ID. The object must
        // exist, since its result is used without a null check.
        int vzoneId = Integer.valueOf((String) item.get("index"));
        for (Map vzoneItem : AppModel.getInstance().getCurrentModel().getVzoneDataItems()) {
            if (Integer.valueOf((String) vzoneItem.get("VZONE_ID")) == vzoneId && Integer.valueOf((String) vzoneItem.get("DATA_TYPE")) == dataType) {
                if (vzoneItem.containsKey("data")) {
                    // Items without IMAGE_TIME get an empty label, which keeps labels the same
                    // length as datas.
                    String label = "";
                    if (vzoneItem.containsKey("IMAGE_TIME")) {
                        label = (String) vzoneItem.get("IMAGE_TIME");
                    }
                    // Example with type 21 and three matching items m1, m2, m3 in model order:
                    // prepending gives datas [m3, m2, m1] and labels in the same order, then value
                    // = 3 - 1 = 2.
                    if (revert) {
                        datas.add(0, (byte[]) vzoneItem.get("data"));
                        labels.add(0, label);
                    } else {
                        datas.add((byte[]) vzoneItem.get("data"));
                        labels.add(label);
                    }
                }
            }
        }
        cell.put("vzoneIndex", item.get("index"));
        if (datas.size() > 0) {
            cell.put("datas", datas);
            cell.put("labels", labels);
            if (revert) {
                cell.put("value", datas.size() - 1);
            }
        } else {
            // With no images, a zone whose image permission is denied gets the blocked camera
            // image instead of the plain one.
            boolean noPermission = item.containsKey("imageNoPermission") &&
                    ((Boolean) item.get("imageNoPermission")).booleanValue();
            cell.put("imageName", noPermission ? "cam_image_blocked" : "cam_image");
        }
    }

    /**
     * Marks which live media the zone offers. The cell is hidden when neither audio nor video is
     * both present and permitted, using the same rules getView applies to the live audio row.
     */
    public void prepareLiveAudio(Map cell) {
        boolean audioEnabled;
        boolean videoEnabled;
        Map data;

        data = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);
        cell.put("vzoneIndex", data.get("index"));

        data = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);

        audioEnabled = videoEnabled = false;
        if (data.containsKey("VIDEO") && Integer.valueOf((String) data.get("VIDEO")) > 0 &&
                (!data.containsKey("imageNoPermission") || !(Boolean) data.get("imageNoPermission"))) {
            videoEnabled = true;
        }
        if (data.containsKey("AUDIO") && Integer.valueOf((String) data.get("AUDIO")) > 0 &&
                (!data.containsKey("audioNoPermission") || !(Boolean) data.get("audioNoPermission"))) {
            audioEnabled = true;
        }
        cell.put("audioEnabled", audioEnabled);
        cell.put("videoEnabled", videoEnabled);
        cell.put("hidden", !audioEnabled && !videoEnabled);
    }

    /**
     * Loads the live images (data type 20), then hides the cell unless VIDEO is above 0. Unlike
     * prepareLiveAudio, a denied permission does not hide it; the blocked placeholder shows
     * instead when there is no data.
     */
    public void prepareLiveImage(Map cell) {
        prepareEventImagesForDataType(20, cell);

        boolean videoEnabled = false;
        Map data = AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(containerName, objectIndex);
        if (data.containsKey("VIDEO") && Integer.valueOf((String) data.get("VIDEO")) > 0) {
            videoEnabled = true;
        }
        cell.put("hidden", !videoEnabled);
    }

    /**
     * Writes the message's text to the cell, and its unread state, header, footer, date and symbol
     * to the model's own message map. getView later reads those keys back through
     * messageWithIndex. The cell's index must already be set.
     */
    public void prepareMessageCell(Map cell) {
        int index = Integer.valueOf(cell.get("index").toString());
        Map item = AppModel.getInstance().getCurrentModel().messageWithIndex(index);

        String category;
        String symbol;
        // NOTIFICATION_TYPE and WAS_READ must be present, since toString is called on both. Types
        // 1 and 2 get their own category and symbol; any other number falls back to the general
        // ones.
        int type = Integer.valueOf(item.get("NOTIFICATION_TYPE").toString());
        switch (type) {
            case 1:
                category = context.getString(R.string.str_message_type_1);
                symbol = "user_notification_offer";
                break;
            case 2:
                category = context.getString(R.string.str_message_type_2);
                symbol = "user_notification_warning";
                break;
            default:
                category = context.getString(R.string.str_message_type_0);
                symbol = "user_notification_general";
                break;
        }

        // WAS_READ is parsed from its text, so only "true", in any letter case, counts as read.
        // Any other value marks the message unread.
        Boolean wasRead = Boolean.valueOf(item.get("WAS_READ").toString()).booleanValue();
        item.put("unread", !wasRead);
        item.put("index", item.get("SYSTEM_USER_NOTIFICATION_ID"));
        cell.put("text", item.get("NOTIFICATION_TITLE"));
        item.put("header", category);
        item.put("footer", item.containsKey("NOTIFICATION_SUMMARY_TEXT") ?
                item.get("NOTIFICATION_SUMMARY_TEXT") : "");
        String date = null;
        // The date is formatted only when NOTIFICATION_DATE exists. A null result from the
        // formatter or a missing date both store an empty string.
        if (item.containsKey("NOTIFICATION_DATE")) {
            date = PortalModel.dateStringForSpcTime(item.get("NOTIFICATION_DATE").toString());
        }
        item.put("date", date != null ? date : "");

        item.put("symbol", symbol);
    }

    /**
     * Fills the message detail rows from the message named by objectIndex. The title row goes
     * through prepareMessageCell, and the detail row receives the raw image, body and button
     * fields, null where the message lacks them. Every row must have a "key".
     */
    public void prepareMessageDetails(Map section) {
        Map item = AppModel.getInstance().getCurrentModel().messageWithIndex(Integer.valueOf(objectIndex));
        if (item != null) {
            List<Map> rows = (List<Map>) section.get("rows");
            for (Map cell : rows) {
                String key = cell.get("key").toString();
                if (key.equals("title")) {
                    cell.put("index", item.get("SYSTEM_USER_NOTIFICATION_ID"));
                    prepareMessageCell(cell);
                } else if (key.equals("detail")) {
                    cell.put("imageUrl", item.get("NOTIFICATION_IMAGE_URL"));
                    cell.put("bodyText", item.get("NOTIFICATION_DESC"));
                    cell.put("buttonText", item.get("NOTIFICATION_BUTTON_TEXT"));
                    cell.put("buttonUrl", item.get("NOTIFICATION_BUTTON_URL"));
                }
            }
        }
    }


    /**
     * Checks the row when its localized text equals the current panel's "text", and only while the
     * current model is the portal model.
     */
    public void preparePanelCell(Map cell) {
        boolean selected = false;
        String name = StringUtils.getStringResourceByName((String) cell.get("text"), context);
        SiteModel model = AppModel.getInstance().getCurrentModel();
        if (model instanceof PortalModel) {
            Map panel = ((PortalModel) model).getCurrentPanel();
            if (panel != null) {
                selected = name.equals(panel.get("text"));
            }
        }
        cell.put("checked", selected);
    }

    /**
     * Post-event images use data type 22 and are kept in the model's order.
     */
    public void preparePostEventImages(Map cell) {
        prepareEventImagesForDataType(22, cell);
    }

    /**
     * Pre-event images use data type 21, the type prepareEventImagesForDataType reverses and
     * points at its last entry.
     */
    public void preparePreEventImages(Map cell) {
        prepareEventImagesForDataType(21, cell);
    }

    /**
     * Summarizes all areas into one site cell: an overall status, the partset names, and which of
     * the four whole-site lock buttons are enabled or hidden. Without areas the cell shows "no
     * data" instead.
     */
    public void prepareSiteCell(Map cell) {
        boolean unsetEnabled = false;
        boolean fullsetEnabled = false;
        boolean partsetAEnabled = false;
        boolean partsetBEnabled = false;
        boolean partsetAHidden = false;
        boolean partsetBHidden = false;

        SiteModel model = AppModel.getInstance().getCurrentModel();
        String partsetAName = StringUtils.getStringResourceByName("STR_PARTSET_A", context);
        String partsetBName = StringUtils.getStringResourceByName("STR_PARTSET_B", context);

        if (model.getSiteImage() != null) {
            cell.put("siteImage", model.getSiteImage());
        }
        if (model.getAreas() != null && model.getAreas().size() > 0) {

            boolean isUnset;
            boolean isFullset;
            boolean isPartsetA;
            boolean isPartsetB;
            boolean allUnset = true, allFullset = true, allPartsetA = true, allPartsetB = true;

            // All buttons start enabled and both partset buttons start hidden. Each area can only
            // disable a button, or reveal a partset button through its PARTSETA_ENABLE or
            // PARTSETB_ENABLE.
            unsetEnabled = fullsetEnabled = partsetAEnabled = partsetBEnabled = true;
            partsetAHidden = partsetBHidden = true;
            for (Map item : model.getAreas()) {
                isUnset = item.get("status").equals("STR_UNSET");
                isFullset = item.get("status").equals("STR_FULLSET");
                isPartsetA = item.get("status").equals("STR_PARTSET_A");
                isPartsetB = item.get("status").equals("STR_PARTSET_B");

                // Partset names start as the localized defaults and are overwritten by each area
                // that defines one, so the last such area's name wins.
                if (item.containsKey("PARTSETA_NAME")) {
                    partsetAName = (String) item.get("PARTSETA_NAME");
                }
                if (item.containsKey("PARTSETB_NAME")) {
                    partsetBName = (String) item.get("PARTSETB_NAME");
                }
                if (MapUtils.getInt(item, "PARTSETA_ENABLE") > 0) {
                    partsetAHidden = false;
                }
                if (MapUtils.getInt(item, "PARTSETB_ENABLE") > 0) {
                    partsetBHidden = false;
                }

                // The all* flags are computed from each area's current status alone, before the
                // options loop below turns the is* flags on for states the area merely offers.
                if (!isUnset) {
                    allUnset = false;
                }
                if (!isFullset) {
                    allFullset = false;
                }
                if (!isPartsetA) {
                    allPartsetA = false;
                }
                if (!isPartsetB) {
                    allPartsetB = false;
                }

                for (Map option : (ArrayList<Map>) item.get("options")) {
                    if (option.get("value").equals("STR_UNSET")) {
                        isUnset = true;
                    } else if (option.get("value").equals("STR_FULLSET")) {
                        isFullset = true;
                    } else if (option.get("value").equals("STR_PARTSET_A")) {
                        isPartsetA = true;
                    } else if (option.get("value").equals("STR_PARTSET_B")) {
                        isPartsetB = true;
                    }
                }
                // A button stays enabled only if every area is already in that state or offers it.
                // Example: area 1 is unset and offers FULLSET, area 2 is fullset and offers UNSET.
                // Unset and fullset stay enabled, both partsets are disabled, and the status
                // becomes STR_PANEL_PART_ARM.
                if (!isUnset) {
                    unsetEnabled = false;
                }
                if (!isFullset) {
                    fullsetEnabled = false;
                }
                if (!isPartsetA) {
                    partsetAEnabled = false;
                }
                if (!isPartsetB) {
                    partsetBEnabled = false;
                }
            }

            cell.put("text", "");
            cell.put("partsetAName", partsetAName);
            cell.put("partsetBName", partsetBName);
            cell.put("color", model.getSiteColor());
            // Whole-site states are checked in a fixed order: unset, fullset, partset A, partset
            // B. A partset state also sets displayedStatus to the area-supplied name, and any mix
            // of states is shown as part armed.
            if (allUnset) {
                cell.put("status", "STR_UNSET");
            } else if (allFullset) {
                cell.put("status", "STR_FULLSET");
            } else if (allPartsetA) {
                cell.put("status", "STR_PARTSET_A");
                cell.put("displayedStatus", partsetAName);
            } else if (allPartsetB) {
                cell.put("status", "STR_PARTSET_B");
                cell.put("displayedStatus", partsetBName);
            } else {
                cell.put("status", "STR_PANEL_PART_ARM");
                cell.put("displayedStatus", "STR_PANEL_PART_ARM");
            }
            cell.put("unsetButtonEnabled", unsetEnabled);
            cell.put("fullsetButtonEnabled", fullsetEnabled);
            cell.put("partsetAButtonEnabled", partsetAEnabled);
            cell.put("partsetBButtonEnabled", partsetBEnabled);
            cell.put("partsetAButtonHidden", partsetAHidden);
            cell.put("partsetBButtonHidden", partsetBHidden);
        } else {
            // Without areas, none of the button flags are written, and status and displayedStatus
            // become empty strings.
            cell.put("text", StringUtils.getStringResourceByName("STR_NO_DATA", context));
            cell.put("status", "");
            cell.put("displayedStatus", "");
        }
    }

    /**
     * Checks the row whose localized text equals the current model's site name.
     */
    public void prepareSiteSelectionCell(Map cell) {
        String name = StringUtils.getStringResourceByName((String) cell.get("text"), context);
        boolean selected = name.equals(AppModel.getInstance().getCurrentModel().getSiteName());
        cell.put("checked", selected);
    }

    public void prepareVersionCell(Map cell) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version string joins the name and code. For example, versionName X and
            // versionCode N give "vX#N". If the package lookup fails, "string" is left unset.
            cell.put("string", "v" + info.versionName + "#" + String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * After the base preprocessing, only the add and edit panel screens are touched. Their
     * notification rows are hidden per device visibility and push state, their values are filled
     * from the panel flags, and sections left with no visible rows are hidden.
     */
    @Override
    public void preprocess() {
        super.preprocess();

        if (fragment.getArguments().getString("identifier").equals("showSettingsAddPanel") ||
                fragment.getArguments().getString("identifier").equals("showSettingsEditPanel")) {

            Map<String, Boolean> visibility = AppModel.getInstance().getPortalModel().getNotificationSettingsDevice();
            Map<String, Boolean> flags = AppModel.getInstance().getPortalModel().getNotificationSettingsPanel();

            if (flags != null) {
                // A missing PANEL_PUSH_ENABLE counts as off. It is read first, because the
                // visibility loop hides the notification rows while push is off.
                pushEnabled = flags.containsKey("PANEL_PUSH_ENABLE") ?
                        flags.get("PANEL_PUSH_ENABLE").booleanValue() : false;
            }

            if (visibility != null) {
                for (String key : visibility.keySet()) {
                    // Device visibility keys carry a "_VISIBLE" suffix that is stripped to find
                    // the row. For example, "X_VISIBLE" controls row "X", which is hidden when its
                    // value is false or push is off.
                    String name = key.replace("_VISIBLE", "");
                    Object value = visibility.get(key);

                    Map cell = dictionaryForRowWithKey(name);
                    if (cell != null && value != null && value instanceof Boolean) {
                        cell.put("hidden", !(Boolean) value || !pushEnabled);
                    }
                }
            }

            if (flags != null) {
                for (String key : flags.keySet()) {
                    Object value = flags.get(key);

                    // Panel flags map straight onto rows of the same key. Only Boolean values are
                    // copied, and keys without a row are ignored.
                    Map cell = dictionaryForRowWithKey(key);
                    if (cell != null && value != null && value instanceof Boolean) {
                        cell.put("value", value);
                    }
                }
            }
            // The push row is set last, from pushEnabled. When the panel flags were null,
            // pushEnabled keeps its earlier value, which starts as true.
            Map cell = dictionaryForRowWithKey("PANEL_PUSH_ENABLE");
            if (cell != null) {
                cell.put("value", pushEnabled);
            }

            // Runs after all the hiding above, so a section whose rows were all hidden disappears
            // too.
            hideEmptySections();
        }
    }

    /**
     * Opens the add panel screen for the selected row. The cast requires a PropertyFragment.
     */
    public void registerPanel(final PropertyListAdapterItem item) {
        ((PropertyFragment) fragment).showFragmentForIdentifierAndSettings(
                "showSettingsAddPanel", item);
    }

    /**
     * Sends the register request with the values from the rows, then leaves the screen. Unlike
     * adding or editing a panel, nothing is saved locally.
     */
    public void registerUserToPortal() {
        Map<String, Object> data = new HashMap<>();
        setValuesForKeysInContentSettings(data);

        if (checkValuesForSave(data)) {
            AppModel.getInstance().getPortalModel().refresh("register", data);
            fragment.getActivity().onBackPressed();
        }
    }

    /**
     * Resets the demo settings only after the user confirms in the dialog.
     */
    public void resetDemoSite(final PropertyListAdapterItem item) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.str_reset_demo_site)
                .setMessage(R.string.str_reset_demo_site_alert)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, int which) {
                        AppModel.getInstance().resetDemoSettings();
                        di.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        di.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sends every row value except the panel name, id and credentials as the panel's notification
     * settings, then asks the portal to store them for this device.
     */
    public void sendNotificationSettings() {
        Map<String, Boolean> settings = new HashMap<>();
        setValuesForKeysInContentSettings(settings);

        settings.remove("regId");
        settings.remove("siteName");
        settings.remove("panelUserName");
        settings.remove("panelPassword");

        AppModel.getInstance().getPortalModel().updateNotificationSettingsPanel(settings);
        AppModel.getInstance().getPortalModel().refresh("editNotificationSettingsForDevice");
    }

    /**
     * Lifts the five-row limit on info alarms and rebuilds the list so the rows beyond five
     * appear.
     */
    public void showAll(final PropertyListAdapterItem item) {
        showAllInfo = true;
        refresh();
    }

    public void showHandleUrl(final PropertyListAdapterItem item) {
        String link = item.getSubTitle();
        if (link != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Submits the chosen option only when the model is not parsing, the row has no pushIdentifier
     * and the screen is tied to an object. The object is looked up in the row's optionType
     * container rather than in containerName.
     */
    public void submitOption(final PropertyListAdapterItem item) {
        String optionType = item.getOptionType();
        SiteModel model = AppModel.getInstance().getCurrentModel();
        if (!model.isParsing() && item.getPushIdentifier() == null && objectIndex != null) {
            int index = Integer.parseInt(objectIndex);
            Map object = model.getObjectWithContainerAndIndex(optionType, index);
            // The checked row is the object's current status, so choosing it only leaves the
            // screen without sending anything.
            if (!item.isChecked()) {
                model.submitOption(item.getStringValue(), object);
            }
            fragment.getActivity().onBackPressed();
        }
    }

    public void switchAppLock(final PropertyListAdapterItem item) {
        // Turning the lock on shows a password dialog the user cannot cancel. save() runs right
        // after show(), which does not wait for the dialog, so the switch is stored before a PIN
        // exists. Turning it off clears the stored hash first.
        if (item.getBooleanValue()) {
            DialogFragment alert = FragmentUtils.dialogForIdentifier(
                    "showSecurityPassword", null, context);
            alert.setCancelable(false);
            alert.show(fragment.getActivity().getSupportFragmentManager(), "showSecurityPassword");
            save();
        } else {
            AppModel.getInstance().getPortalModel().setPinHash(null);
            save();
        }
    }

    /**
     * Saves the switch, then broadcasts PropertyListChangedNotification through the application
     * context.
     */
    public void switchDemoSite(final PropertyListAdapterItem item) {
        save();
        context.sendBroadcast(new Intent("PropertyListChangedNotification"));
    }

    /**
     * The local setting is on only when the switch is on and the application supports user
     * messaging. The request, though, sends the switch's raw value.
     */
    public void switchEnableUserNotifications(final PropertyListAdapterItem item) {
        SettingsManager.getInstance().setEnableUserNotifications(item.getBooleanValue() &&
                CommonApplication.getInstance().useUserMessaging());
        AppModel.getInstance().getPortalModel().refresh("enableDisableUserNotifications", Boolean.valueOf(item.getBooleanValue()));
    }

    public void switchPushEnable(final PropertyListAdapterItem item) {
        // The condition is true only when the switch differs from pushEnabled, so repeated events
        // carrying the same value do nothing.
        if ((pushEnabled && !item.getBooleanValue()) ||
                (!pushEnabled && item.getBooleanValue())) {

            pushEnabled = item.getBooleanValue();

            if (AppModel.getInstance().getPortalModel().getNotificationSettingsPanel() != null) {
                AppModel.getInstance().getPortalModel().getNotificationSettingsPanel().put(
                        "PANEL_PUSH_ENABLE", pushEnabled);
            }

            // When push goes off, the stored panel settings are replaced wholesale by the current
            // row values, and the list is then refreshed.
            if (!pushEnabled) {
                Map<String, Boolean> notificationSettings = new HashMap<>();
                this.setValuesForKeysInContentSettings(notificationSettings);

                AppModel.getInstance().getPortalModel().setNotificationSettingsPanel(notificationSettings);
            }

            refresh();
        }
    }

    /**
     * Only the demo model has a burglary mode. The toggle flips it, reloads the site pages and
     * updates the row's checkmark to match. On other models nothing happens.
     */
    public void toggleBurglaryMode(final PropertyListAdapterItem item) {
        SiteModel model = AppModel.getInstance().getCurrentModel();
        if (model instanceof DemoModel) {
            DemoModel demoModel = (DemoModel) model;
            boolean enabled = !demoModel.isBurglaryMode();
            demoModel.setBurglaryMode(enabled);
            model.refresh("sitePages");
            item.setChecked(enabled);
        }
    }

    public void willEnterForeground() {
    }
}
