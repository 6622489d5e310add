/*
 * Simulates a site from bundled asset data by keeping the inherited areas, zones, doors, outputs,
 * alarms and messages lists in memory and deriving their state. The first "sitePages" refresh
 * loads these lists from the "demo" asset. Each later one recomputes area icons, raises or clears
 * zone alarms, and rebuilds every item's option list through buildOptions. submitOption writes the
 * chosen status into an item and reruns that refresh. Burglary mode forces zones 2 and 3 open, and
 * its start time stamps the verification images. Every refresh calls parsingStarted and posts
 * parsingFinished one second later, while cancelRefresh ends a running parse with the error flag
 * set.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FileUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DemoModel extends SiteModel {
	/**
	 * When true, refresh marks zones 2 and 3 as open, which raises alarms for them in any area
	 * that is not unset.
	 */
	public boolean burglaryMode;
	/**
	 * Epoch milliseconds recorded by setBurglaryMode; verification image times are computed
	 * relative to it.
	 */
	public long burglaryStartTime;
    /**
     * Copied into WAS_READ of every message on a "messages" refresh; it only becomes true when a
     * message detail is opened and is never reset here.
     */
    public boolean messagesRead = false;

	public DemoModel(Context c) {
		super();
		context = c;
		setSiteName("STR_DEMO_SITE_NAME");
		burglaryMode = false;
		setSiteColor("gray");

		// Builds the demo content as soon as the model exists.
		refresh("sitePages");
	}
	
	@Override
	public void cancelRefresh() {
		// Setting errorOccured before parsingFinished lets listeners see the interrupted refresh
		// as failed; when no parse is running nothing happens.
		if (isParsing) {
			errorOccured = true;
			parsingFinished();
		}
	}

	// Replaces string resource names with their localized text, except for status and input values
	public final void localizeStrings(List<Map> collection) {
		// Only values of keys already present are replaced, so the entry set being iterated keeps
		// its size.
		for (Map map : collection)
			for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>)map.entrySet())
				if (!entry.getKey().equals("status") && !entry.getKey().equals("input") && entry.getValue() instanceof String) {
					// A value such as "STR_UNSET" becomes its localized label; status and input
					// keep their raw names because buildOptions and refresh compare them with
					// constants like "STR_OPEN".
					String localized = StringUtils.getStringResourceByName((String)entry.getValue(), context);
					map.put(entry.getKey(), localized);
				}
	}
	
	@SuppressWarnings("unchecked")
	public final void buildOptions(Map item) {
		String itemStatus = (String)item.get("status");
		
		ArrayList<Map> options = (ArrayList<Map>)item.get("options");

		if (options == null) {
			options = new ArrayList<Map>();
			item.put("options", options);
		}

		if (areas.contains(item)) {
			options.clear();
			boolean allClosed = true;
			// Set modes are offered only if every zone of the area that is neither inhibited nor
			// isolated reads closed; one open zone with status STR_OK leaves only the unset
			// option.
			for (Map zone : zonesInAreaWithName((String)item.get("text"))) {
				String zoneStatus = (String)zone.get("status");
				if (!zoneStatus.equals("STR_INHIBIT")) {
					if (!zoneStatus.equals("STR_ISOLATE"))
						if (zone.get("input").equals("STR_OPEN")) {
							allClosed = false;
						}
				}
			}

			if (!itemStatus.equals("STR_UNSET"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNSET", "command", "STR_DO_UNSET"));

			if (allClosed) {
				// Part-set options need a positive enable value on the area and carry no command
				// key, unlike the full-set option.
				if (MapUtils.getInt(item, "PARTSETA_ENABLE") > 0)
					options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_PARTSET_A"));
				if (MapUtils.getInt(item, "PARTSETB_ENABLE") > 0)
					options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_PARTSET_B"));
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_FULLSET", "command", "STR_DO_FULLSET"));
			}
		}

		if (zones.contains(item)) {
			options.clear();

			// For an inhibited zone the options become uninhibit, inhibit and isolate, and the
			// final filter then removes inhibit because it matches the status.
			if (itemStatus.equals("STR_INHIBIT")) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNINHIBIT", "command", "STR_DO_UNINHIBIT"));
			} else if (itemStatus.equals("STR_ISOLATE")) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNISOLATE", "command", "STR_DO_UNISOLATE"));
			}
			options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_INHIBIT", "command", "STR_DO_INHIBIT"));
			options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_ISOLATE", "command", "STR_DO_ISOLATE"));
		}

		if (doors.contains(item)) {
			options.clear();

			// The momentary option appears only for a normal door, and each other door state is
			// offered unless it is the current one; a locked door gets unlocked and normal.
			if (itemStatus.equals("STR_DOOR_DOOR_NORMAL"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_MOMENT", "command", "STR_DO_MOMENT"));
			if (!itemStatus.equals("STR_DOOR_DOOR_UNLOCKED"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_DOOR_DOOR_UNLOCKED", "command", "STR_DO_DOOR_UNLOCKED"));
			if (!itemStatus.equals("STR_DOOR_DOOR_NORMAL"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_DOOR_DOOR_NORMAL", "command", "STR_DO_DOOR_NORMAL"));
			if (!itemStatus.equals("STR_DOOR_LOCKED"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_DOOR_LOCKED", "command", "STR_DO_DOOR_LOCKED"));
		}

		if (outputs.contains(item)) {
			options.clear();
			if (!itemStatus.equals("STR_OFF"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_OFF", "command", "STR_DO_OFF"));
			if (!itemStatus.equals("STR_ON"))
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_ON", "command", "STR_DO_ON"));
		}

		if (alarms.contains(item)) {
			options.clear();
			// The alarm's string zoneIndex resolves to its zone, and that zone's area name
			// resolves to the area; inhibit and isolate are offered only while the zone is still
			// open in a set area and not already inhibited or isolated, otherwise only restore.
			Map zone = zoneWithIndex(Integer.valueOf((String) item.get("zoneIndex")));
			Map area = areaWithName((String)zone.get("area"));
			if (zone.get("input").equals("STR_OPEN") &&
					!area.get("status").equals("STR_UNSET") &&
					!zone.get("status").equals("STR_INHIBIT") &&
					!zone.get("status").equals("STR_ISOLATE")) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_INHIBIT", "command", "STR_DO_INHIBIT"));
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_ISOLATE", "command", "STR_DO_ISOLATE"));
			} else
				options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_RESTORE"));
		}

		// An iterator removal avoids modifying the list mid-loop; for example, a fully set area
		// with all zones closed ends up with unset and its enabled part sets, because fullset is
		// removed.
		if (itemStatus != null) {
			Iterator<Map> it = options.iterator();
			while (it.hasNext()) {
				Map option = it.next();
				if (itemStatus.equals(option.get("value"))) {
					it.remove();
				}
			}
		}
	}

	public boolean isBurglaryMode() {
		return burglaryMode;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(String path, Object arg) {
		parsingStarted();

		// The asset is read on every call, but its lists are taken only while areas is null, so
		// later refreshes keep the state changed by submitOption and the alarm logic.
		Map siteContent = JsonUtils.loadMapFromAssets("demo");

		if (path.equals("sitePages")) {
			setSiteImage("site_default_demo");

			if (areas == null) {
				areas = (ArrayList<Map>)siteContent.get("areas");
				zones = (ArrayList<Map>)siteContent.get("zones");
				doors = (ArrayList<Map>)siteContent.get("doors");
				outputs = (ArrayList<Map>)siteContent.get("outputs");
				alarms = (ArrayList<Map>)siteContent.get("alarms");
				cams = (ArrayList<Map>)siteContent.get("cams");
				logs = (Map)siteContent.get("logs");
				if (CommonApplication.getInstance().useVerificationInDemoSite()) {
					vzones = (ArrayList<Map>)siteContent.get("vzones");
				}
				else {
					vzones = new ArrayList<Map>();
				}
				// Starts empty and is filled only by the verification paths below.
				vzoneDataItems = new ArrayList<Map>();
				messages = (List<Map>)siteContent.get("messages");

				localizeStrings(areas);
				localizeStrings(zones);
				localizeStrings(doors);
				localizeStrings(outputs);
				localizeStrings(alarms);
			}

			// Zones 2 and 3 simulate an intrusion while burglary mode is on
			if (burglaryMode) {
				zoneWithIndex(2).put("input", "STR_OPEN");
				zoneWithIndex(3).put("input", "STR_OPEN");
				zoneWithIndex(2).put("inputColor", "navy");
				zoneWithIndex(3).put("inputColor", "navy");
			} else {
				zoneWithIndex(2).put("input", "STR_CLOSE");
				zoneWithIndex(3).put("input", "STR_CLOSE");
				zoneWithIndex(2).put("inputColor", "green");
				zoneWithIndex(3).put("inputColor", "green");
			}

			for (Map area : areas) {
				String areaSetting = (String)area.get("status");
				// Only STR_UNSET counts as unset, so part-set areas also raise alarms for open
				// zones; an unrecognised status falls back to the generic part-set icon.
				int areaIsUnset = 0;
				String icon;

				if (areaSetting.equals("STR_FULLSET")) {
					icon = "lock_fullset";
					areaIsUnset = 0;
				} else if (areaSetting.equals("STR_UNSET")) {
					icon = "lock_unset";
					areaIsUnset = 1;
				} else if (areaSetting.equals("STR_PARTSET_A")) {
					icon = "lock_partset_a";
				} else if (areaSetting.equals("STR_PARTSET_B")) {
					icon = "lock_partset_b";
				} else {
					icon = "lock_partset";
				}

				area.put("icon", icon);

				for (Map zone : zonesInAreaWithName((String)area.get("text"))) {
					String zoneStatus = (String)zone.get("status");
					String zoneInput = (String)zone.get("input");
					// Zones with an existing alarm, or that are inhibited or isolated, are left
					// alone; with burglary mode on, zone 2 in a set area becomes STR_ALARM with a
					// red input and a new alarm keyed by its index, while a closed zone or one in
					// an unset area is reset to STR_OK.
					if (alarmWithZoneIndex(Integer.valueOf((String)zone.get("index"))) == null &&
							!zoneStatus.equals("STR_INHIBIT") && !zoneStatus.equals("STR_ISOLATE")) {
						if (zoneInput.equals("STR_OPEN") && areaIsUnset == 0) {
							if (!zone.get("status").equals("STR_ALARM")) {
								zone.put("status", "STR_ALARM");
								zone.put("inputColor", "red");

								// Area and zone text are already localized, but status stays a raw
								// name, so it is looked up here.
								String alarmText = String.format("%s %s %s",
										zone.get("area"), zone.get("text"), StringUtils.getStringResourceByName((String)zone.get("status"), context));

								Map alarm = new HashMap();
								alarm.put("color", "red");
								alarm.put("text", alarmText);
								alarm.put("zoneIndex", zone.get("index"));
								alarm.put("index", zone.get("index"));
								alarm.put("options", new ArrayList<Map>());
								// When verification is enabled, an alarm for zone "3" is tagged
								// with VZONE 1, tying it to the verification data below.
								if ( zone.get("index").equals("3") && CommonApplication.getInstance().useVerificationInDemoSite() ) {
									alarm.put("VZONE", "1");
								}
								alarms.add(alarm);
							}
						} else {
							zone.put("status", "STR_OK");
						}
					}
				}

				buildOptions(area);
			}

			// Iterates a copy because alarms are removed inside the loop; a restored alarm resets
			// its zone to STR_OK, so if that zone is still open in a set area, the next refresh
			// raises a new alarm for it.
			for (Map alarm : new ArrayList<Map>(alarms)) {
				String alarmStatus = (String)alarm.get("status");
				if (alarmStatus != null && alarmStatus.equals("STR_RESTORE")) {
					zoneWithIndex(Integer.valueOf((String)alarm.get("zoneIndex"))).put("status", "STR_OK");
					alarms.remove(alarm);
				} else
				if (alarmStatus != null && (alarmStatus.equals("STR_INHIBIT") || alarmStatus.equals("STR_ISOLATE"))) {
					zoneWithIndex(Integer.valueOf((String) alarm.get("zoneIndex"))).put("status", alarmStatus);
					alarms.remove(alarm);
				} else
					buildOptions(alarm);
			}

			for (Map zone : zones)
				buildOptions(zone);
			
			for (Map door : doors)
				buildOptions(door);

			for (Map output : outputs)
				buildOptions(output);

			hasSummary = true;
			hasAreas = true;
			hasZones = true;
			hasDoors = true;
			hasOutputs = true;
			hasMap = true;
			hasCams = true;
			hasLogs = true;
			// Switching the path makes the messages block below run as part of the same site
			// refresh.
			path = "messages";
		}

		if (path.startsWith("camPage")) {
			for (Map cam : cams) {
			}
		}

		// Any path ending in "Log" is used as a key into logs, and that entry's HTML file is read
		// from the html asset folder into htmlString.
		if (path.endsWith("Log")) {
			Map log = (Map)logs.get(path);
			if (log != null) {
				String htmlFile = (String)log.get("filename");
				if (htmlFile != null)
					log.put("htmlString", FileUtils.readAssetsFile(context, "html/" + htmlFile));
			}
		}

		if (CommonApplication.getInstance().useVerificationInDemoSite() && path.equals("verificationLiveImage")) {
			// Earlier live images of type 20 are removed first, so repeated requests replace the
			// image rather than accumulate copies.
			removeVzoneDataTypes(Arrays.asList("20"));
			byte[] liveImageData = FileUtils.readAssetsData (context, "verification/vzone1_live_image.jpg");
			if( liveImageData != null ) {
				Map vzoneItem = new HashMap();
				vzoneItem.put("DATA_TYPE", "20");
				vzoneItem.put("IMAGE_ID", "0");
				vzoneItem.put("VZONE_ID", "1");
				vzoneItem.put("data", liveImageData);
				vzoneDataItems.add(vzoneItem);
			}
		}

		if (CommonApplication.getInstance().useVerificationInDemoSite() && path.equals("verificationData")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			removeVzoneDataTypes(Arrays.asList("1", "2", "21", "22"));
			byte[] data = FileUtils.readAssetsData (context, "verification/vzone1_pre_event_audio.m4a");
			if( data != null ) {
				Map vzoneItem = new HashMap();
				vzoneItem.put("DATA_TYPE", "1");
				vzoneItem.put("IMAGE_ID", "0");
				vzoneItem.put("VZONE_ID", "1");
				vzoneItem.put("data", data);
				vzoneDataItems.add(vzoneItem);
			}
			data = FileUtils.readAssetsData (context, "verification/vzone1_post_event_audio.m4a");
			if( data != null ) {
				Map vzoneItem = new HashMap();
				vzoneItem.put("DATA_TYPE", "2");
				vzoneItem.put("IMAGE_ID", "0");
				vzoneItem.put("VZONE_ID", "1");
				vzoneItem.put("data", data);
				vzoneDataItems.add(vzoneItem);
			}
			// Missing asset files are skipped. Pre-event image i is stamped i seconds before
			// burglaryStartTime, and post-event image i is stamped i−1 seconds after it: i=1 gives
			// start−1s and start, while i=16 gives start−16s and start+15s.
			for (int i = 1; i <= 16; i++) {
				data = FileUtils.readAssetsData (context, "verification/vzone1_pre_event_image_"+i+".jpg");
				if( data != null ) {
					Map vzoneItem = new HashMap();
					vzoneItem.put("DATA_TYPE", "21");
					vzoneItem.put("IMAGE_ID", "" + i);
					vzoneItem.put("VZONE_ID", "1");
					vzoneItem.put("IMAGE_TIME", dateFormat.format(new Date(burglaryStartTime - i * 1000)));
					vzoneItem.put("data", data);
					vzoneDataItems.add(vzoneItem);
				}
				data = FileUtils.readAssetsData (context, "verification/vzone1_post_event_image_"+i+".jpg");
				if( data != null ) {
					Map vzoneItem = new HashMap();
					vzoneItem.put("DATA_TYPE", "22");
					vzoneItem.put("IMAGE_ID", "" + i);
					vzoneItem.put("VZONE_ID", "1");
					vzoneItem.put("IMAGE_TIME", dateFormat.format(new Date(burglaryStartTime + (i-1) * 1000)));
					vzoneItem.put("data", data);
					vzoneDataItems.add(vzoneItem);
				}
			}
		}

		if (path.equals("messages")) {
			for (Map message : messages) {
				message.put("WAS_READ", messagesRead ? "True" : "False");
			}
		}

		if (path.equals("messageDetail")) {
			// arg must be a Map with an index; marking the message and setting messagesRead makes
			// every later "messages" refresh report all messages as read.
			String msgIndex = ((Map)arg).get("index").toString();
			if (msgIndex != null) {
				messageWithIndex(Integer.valueOf(msgIndex)).put("WAS_READ", "True");
				messagesRead = true;
			}
		}

		// A Handler built without a Looper binds to the calling thread's Looper, so refresh must
		// run on a thread that has one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				parsingFinished();
			}
		}, 1000);
	}

	public void setBurglaryMode(boolean burglaryModeState) {
		burglaryMode = burglaryModeState;
		// The start time is reset whether the mode is turned on or off.
		burglaryStartTime = System.currentTimeMillis();
	}

	@Override
	public void setSiteSettings(Map settings) {
		// Settings are stored as one JSON string under a fixed preference key, and commit writes
		// them synchronously.
		String jsonSettings = JsonUtils.mapToString(settings);
		PreferenceManager
		.getDefaultSharedPreferences(context)
		.edit()
		.putString("demoSite_v1_1_1", jsonSettings)
		.commit();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map siteSettings() {
		// An absent key yields "{}", whose empty map makes the method fall back to the bundled
		// demo settings asset.
		String json = PreferenceManager
		.getDefaultSharedPreferences(context)
		.getString("demoSite_v1_1_1", "{}");
		Map map = JsonUtils.toMap(new JsonParser().parse(json).getAsJsonObject());
		if (map == null || map.size() == 0) {
			map = JsonUtils.loadMapFromAssets ("demo_site_settings");
			DisplayUtils.isTablet(context);
			List<Map> floorPlans = (List<Map>)map.get("floors");
		}
		return map;
	}

	@Override
	public void submitOption (String optionValue, Map itemDetails) {
		super.submitOption(optionValue, itemDetails);
		// The optional optionToStatus map translates the chosen option into the status to store,
		// and an option with no entry is stored unchanged.
		Map optionToStatus = (Map)itemDetails.get("optionToStatus");
		if (optionToStatus != null) {
			String mappedValue = optionValue;
			for (Iterator iterator = optionToStatus.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String,String> entry = (Map.Entry<String, String>) iterator.next();
				if (optionValue.equals(entry.getKey())) {
					mappedValue = entry.getValue();
				}
			}
			optionValue = mappedValue;
		}
		String oldItemStatus = (String)itemDetails.get("status");

		// Unsetting a set area returns its inhibited zones to STR_OK, while isolated zones keep
		// their status.
		if (areas.contains(itemDetails) && !oldItemStatus.equals("STR_UNSET")) {
			if (optionValue.equals("STR_UNSET")) {
				// Unsetting an area lifts the inhibits of its zones
				for (Map zone : zonesInAreaWithName((String)itemDetails.get("text"))) {
					if (zone.get("status").equals("STR_INHIBIT"))
						zone.put("status", "STR_OK");
				}
			}
		}

		// For an alarm item this stored status, for example STR_RESTORE, is what the following
		// refresh reads to clear or move the alarm.
		itemDetails.put("status", optionValue);
		
		refresh("sitePages");
	}

}
