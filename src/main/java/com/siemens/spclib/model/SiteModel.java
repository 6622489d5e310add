/*
 * Holds one site's state as lists of string-keyed maps (messages, areas, zones, doors, outputs,
 * alarms, cams, vzones) and derives display data from them. A refresh cycle calls parsingStarted,
 * fills the lists directly or through putAll, which routes each entry to a setter found by
 * reflection, and then calls parsingFinished. parsingFinished runs postProcessing, which gives
 * each item a color, icon and container tag, derives siteColor from the areas, and then broadcasts
 * that parsing has ended. Zones are colored before areas, because an area takes its color from its
 * zones. A door chosen by submitOption for a momentary open is shown as unlocked and is reverted
 * five seconds later.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.siemens.spclib.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SiteModel {
    public String siteName;
    public String siteColor;
    public String siteImage;
    public boolean isLoggedIn;
    public boolean isParsing;
    public boolean errorOccured;
    /**
     * Each list holds maps keyed by strings such as "index", "text", "status" and "color"; the
     * lookup and post-processing methods read these keys without null checks.
     */
    public List<Map> messages;
    public List<Map> areas;
    public List<Map> zones;
    public List<Map> doors;
    public List<Map> outputs;
    public List<Map> alarms;
    public List<Map> cams;
    public List<Map> vzones;
    public List<Map> vzoneDataItems;
    public Map logs;
    public List<Map> panels;
    public boolean hasAreas;
    public boolean hasZones;
    public boolean hasDoors;
    public boolean hasOutputs;
    public boolean hasSummary;
    public boolean hasMap;
    public boolean hasCams;
    public boolean hasLogs;
    public Context context;
    /**
     * Added as an extra to the started broadcast only when it is non-null.
     */
    public String refreshKey;

    /**
     * Index of the door to show as momentarily unlocked; 0 means none. submitOption sets it,
     * postProcessing acts on it, and revertMomentaryDoor clears it.
     */
    public int momentaryOpenDoorIndex;

    /**
     * Rank used by OptionsComparator; a key's position is its sort order, and keys not listed sort
     * after all listed ones.
     */
    public static final ArrayList optionKeys = new ArrayList<>(Arrays.asList(
            "STR_OK", "STR_UNSET", "STR_PARTSET_A", "STR_PARTSET_B", "STR_FULLSET",
            "STR_INHIBIT", "STR_UNINHIBIT", "STR_ISOLATE", "STR_UNISOLATE", "STR_RESTORE",
            "STR_MOMENT", "STR_DOOR_DOOR_UNLOCKED", "STR_BUTTON_UNLOCK",
            "STR_DOOR_DOOR_NORMAL", "STR_NORMAL", "STR_DOOR_LOCKED", "STR_LOCK",
            "STR_OFF", "STR_ON"));

    /**
     * Severity rank, most severe first, so sorting by it puts red before yellow before green.
     */
    public static final ArrayList colorOrder = new ArrayList<>(Arrays.asList(
            "red", "yellow", "green"));

    /**
     * Orders option keys by their position in optionKeys, so "STR_UNSET" (1) sorts before
     * "STR_FULLSET" (4); two unlisted keys compare equal.
     */
    public static class OptionsComparator implements Comparator<String> {
        @Override
        public int compare(String w1, String w2) {
            int p1 = optionKeys.indexOf(w1);
            int p2 = optionKeys.indexOf(w2);
            // Maps "not found" (-1) to the largest value so unlisted keys sort last instead of
            // first.
            p1 = p1 < 0 ? Integer.MAX_VALUE : p1;
            p2 = p2 < 0 ? Integer.MAX_VALUE : p2;
            if (p1 < p2) {
                return -1;
            } else if (p1 > p2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Inner class, so it needs an enclosing SiteModel. compare("green", "red") gives 1 because
     * green is at 2 and red at 0; "gray" and null are both unlisted and rank last.
     */
    public class ColorOrderComparator implements Comparator<String> {
        @Override
        public int compare(String c1, String c2) {
            int p1 = colorOrder.indexOf(c1);
            int p2 = colorOrder.indexOf(c2);
            p1 = p1 < 0 ? Integer.MAX_VALUE : p1;
            p2 = p2 < 0 ? Integer.MAX_VALUE : p2;
            if (p1 < p2) {
                return -1;
            } else if (p1 > p2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Compares maps by their "color" entry, which puts red maps first, then yellow, then green,
     * then any others.
     */
    public class MapColorComparator implements Comparator<Map> {
        @Override
        public int compare(Map m1, Map m2) {
            String c1 = (String) m1.get("color");
            String c2 = (String) m2.get("color");
            return (new ColorOrderComparator().compare(c1, c2));
        }
    }

    /**
     * Clears the error flag and marks parsing as active before it announces the start; context
     * must already be set.
     */
    public void parsingStarted() {
        errorOccured = false;
        isParsing = true;
        Intent intent = new Intent("ModelStartedParsing");
        if (refreshKey != null) {
            intent.putExtra("refreshKey", refreshKey);
        }
        context.sendBroadcast(intent);
    }

    /**
     * postProcessing runs before the flag is cleared and before the broadcast, so receivers of the
     * finished broadcast see decorated data.
     */
    public void parsingFinished() {
        postProcessing();
        isParsing = false;
        context.sendBroadcast(new Intent("ModelFinishedParsing"));
    }

    /**
     * Static entry point used by the delayed runnable in postProcessing.
     */
    public static void revertMomentaryDoorOf(SiteModel model) {
        model.revertMomentaryDoor();
    }

    /**
     * Clears the index before it restores, so a later postProcessing does not reopen the door. It
     * restores only when postProcessing stashed a "permanentStatus", then recolors the door and
     * notifies the list and map views.
     */
    public final void revertMomentaryDoor() {
        Map door = doorWithIndex(momentaryOpenDoorIndex);
        momentaryOpenDoorIndex = 0;
        if (door != null) {
            if (door.get("permanentStatus") != null) {
                door.put("status", door.get("permanentStatus"));
                door.remove("permanentStatus");
                updateDoorColor(door);
                context.sendBroadcast(new Intent("PropertyListChangedNotification"));
                context.sendBroadcast(new Intent("MapChangedNotification"));
            }
        }
    }

    /**
     * Every list iterated here must be non-null. The zones loop must come before the areas loop,
     * because area colors and warning lists read zone colors.
     */
    public void postProcessing() {
        if (momentaryOpenDoorIndex > 0) {
            Map door = doorWithIndex(momentaryOpenDoorIndex);
            if (door != null) {
                // Stashes the real status so that revertMomentaryDoor can put it back after the
                // delay.
                door.put("permanentStatus", door.get("status"));
                door.put("status", "STR_DOOR_DOOR_UNLOCKED");

                // Restore the door's previous status after the momentary open period
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        revertMomentaryDoorOf(SiteModel.this);
                   }
                }, 5000);
            }
        }

        // Starts at the least severe color; the areas loop below can only move it toward red.
        siteColor = "green";

        for (Map message : messages) {
            message.put("container", "messages");
        }

        for (Map zone : zones) {
            updateZoneColor(zone);
            zone.put("icon", "zone_black");
            zone.put("container", "zones");
        }
        for (Map door : doors) {
            updateDoorColor(door);
            door.put("icon", "door_black");
            door.put("container", "doors");
        }
        for (Map cam : cams) {
            cam.put("icon", "cam_black");
            cam.put("container", "cams");
            cam.put("text", "Cam " + cam.get("index"));
        }

        for (Map output : outputs) {
            updateOutputColor(output);
            output.put("icon", "output_black");
            output.put("container", "outputs");
        }

        for (Map area : areas) {
            updateAreaColor(area);
            area.put("container", "areas");
            String ac = (String) area.get("color");
            // A result of 1 means the area's color ranks ahead of, and is more severe than, the
            // current site color. For example, green (2) against yellow (1) makes the site yellow,
            // and a later red (0) area makes it red; a gray area ranks last and never replaces a
            // color.
            if ((new ColorOrderComparator()).compare(siteColor, ac) == 1) {
                siteColor = ac;
            }

            // Uses the zone colors set above. An area with two non-green zones gets "zone" = "A,
            // B", built from their localized names; an area with none keeps any earlier "zone"
            // value.
            ArrayList<Map> zonesWithWarnings = zonesWithWarningsInAreaWithName((String) area.get("text"));
            if (zonesWithWarnings.size() > 0) {
                StringBuilder zoneNames = new StringBuilder();
                for (Map zone : zonesWithWarnings) {
                    // The zone's "text" is passed to StringUtils as a string-resource name,
                    // resolved through context.
                    String zoneName = StringUtils.getStringResourceByName((String) zone.get("text"), context);
                    if (zoneNames.length() == 0) {
                        zoneNames.append(zoneName);
                    } else {
                        zoneNames.append(", " + zoneName);
                    }
                }
                area.put("zone", zoneNames.toString());
            }
        }
        for (Map alarm : alarms) {
            // The flags are stored as strings, so a non-numeric value throws
            // NumberFormatException. A "BYPASS_FLAG" of "1" gives a yellow info alarm; both flags
            // missing or "0" give a red warning.
            int bypassFlag = alarm.containsKey("BYPASS_FLAG") ? Integer.valueOf((String) alarm.get("BYPASS_FLAG")) : 0;
            int info = alarm.containsKey("INFO") ? Integer.valueOf((String) alarm.get("INFO")) : 0;
            if (bypassFlag != 0 || info != 0) {
                alarm.put("icon", "info_black");
                alarm.put("color", "yellow");
            } else {
                alarm.put("icon", "warning_black");
                alarm.put("color", "red");
            }
            alarm.put("container", "alarms");
        }
        for (Map vzone : vzones) {
            vzone.put("icon", "large_play");
            vzone.put("color", "green");
            vzone.put("container", "vzones");
        }
        // Runs after every use of zone order above. Collections.sort is stable, so zones of the
        // same color keep their parsed order.
        Collections.sort(zones, new MapColorComparator());
    }

    /**
     * Zones whose "TYPE" is "11" are ignored. The first red zone ends the scan; otherwise the last
     * non-green color wins. For example, yellow, green, red gives yellow and then red, and the
     * scan stops. Counted zones must already have a color.
     */
    public final void updateAreaColor(Map area) {
        String color = "green";
        String name = (String) area.get("text");
        ArrayList<Map> areaZones = zonesInAreaWithName(name);
        for (Map zone : areaZones) {
            if (!zone.containsKey("TYPE") || !zone.get("TYPE").equals("11")) {
                String zoneColor = (String) zone.get("color");
                if (!zoneColor.equals("green")) {
                    color = zoneColor;
                    if (zoneColor.equals("red")) {
                        break;
                    }
                }
            }
        }
        area.put("color", color);
    }

    /**
     * Only "STR_ON" gives green; any other status gives gray. The status must be non-null.
     */
    public final void updateOutputColor(Map output) {
        String color = "gray";
        String status = (String) output.get("status");
        if (status.equals("STR_ON")) {
            color = "green";
        }
        output.put("color", color);
    }

    /**
     * Locked statuses give red, normal statuses give yellow, and anything else, such as
     * "STR_DOOR_DOOR_UNLOCKED", gives green. The status must be non-null.
     */
    public final void updateDoorColor(Map door) {
        String color = "green";
        String status = (String) door.get("status");
        if (status.equals("STR_DOOR_LOCKED") || status.equals("STR_LOCK")) {
            color = "red";
        } else if (status.equals("STR_DOOR_DOOR_NORMAL") || status.equals("STR_NORMAL")) {
            color = "yellow";
        }
        door.put("color", color);
    }

    /**
     * Green needs both a closed input and an OK or normal status, and "STR_ALARM" gives red.
     * Everything else is yellow, including a missing status; for example, input "STR_OPEN" with
     * status "STR_OK" stays yellow.
     */
    public final void updateZoneColor(Map zone) {
        String color = "yellow";
        String zoneInput = (String) zone.get("input");
        String zoneStatus = (String) zone.get("status");
        if (zoneStatus != null) {
            if (zoneInput != null && zoneInput.equals("STR_CLOSE") &&
                    (zoneStatus.equals("STR_OK") || zoneStatus.equals("STR_NORMAL"))) {
                color = "green";
            } else if (zoneStatus.equals("STR_ALARM")) {
                color = "red";
            }
        }
        zone.put("color", color);
    }

    /**
     * Delegates with null data; the two-argument form and cancelRefresh have empty bodies in this
     * class.
     */
    public void refresh(String refreshKey) {
        refresh(refreshKey, null);
    }

    public void refresh(String refreshKey, Object data) {
    }

    public void cancelRefresh() {

    }

    public boolean isErrorOccured() {
        return errorOccured;
    }

    public SiteModel() {
    }

    public SiteModel(Context ctx) {
        this.context = ctx;
    }

    public boolean isParsing() {
        return isParsing;
    }

    /**
     * Chooses the setter signature by runtime type: a String goes to putString, a List to putList,
     * and anything else, including null, to put.
     */
    @SuppressWarnings("unchecked")
    public void putAll(Map<String, Object> map) {
        for (Map.Entry<String, Object> item : map.entrySet()) {
            if (item.getValue() instanceof String) {
                String value = (String) item.getValue();
                putString(item.getKey(), value);
            } else if (item.getValue() instanceof List) {
                List value = (List) item.getValue();
                putList(item.getKey(), value);
            } else {
                put(item.getKey(), item.getValue());
            }
        }
    }

    /**
     * Looks for a public set<Key>(Object) method. Any failure, such as no matching setter or an
     * exception thrown inside the setter, is logged and swallowed, so the value is silently
     * dropped.
     */
    public void put(String key, Object value) {
        try {
            String setter = "set" + StringUtils.capitalize(key);
            Method m = getClass().getMethod(setter, Object.class);
            m.invoke(this, value);
        } catch (Exception e) {
            Log.e("SPC", "Exception : SiteModel.setValueForKey(Object): " + e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public void putList(String key, List value) {
        try {
            String setter = "set" + StringUtils.capitalize(key);
            Method m = getClass().getMethod(setter, List.class);
            m.invoke(this, value);
        } catch (Exception e) {
            Log.e("SPC", "Exception : SiteModel.setValueForKey(List): " + e.toString());
        }
    }

    /**
     * Matches setters declared with a String parameter exactly, such as setSiteName(String).
     */
    public void putString(String key, String value) {
        try {
            String setter = "set" + StringUtils.capitalize(key);
            Method m = getClass().getMethod(setter, String.class);
            m.invoke(this, value);
        } catch (Exception e) {
            Log.e("SPC", "Exception : SiteModel.setValueForKey: " + e.toString());
        }
    }

    /**
     * Returns null on any failure, so a null result can mean either an unset field or no matching
     * getter.
     */
    public Object get(String key) {
        Object result = null;
        try {
            String getter = "get" + StringUtils.capitalize(key);
            Method m = getClass().getMethod(getter);
            result = m.invoke(this);
        } catch (Exception e) {
            Log.e("SPC", "Exception : SiteModel.getValueForKey: " + e.toString());
        }
        return result;
    }

    /**
     * Parses the index, which throws NumberFormatException if it is not numeric, and returns null
     * for a null index. The lookup uses AppModel's current model, not this instance.
     */
    public Map getObjectWithContainerAndIndex(String container, String i_index) {
        if (i_index != null) {
            int index = Integer.parseInt(i_index);
            return AppModel.getInstance().getCurrentModel().getObjectWithContainerAndIndex(container, index);
        } else {
            return null;
        }
    }

    /**
     * The container names match the "container" tags set in postProcessing; an unknown name
     * returns null.
     */
    public Map getObjectWithContainerAndIndex(String container, int index) {
        return container.equals("messages") ? AppModel.getInstance().getCurrentModel().messageWithIndex(index) :
                container.equals("areas") ? AppModel.getInstance().getCurrentModel().areaWithIndex(index) :
                        container.equals("zones") ? AppModel.getInstance().getCurrentModel().zoneWithIndex(index) :
                                container.equals("doors") ? AppModel.getInstance().getCurrentModel().doorWithIndex(index) :
                                        container.equals("outputs") ? AppModel.getInstance().getCurrentModel().outputWithIndex(index) :
                                                container.equals("alarms") ? AppModel.getInstance().getCurrentModel().alarmWithIndex(index) :
                                                        container.equals("vzones") ? AppModel.getInstance().getCurrentModel().vzoneWithIndex(index) :
                                                                container.equals("cams") ? AppModel.getInstance().getCurrentModel().camWithIndex(index) :
                                                                        null;
    }

    /**
     * A message counts as unread when "WAS_READ" is missing or its string form is not "true",
     * ignoring case. Boolean true or "TRUE" counts as read, while "yes" counts as unread. A null
     * list gives 0.
     */
    public int unreadMessagesCount() {
        int c = 0;

        if (messages != null) {
            for (Map m : messages) {
                if (!m.containsKey("WAS_READ") || !Boolean.valueOf(m.get("WAS_READ").toString())) {
                    c++;
                }
            }
        }

        return c;
    }

    /**
     * Empty in this class, and siteSettings returns null.
     */
    public void setSiteSettings(Map settings) {
    }

    public Map siteSettings() {
        return null;
    }

    public List<Map> getMessages() {
        return messages;
    }

    public void setMessages(List<Map> messages) {
        this.messages = messages;
    }

    public List<Map> getAreas() {
        return areas;
    }

    public void setAreas(List<Map> areas) {
        this.areas = areas;
    }

    public List<Map> getZones() {
        return zones;
    }

    public void setZones(List<Map> zones) {
        this.zones = zones;
    }

    public List<Map> getDoors() {
        return doors;
    }

    public void setDoors(List<Map> doors) {
        this.doors = doors;
    }

    public List<Map> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<Map> outputs) {
        this.outputs = outputs;
    }

    public List<Map> getAlarms() {
        return alarms;
    }

    public void setAlarms(List<Map> alarms) {
        this.alarms = alarms;
    }

    public Map getLogs() {
        return logs;
    }

    public void setLogs(Map logs) {
        this.logs = logs;
    }

    public List<Map> getPanels() {
        return panels;
    }

    public void setPanels(List<Map> panels) {
        this.panels = panels;
    }

    public List<Map> getCams() {
        return cams;
    }

    public void setCams(List<Map> cams) {
        this.cams = cams;
    }

    public List<Map> getVzones() {
        return vzones;
    }

    public void setVzones(List<Map> vzones) {
        this.vzones = vzones;
    }

    public List<Map> getVzoneDataItems() {
        return vzoneDataItems;
    }

    public void setVzoneDataItems(List<Map> vzoneDataItems) {
        this.vzoneDataItems = vzoneDataItems;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteColor() {
        return siteColor;
    }

    public void setSiteColor(String siteColor) {
        this.siteColor = siteColor;
    }

    public String getSiteImage() {
        return siteImage;
    }

    public void setSiteImage(String siteImage) {
        this.siteImage = siteImage;
    }

    /**
     * Clears the collections in place, so other holders of the same references also see them
     * empty. messages and panels are left as they are, and every cleared collection must be
     * non-null.
     */
    public void resetData() {
        areas.clear();
        zones.clear();
        doors.clear();
        outputs.clear();
        alarms.clear();
        cams.clear();
        logs.clear();
        vzones.clear();
        vzoneDataItems.clear();
        hasSummary = false;
        hasAreas = false;
        hasZones = false;
        hasDoors = false;
        hasOutputs = false;
        hasMap = false;
        hasCams = false;
        hasLogs = false;
    }

    /**
     * Linear scan that returns the first zone whose "index" parses to the given number; because it
     * compares the string form, both "3" and 3 match. An item without "index" throws. The other
     * index lookups below follow the same pattern.
     */
    public Map zoneWithIndex(int index) {
        for (Map z : zones) {
            if (Integer.valueOf(z.get("index").toString()) == index) {
                return z;
            }
        }
        return null;
    }

    /**
     * Same index scan over doors; revertMomentaryDoor and postProcessing rely on it returning null
     * when the door has gone.
     */
    public Map doorWithIndex(int index) {
        for (Map m : doors) {
            if (Integer.valueOf(m.get("index").toString()) == index) {
                return m;
            }
        }
        return null;
    }

    /**
     * Same index scan over cams.
     */
    public Map camWithIndex(int index) {
        for (Map m : cams) {
            if (Integer.valueOf(m.get("index").toString()) == index) {
                return m;
            }
        }
        return null;
    }

    /**
     * Same index scan over areas.
     */
    public Map areaWithIndex(int index) {
        for (Map m : areas) {
            if (Integer.valueOf(m.get("index").toString()) == index) {
                return m;
            }
        }
        return null;
    }

    /**
     * Matches on "text" with equals, so an area without "text" throws.
     */
    public Map areaWithName(String name) {
        for (Map m : areas) {
            if (m.get("text").equals(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Same index scan over messages.
     */
    public Map messageWithIndex(int index) {
        for (Map m : messages) {
            if (Integer.valueOf(m.get("index").toString()) == index) {
                return m;
            }
        }
        return null;
    }

    /**
     * Same index scan over outputs.
     */
    public Map outputWithIndex(int index) {
        for (Map m : outputs) {
            if (Integer.valueOf(m.get("index").toString()) == index) {
                return m;
            }
        }
        return null;
    }

    /**
     * Same index scan over alarms by their own "index".
     */
    public Map alarmWithIndex(int index) {
        for (Map m : alarms) {
            if (Integer.valueOf(m.get("index").toString()) == index) {
                return m;
            }
        }
        return null;
    }

    /**
     * Skips alarms with no "zoneIndex" instead of failing on them.
     */
    public Map alarmWithZoneIndex(int index) {
        for (Map m : alarms) {
            if (m.get("zoneIndex") != null) {
                if (Integer.valueOf(m.get("zoneIndex").toString()) == index) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Same index scan over vzones.
     */
    public Map vzoneWithIndex(int index) {
        for (Map z : vzones) {
            if (Integer.valueOf(z.get("index").toString()) == index) {
                return z;
            }
        }
        return null;
    }

    /**
     * Every zone must have an "area"; a null areaName matches no zone.
     */
    public ArrayList<Map> zonesInAreaWithName(String areaName) {
        ArrayList<Map> result = new ArrayList<>();
        for (Map z : zones) {
            if (z.get("area").equals(areaName)) {
                result.add(z);
            }
        }
        return result;
    }

    /**
     * Any color other than green counts, including gray; zones must already be colored.
     */
    public ArrayList<Map> zonesWithWarningsInAreaWithName(String areaName) {
        ArrayList<Map> result = new ArrayList<>();
        for (Map z : zones) {
            if (z.get("area").equals(areaName) && !z.get("color").equals("green")) {
                result.add(z);
            }
        }
        return result;
    }

    /**
     * Only red zones count.
     */
    public ArrayList<Map> zonesWithAlarmsInAreaWithName(String areaName) {
        ArrayList<Map> result = new ArrayList<>();
        for (Map z : zones) {
            if (z.get("area").equals(areaName) && z.get("color").equals("red")) {
                result.add(z);
            }
        }
        return result;
    }

    /**
     * Removes through the iterator, which avoids ConcurrentModificationException. Items without
     * "DATA_TYPE" are kept.
     */
    public void removeVzoneDataTypes(List<String> types) {
        for (Iterator<Map> it = vzoneDataItems.iterator(); it.hasNext(); ) {
            Map item = it.next();
            String type = (String) item.get("DATA_TYPE");
            if (type != null) {
                if (types.contains(type)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Records only a momentary open on a door; any other option or object resets the index to 0.
     * contains uses Map equality, so a map with equal entries also matches. The effect appears at
     * the next postProcessing.
     */
    public void submitOption(String optionId, Map object) {
        if (doors.contains(object) && optionId.equals("STR_MOMENT")) {
            momentaryOpenDoorIndex = Integer.valueOf(object.get("index").toString());
        } else {
            momentaryOpenDoorIndex = 0;
        }
    }

    /**
     * Each warning zone must hold an "options" list of maps with a "value". The matching values
     * are collected first and then submitted for that zone.
     */
    public void inhibitAllInAreaWithName(String areaName) {
        ArrayList<Map> zonesWithWarnings = zonesWithWarningsInAreaWithName(areaName);

        for (Map zone : zonesWithWarnings) {
            ArrayList<Map> options = (ArrayList<Map>) zone.get("options");
            ArrayList<String> values = new ArrayList<>();
            for (Map o : options) {
                if (o.get("value").equals("STR_INHIBIT")) {
                    values.add((String) o.get("value"));
                }
            }
            for (String value : values) {
                submitOption(value, zone);
            }
        }
    }

    /**
     * Submits each option once per area. In this class each call only resets the momentary door
     * index, as do the three methods below.
     */
    public void unsetAll() {
        for (Map area : areas) {
            submitOption("STR_UNSET", area);
        }
    }

    public void fullsetAll() {
        for (Map area : areas) {
            submitOption("STR_FULLSET", area);
        }
    }

    public void partsetAAll() {
        for (Map area : areas) {
            submitOption("STR_PARTSET_A", area);
        }
    }

    public void partsetBAll() {
        for (Map area : areas) {
            submitOption("STR_PARTSET_B", area);
        }
    }
}
