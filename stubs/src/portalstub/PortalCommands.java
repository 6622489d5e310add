// A stand-in for the alarm portal, for local runs and tests: answers each FleXML command the app
// sends (model/PortalModel builds them) from PortalState and changes that state.
package portalstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

import portalstub.PortalState.Account;
import portalstub.PortalState.Item;
import portalstub.PortalState.Panel;
import portalstub.PortalState.Vzone;

public class PortalCommands {
    // RESULT codes. The app takes 0, 1, 65 and 306 as success and treats 54 on the panel list as
    // rejected credentials; 77 on an area change makes it ask for the reasons. The rest are the
    // stand-in's own.
    public static final int OK = 0;
    public static final int BAD_CREDENTIALS = 54;
    public static final int NO_SESSION = 55;
    public static final int UNKNOWN_PANEL = 56;
    public static final int BAD_PANEL_CREDENTIALS = 57;
    public static final int ALREADY_EXISTS = 58;
    public static final int UNKNOWN_OBJECT = 59;
    public static final int BAD_REQUEST = 60;
    public static final int REFUSED = 77;

    /** The event flags of the push settings; the device reply makes each EF_x_VISIBLE. */
    public static final List<String> EVENT_FLAGS = Arrays.asList("EF_ALARM", "EF_FAULT", "EF_TAMPER", "EF_SET_UNSET");

    static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final PortalState state;
    private final boolean verbose;

    // the request being answered
    private Element root;
    private byte[] binary;
    private String host;
    private Account account;
    private final Map<String, String> rootAttrs = new LinkedHashMap<>();
    private final StringBuilder body = new StringBuilder();
    private final ByteArrayOutputStream replyBinary = new ByteArrayOutputStream();

    PortalCommands(PortalState state, boolean verbose) {
        this.state = state;
        this.verbose = verbose;
    }

    byte[] handle(byte[] request, String host) throws java.io.IOException {
        this.host = host;
        account = null;
        rootAttrs.clear();
        body.setLength(0);
        replyBinary.reset();
        int result = OK;
        String names = "";
        try {
            PortalStub.Frame frame = PortalStub.decode(request);
            if (frame == null) {
                throw new Refused(BAD_REQUEST, "Bad FleXML frame");
            }
            root = frame.root;
            binary = frame.binary;
            List<Element> cmds = PortalState.children(root, null);
            for (Element cmd : cmds) {
                names += cmd.getTagName() + " ";
            }
            if (cmds.isEmpty()) {
                throw new Refused(BAD_REQUEST, "No command");
            }
            if (!cmds.get(0).getTagName().equals("CMD_REGISTER_SERVER_USER")) {
                checkAccount(cmds.get(0).getTagName().equals("CMD_LOGIN"));
            }
            for (Element cmd : cmds) {
                body.append("<REPLY CMD=\"").append(cmd.getTagName()).append("\">");
                run(cmd);
                body.append("</REPLY>");
            }
        } catch (Refused | RuntimeException e) {
            result = e instanceof Refused ? ((Refused) e).code : BAD_REQUEST;
            rootAttrs.clear();
            rootAttrs.put("CMD_RESULT", String.valueOf(e.getMessage()));
            body.setLength(0);
            replyBinary.reset();
            if (verbose && e instanceof RuntimeException) {
                e.printStackTrace();
            }
        }
        if (verbose) {
            System.out.println((account != null ? account.user : "-") + ": " + names + "-> " + result
                    + (result != OK ? " " + rootAttrs.get("CMD_RESULT") : ""));
        }
        StringBuilder xml = new StringBuilder("<FLEXML_SERVER_REPLY RESULT=\"").append(result).append('"');
        for (Map.Entry<String, String> e : rootAttrs.entrySet()) {
            xml.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        xml.append('>').append(body).append("</FLEXML_SERVER_REPLY>");
        return PortalStub.encode(xml.toString(), replyBinary.toByteArray());
    }

    /** User and password on every envelope; a session on all but the login. */
    private void checkAccount(boolean login) throws Refused {
        Account a = state.accounts.get(root.getAttribute("SERVER_USERNAME"));
        if (a == null || !a.password.equals(root.getAttribute("SERVER_PASSWORD"))) {
            throw new Refused(BAD_CREDENTIALS, "Wrong user name or password");
        }
        account = a;
        if (!login && !a.user.equals(state.sessions.get(root.getAttribute("SESSION_ID")))) {
            throw new Refused(NO_SESSION, "No valid session");
        }
    }

    /** The panel named in the envelope, which must be on the account. */
    private Panel panel() throws Refused {
        String regId = root.getAttribute("PANEL_REGISTRATION_ID");
        if (account.link(regId) == null || state.panel(regId) == null) {
            throw new Refused(UNKNOWN_PANEL, "Unknown panel " + regId);
        }
        return state.panel(regId);
    }

    private void run(Element cmd) throws Refused, java.io.IOException {
        String name = cmd.getTagName();
        switch (name) {
            case "CMD_REGISTER_SERVER_USER": registerUser(cmd); break;
            case "CMD_LOGIN": login(cmd); break;
            case "CMD_LOGOUT": state.sessions.remove(root.getAttribute("SESSION_ID")); break;
            case "CMD_GET_PANELS_FOR_SERVER_USER": panels(); break;
            case "CMD_REGISTER_PANEL_TO_SERVER_USER": registerPanel(cmd); break;
            case "CMD_EDIT_PANEL_OF_SERVER_USER": editPanel(cmd); break;
            case "CMD_DELETE_PANEL_OF_SERVER_USER": panel(); account.links.remove(account.link(root.getAttribute("PANEL_REGISTRATION_ID"))); break;
            case "CMD_GET_AREA_STATUS": areaStatus(cmd); break;
            case "CMD_GET_ALERT_STATUS": alertStatus(); break;
            case "CMD_GET_ZONE_STATUS": zoneStatus(cmd); break;
            case "CMD_GET_DOOR_STATUS": doorStatus(cmd); break;
            case "CMD_GET_MG_STATUS": outputStatus(cmd); break;
            case "CMD_SERVER_GET_VZONE_STATUS": vzoneStatus(cmd); break;
            case "CMD_GET_CAMERA_IMAGE": cameras(cmd); break;
            case "CMD_AREA_CHANGE_MODE": changeMode(cmd); break;
            case "CMD_GET_AREA_CHANGE_MODE_STATUS": changeModeStatus(cmd); break;
            case "CMD_ZONE_CONTROL": zoneControl(panel(), cmd.getAttribute("ZONE_ID"), num(cmd, "ACTION")); break;
            case "CMD_ALERT_CONTROL": alertControl(cmd); break;
            case "CMD_DOOR_CONTROL": doorControl(cmd); break;
            case "CMD_MG_CONTROL": outputControl(cmd); break;
            case "CMD_GET_SYSTEM_LOG": log(panel().systemLog, cmd, "SYSTEM_LOG_EVENT", null); break;
            case "CMD_GET_ACCESS_LOG": log(panel().accessLog, cmd, "ACCESS_LOG_EVENT", "DOOR_ID"); break;
            case "CMD_GET_ZONE_LOG": log(panel().zoneLog, cmd, "ZONE_LOG_EVENT", "ZONE_ID"); break;
            case "CMD_SERVER_GET_ALL_VZONE_DATA": vzoneData(cmd); break;
            case "CMD_SERVER_GET_LIVE_VZONE_IMAGE": liveImage(cmd); break;
            case "CMD_SERVER_GET_LIVE_VZONE_AUDIO": liveAudio(cmd); break;
            case "CMD_SERVER_SEND_LIVE_VZONE_AUDIO": talk(cmd); break;
            case "CMD_GET_ALL_SYSTEM_USER_NOTIFICATIONS_FOR_USER": messages(cmd); break;
            case "CMD_GET_SYSTEM_USER_NOTIFICATION_DETAILS_BY_ID": messageDetails(cmd); break;
            case "CMD_ENABLE_DISABLE_SYSTEM_USER_NOTIFICATIONS_FOR_USER":
                account.notificationsEnabled = cmd.getAttribute("ENABLE").equalsIgnoreCase("True");
                break;
            case "CMD_GET_PUSH_NOTIFICATION_SETTINGS_FOR_DEVICE": devicePush(cmd); break;
            case "CMD_GET_PUSH_NOTIFICATION_SETTINGS_FOR_PANEL": panelPush(cmd); break;
            case "CMD_EDIT_PUSH_NOTIFICATION_SETTINGS_FOR_DEVICE": editDevicePush(cmd); break;
            case "CMD_EDIT_PUSH_NOTIFICATION_SETTINGS_FOR_PANEL": editPanelPush(cmd); break;
            default:
                throw new Refused(BAD_REQUEST, "Unknown command " + name);
        }
    }

    // ---------------------------------------------------------------------------------------
    // account, session, panels

    private void registerUser(Element cmd) throws Refused {
        String user = cmd.getAttribute("SERVER_USERNAME");
        if (user.isEmpty() || state.accounts.containsKey(user)) {
            throw new Refused(ALREADY_EXISTS, "User " + user + " exists");
        }
        Account a = new Account();
        a.details.putAll(PortalState.attributes(cmd));
        a.user = a.details.remove("SERVER_USERNAME");
        a.password = a.details.remove("SERVER_PASSWORD");
        state.accounts.put(user, a);
        account = a;
    }

    private void login(Element cmd) throws Refused {
        int appId = num(cmd, "APP_ID");
        String deviceId = cmd.getAttribute("DEVICE_ID");
        String hash = cmd.getAttribute("HASH");
        if (!hash.equals(loginHash(appId, deviceId, false)) && !hash.equals(loginHash(appId, deviceId, true))) {
            throw new Refused(BAD_REQUEST, "Wrong app hash");
        }
        Item device = device(deviceId);
        device.put("DEVICE_NAME", cmd.getAttribute("DEVICE_NAME"));
        device.put("APP_ID", String.valueOf(appId));
        String session = UUID.randomUUID().toString().replace("-", "");
        state.sessions.put(session, account.user);
        rootAttrs.put("SESSION_ID", session);
        rootAttrs.put("SYSTEM_USER_NOTIFICATIONS_ENABLED", account.notificationsEnabled ? "1" : "0");
    }

    /**
     * The app's HASH: SHA-1 of 100 bytes holding the app id as a 4-byte int in the device's byte
     * order, the device id from byte 4 and the app's secret word from byte 52, in Base64.
     */
    static String loginHash(int appId, String deviceId, boolean bigEndian) {
        byte[] buf = new byte[100];
        buf[bigEndian ? 0 : 3] = (byte) appId;
        byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(id, 0, buf, 4, Math.min(id.length, 96));
        byte[] secret = (appId == 4 ? "TABLET_APP_SECRET" : "PHONE_APP_SECRET").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(secret, 0, buf, 52, secret.length);
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(buf));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void panels() {
        for (Item link : account.links) {
            Item p = state.panel(link.get("regId")).attrs;
            Item data = new Item();
            data.put("REGISTRATION_ID", link.get("regId"));
            data.put("PANEL_NAME", link.get("name"));
            data.putAll(p);
            item("PANEL_DATA", data);
        }
    }

    private void registerPanel(Element cmd) throws Refused {
        String regId = root.getAttribute("PANEL_REGISTRATION_ID");
        if (state.panel(regId) == null) {
            throw new Refused(UNKNOWN_PANEL, "Unknown panel " + regId);
        }
        if (account.link(regId) != null) {
            throw new Refused(ALREADY_EXISTS, "Panel " + regId + " is already on the account");
        }
        checkPanelCredentials(state.panel(regId), cmd);
        Item link = new Item();
        link.put("regId", regId);
        account.links.add(link);
        editLink(link, cmd);
    }

    private void editPanel(Element cmd) throws Refused {
        Panel p = panel();
        checkPanelCredentials(p, cmd);
        editLink(account.link(root.getAttribute("PANEL_REGISTRATION_ID")), cmd);
    }

    private void checkPanelCredentials(Panel p, Element cmd) throws Refused {
        if (!p.attrs.get("panelUser").equals(cmd.getAttribute("PANEL_USERNAME"))
                || !p.attrs.get("panelPassword").equals(cmd.getAttribute("PANEL_PASSWORD"))) {
            throw new Refused(BAD_PANEL_CREDENTIALS, "Wrong panel user name or password");
        }
    }

    private static void editLink(Item link, Element cmd) {
        link.put("name", cmd.getAttribute("PANEL_NAME"));
        link.put("panelUser", cmd.getAttribute("PANEL_USERNAME"));
        link.put("panelPassword", cmd.getAttribute("PANEL_PASSWORD"));
    }

    // ---------------------------------------------------------------------------------------
    // status

    private void areaStatus(Element cmd) throws Refused {
        for (Item a : selected(panel().areas, "AREA_ID", cmd.getAttribute("AREA_ID"))) {
            item("AREA_STATUS", a);
        }
    }

    private void zoneStatus(Element cmd) throws Refused {
        Panel p = panel();
        for (Item z : selected(p.zones, "ZONE_ID", cmd.getAttribute("ZONE_ID"))) {
            Item out = new Item();
            out.putAll(z);
            out.put("AREA_NAME", p.area(z.get("area")).get("AREA_NAME"));
            int status = z.num("STATUS");
            out.put("ISOLATED", status == 2 ? "1" : "0");
            putAllowed(out, status == 5 ? 0 : status == 0 ? -1 : status);
            item("ZONE_STATUS", out);
        }
    }

    /**
     * *_ALLOWED flags: bypass 1 (inhibited) or 2 (isolated) allows undoing it; otherwise inhibit
     * and isolate, and restore when in alarm (bypass 0).
     */
    private static void putAllowed(Item out, int bypass) {
        out.put("INHIBIT_ALLOWED", bypass <= 0 ? "1" : "0");
        out.put("ISOLATE_ALLOWED", bypass <= 0 ? "1" : "0");
        out.put("DEINHIBIT_ALLOWED", bypass == 1 ? "1" : "0");
        out.put("DEISOLATE_ALLOWED", bypass == 2 ? "1" : "0");
        out.put("RESTORE_ALLOWED", bypass == 0 ? "1" : "0");
    }

    /** Zone alerts (group type 1, group = area, id = zone) follow from STATUS; others are stored. */
    private void alertStatus() throws Refused {
        Panel p = panel();
        for (Item z : p.zones) {
            int status = z.num("STATUS");
            if (status == 0) {
                continue;
            }
            Item a = new Item();
            a.put("ALERT_GROUP_TYPE", "1");
            a.put("ALERT_GROUP_ID", z.get("area"));
            a.put("ALERT_ID", z.get("ZONE_ID"));
            a.put("ALERT_DESC", (status == 5 ? "Alarm: " : status == 1 ? "Inhibited: " : "Isolated: ") + z.get("ZONE_NAME"));
            a.put("INFO", "0");
            a.put("BYPASS_FLAG", status == 5 ? "0" : "1");
            a.put("ISOLATED", status == 2 ? "1" : "0");
            putAllowed(a, status == 5 ? 0 : status);
            if (status == 5 && z.containsKey("vzone")) {
                a.put("VZONE", z.get("vzone"));
            }
            item("ALERT_STATUS", a);
        }
        for (Item stored : p.alerts) {
            Item a = new Item();
            a.putAll(stored);
            putAllowed(a, a.num("BYPASS_FLAG") == 0 ? 0 : a.num("ISOLATED") == 1 ? 2 : 1);
            item("ALERT_STATUS", a);
        }
    }

    private void doorStatus(Element cmd) throws Refused {
        Panel p = panel();
        for (Item d : selected(p.doors, "DOOR_ID", cmd.getAttribute("DOOR_ID"))) {
            Item out = new Item();
            out.putAll(d);
            out.put("AREA_NAME", p.area(d.get("area")).get("AREA_NAME"));
            item("DOOR_STATUS", out);
        }
    }

    private void outputStatus(Element cmd) throws Refused {
        for (Item o : selected(panel().outputs, "MG_ID", cmd.getAttribute("MG_ID"))) {
            item("MG_STATUS", o);
        }
    }

    private void vzoneStatus(Element cmd) throws Refused {
        String id = cmd.getAttribute("VZONE_ID");
        for (Vzone v : panel().vzones) {
            if (id.equals("0") || id.equals(v.attrs.get("VZONE_ID"))) {
                item("VZONE_STATUS", v.attrs);
            }
        }
    }

    /** CAMERA_ID 0 means every camera, none for a panel without; STATUS_ONLY leaves the pictures out. */
    private void cameras(Element cmd) throws Refused, java.io.IOException {
        List<Item> cams = selected(panel().cameras, "CAMERA_ID", cmd.getAttribute("CAMERA_ID"));
        if (cams.isEmpty() && !cmd.getAttribute("CAMERA_ID").equals("0")) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown camera " + cmd.getAttribute("CAMERA_ID"));
        }
        for (Item c : cams) {
            Item out = new Item();
            out.putAll(c);
            if (!cmd.getAttribute("STATUS_ONLY").equals("1") && c.num("OFFLINE") != 1) {
                putBinary(out, state.media(c.get("image")));
            }
            item("CAMERA_IMAGE", out);
        }
    }

    // ---------------------------------------------------------------------------------------
    // commands

    /** Setting (MODE > 0) is refused with 77 while a zone of the area is open or in alarm. */
    private void changeMode(Element cmd) throws Refused {
        Panel p = panel();
        int mode = num(cmd, "MODE");
        if (mode < 0 || mode > 3) {
            throw new Refused(BAD_REQUEST, "Bad mode " + mode);
        }
        List<Item> areas = areasForMode(p, cmd.getAttribute("AREA_ID"), mode);
        if (!reasons(p, areas, mode).isEmpty()) {
            throw new Refused(REFUSED, "Area cannot be set");
        }
        boolean delayed = cmd.getAttribute("DELAYED").equals("1");
        String[] last = {"UNSET", "PARTSETA", "PARTSETB", "SET"};
        for (Item a : areas) {
            a.put("MODE", String.valueOf(mode));
            a.put("delayed", delayed ? "1" : "0");
            a.put("LAST_" + last[mode] + "_TIME", spcTime());
            a.put("LAST_" + last[mode] + "_USER_NAME", account.user);
            String modeName = mode == 1 ? a.getOrDefault("PARTSETA_NAME", "partset A")
                    : mode == 2 ? a.getOrDefault("PARTSETB_NAME", "partset B") : mode == 3 ? "fullset" : "unset";
            logSystem(p, a.get("AREA_NAME") + " " + modeName + (delayed ? " (delayed)" : "") + " by " + account.user);
        }
    }

    /** The query the app sends after a 77: the reasons as REASON_0..4 on the root. */
    private void changeModeStatus(Element cmd) throws Refused {
        Panel p = panel();
        int mode = num(cmd, "MODE");
        List<Integer> reasons = reasons(p, areasForMode(p, cmd.getAttribute("AREA_ID"), mode), mode);
        for (int i = 0; i < reasons.size() && i < 5; i++) {
            rootAttrs.put("REASON_" + i, String.valueOf(reasons.get(i)));
        }
    }

    /** AREA_ID 0 means every area that has the mode (partset A or B must be enabled). */
    private static List<Item> areasForMode(Panel p, String areaId, int mode) throws Refused {
        if (!areaId.equals("0")) {
            Item a = p.area(areaId);
            if (a == null) {
                throw new Refused(UNKNOWN_OBJECT, "Unknown area " + areaId);
            }
            return List.of(a);
        }
        List<Item> result = new ArrayList<>();
        for (Item a : p.areas) {
            if ((mode != 1 || a.num("PARTSETA_ENABLE") > 0) && (mode != 2 || a.num("PARTSETB_ENABLE") > 0)) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Why the areas cannot be set: 100 + zone id for an open zone, 1000 + zone id for a zone in
     * alarm (the app shows them with str_area_change_mode_status_reason_100 / _1000 and the id).
     * Inhibited and isolated zones do not count; unsetting is never refused.
     */
    private static List<Integer> reasons(Panel p, List<Item> areas, int mode) {
        List<Integer> result = new ArrayList<>();
        for (Item z : p.zones) {
            int status = z.num("STATUS");
            if (mode == 0 || !areas.contains(p.area(z.get("area"))) || status == 1 || status == 2) {
                continue;
            }
            if (status == 5) {
                result.add(1000 + z.num("ZONE_ID"));
            } else if (z.num("LOGIC_INPUT") == 1) {
                result.add(100 + z.num("ZONE_ID"));
            }
        }
        return result;
    }

    /** ACTION 0 inhibit, 1 uninhibit, 2 isolate, 3 unisolate, 4 restore. */
    private void zoneControl(Panel p, String zoneId, int action) throws Refused {
        Item z = p.zone(zoneId);
        if (z == null) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown zone " + zoneId);
        }
        int status = z.num("STATUS");
        String[] done = {"inhibited", "uninhibited", "isolated", "unisolated", "restored"};
        if (action == 0 || action == 2) {
            status = action == 0 ? 1 : 2;
        } else if ((action == 1 && status == 1) || (action == 3 && status == 2) || (action == 4 && status == 5)) {
            status = 0;
        } else if (action < 0 || action > 4) {
            throw new Refused(BAD_REQUEST, "Bad action " + action);
        }
        z.put("STATUS", String.valueOf(status));
        logSystem(p, "Zone " + z.get("ZONE_NAME") + " " + done[action] + " by " + account.user);
    }

    private void alertControl(Element cmd) throws Refused {
        Panel p = panel();
        int action = num(cmd, "ACTION");
        if (cmd.getAttribute("ALERT_GROUP_TYPE").equals("1")) {
            zoneControl(p, cmd.getAttribute("ALERT_ID"), action);
            return;
        }
        Item alert = null;
        for (Item a : p.alerts) {
            if (a.get("ALERT_GROUP_TYPE").equals(cmd.getAttribute("ALERT_GROUP_TYPE"))
                    && a.get("ALERT_GROUP_ID").equals(cmd.getAttribute("ALERT_GROUP_ID"))
                    && a.get("ALERT_ID").equals(cmd.getAttribute("ALERT_ID"))) {
                alert = a;
            }
        }
        if (alert == null || action < 0 || action > 4) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown alert or action");
        }
        if (action == 4) {
            p.alerts.remove(alert);
        } else {
            alert.put("BYPASS_FLAG", action == 0 || action == 2 ? "1" : "0");
            alert.put("ISOLATED", action == 2 ? "1" : "0");
        }
        String[] done = {"inhibited", "uninhibited", "isolated", "unisolated", "restored"};
        logSystem(p, "Alert " + alert.get("ALERT_DESC") + " " + done[action] + " by " + account.user);
    }

    /** ACTION 5 momentary open, 6 unlock (MODE 2), 7 normal (MODE 0), 8 lock (MODE 1). */
    private void doorControl(Element cmd) throws Refused {
        Panel p = panel();
        Item d = p.door(cmd.getAttribute("DOOR_ID"));
        int action = num(cmd, "ACTION");
        if (d == null || action < 5 || action > 8) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown door or action");
        }
        String[] modes = {null, "2", "0", "1"};
        String[] done = {"opened momentarily", "unlocked", "set to normal", "locked"};
        if (action > 5) {
            d.put("MODE", modes[action - 5]);
        }
        Item e = new Item();
        e.put("TIME", spcTime());
        e.put("LOG_TEXT", "Door " + d.get("ZONE_NAME") + " " + done[action - 5] + " by " + account.user);
        e.put("DOOR_ID", d.get("DOOR_ID"));
        p.accessLog.add(e);
    }

    private void outputControl(Element cmd) throws Refused {
        Panel p = panel();
        Item o = p.output(cmd.getAttribute("MG_ID"));
        int action = num(cmd, "ACTION");
        if (o == null || action < 0 || action > 1) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown output or action");
        }
        o.put("STATE", String.valueOf(action));
        logSystem(p, "Output " + o.get("MG_NAME") + (action == 1 ? " on" : " off") + " by " + account.user);
    }

    /** The last MAX_EVENTS events, oldest first (the app lists them from the last one). */
    private void log(List<Item> events, Element cmd, String element, String filterKey) {
        String filter = filterKey == null ? "0" : cmd.getAttribute(filterKey);
        List<Item> selected = new ArrayList<>();
        for (Item e : events) {
            if (filter.equals("0") || filter.equals(e.get(filterKey))) {
                selected.add(e);
            }
        }
        int max = cmd.hasAttribute("MAX_EVENTS") ? num(cmd, "MAX_EVENTS") : selected.size();
        for (Item e : selected.subList(Math.max(0, selected.size() - max), selected.size())) {
            item(element, e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // verification zones: DATA_TYPE 0 live audio (Opus), 1/2 pre/post audio (m4a),
    // 20 live image, 21/22 pre/post images

    private Vzone vzone(Element cmd, String needs) throws Refused {
        Vzone v = panel().vzone(cmd.getAttribute("VZONE_ID"));
        if (v == null) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown verification zone " + cmd.getAttribute("VZONE_ID"));
        }
        if (needs != null && v.attrs.num(needs) <= 0) {
            throw new Refused(REFUSED, "No " + needs.toLowerCase() + " on verification zone " + v.attrs.get("VZONE_ID"));
        }
        return v;
    }

    private void vzoneData(Element cmd) throws Refused, java.io.IOException {
        Vzone v = vzone(cmd, null);
        if (v.attrs.num("AUDIO") > 0) {
            vzoneItem(v, "1", null, null, state.media(v.attrs.get("preAudio")));
            vzoneItem(v, "2", null, null, state.media(v.attrs.get("postAudio")));
        }
        if (v.attrs.num("VIDEO") > 0) {
            for (int i = 0; i < v.pre.size(); i++) {
                vzoneItem(v, "21", String.valueOf(i + 1), v.pre.get(i).get("time"), state.media(v.pre.get(i).get("image")));
            }
            for (int i = 0; i < v.post.size(); i++) {
                vzoneItem(v, "22", String.valueOf(i + 1), v.post.get(i).get("time"), state.media(v.post.get(i).get("image")));
            }
        }
    }

    private void liveImage(Element cmd) throws Refused, java.io.IOException {
        Vzone v = vzone(cmd, "VIDEO");
        String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        vzoneItem(v, "20", "1", time, state.media(v.attrs.get("live")));
    }

    /**
     * NO_AUDIO_DATA="1" starts listening, LIVE_AUDIO_CONTROL="3" stops it; both answer without
     * audio. Other polls get one second (50 packets of 38 bytes): the packets the app sent, not yet
     * served back, or else the zone's own stored sound.
     */
    private void liveAudio(Element cmd) throws Refused, java.io.IOException {
        Vzone v = vzone(cmd, "AUDIO");
        byte[] data = null;
        if (cmd.getAttribute("LIVE_AUDIO_CONTROL").equals("3")) {
            // Stopping answers with no audio item at all.
            v.listening = false;
            return;
        } else if (cmd.getAttribute("NO_AUDIO_DATA").equals("1")) {
            v.listening = true;
        } else if (!v.echo.isEmpty()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (!v.echo.isEmpty() && out.size() < 50 * 38) {
                out.write(v.echo.remove(0));
            }
            data = out.toByteArray();
        } else {
            data = state.media(v.attrs.get("liveAudio"));
        }
        vzoneItem(v, "0", null, null, data);
    }

    /** Push to talk: BIN_OFFSET/BIN_LEN of the binary part hold whole 38-byte Opus packets. */
    private void talk(Element cmd) throws Refused {
        Vzone v = vzone(cmd, "AUDIO");
        int offset = num(cmd, "BIN_OFFSET");
        int len = num(cmd, "BIN_LEN");
        if (len % 38 != 0 || offset + len > binary.length) {
            throw new Refused(BAD_REQUEST, "Audio is not whole 38-byte packets");
        }
        for (int i = offset; i < offset + len; i += 38) {
            byte[] packet = Arrays.copyOfRange(binary, i, i + 38);
            v.received.add(packet);
            v.echo.add(packet);
        }
        v.lastBlockOrderNumber = num(cmd, "BLOCK_ORDER_NUMBER");
    }

    private void vzoneItem(Vzone v, String type, String imageId, String time, byte[] data) {
        Item out = new Item();
        out.put("VZONE_ID", v.attrs.get("VZONE_ID"));
        out.put("DATA_TYPE", type);
        if (imageId != null) {
            out.put("IMAGE_ID", imageId);
            out.put("IMAGE_TIME", time);
        }
        if (data != null) {
            putBinary(out, data);
        }
        item("VZONE_DATA", out);
    }

    // ---------------------------------------------------------------------------------------
    // messages and push settings

    private static final List<String> MESSAGE_LIST_KEYS = Arrays.asList("SYSTEM_USER_NOTIFICATION_ID",
            "NOTIFICATION_TYPE", "NOTIFICATION_TITLE", "NOTIFICATION_SUMMARY_TEXT", "NOTIFICATION_DATE", "WAS_READ");

    /** None while the user has messages turned off. */
    private void messages(Element cmd) {
        if (!account.notificationsEnabled) {
            return;
        }
        boolean unreadOnly = cmd.getAttribute("UNREAD_ONLY").equalsIgnoreCase("True");
        for (Item m : account.messages) {
            if (unreadOnly && m.get("WAS_READ").equals("true")) {
                continue;
            }
            Item out = new Item();
            for (String key : MESSAGE_LIST_KEYS) {
                if (m.containsKey(key)) {
                    out.put(key, m.get(key));
                }
            }
            item("REPLY_SYSTEM_USER_NOTIFICATION", out);
        }
    }

    /** The whole message, which is then read; its image is served at /media/. */
    private void messageDetails(Element cmd) throws Refused {
        Item m = PortalState.find(account.messages, "SYSTEM_USER_NOTIFICATION_ID", cmd.getAttribute("SYSTEM_USER_NOTIFICATION_ID"));
        if (m == null) {
            throw new Refused(UNKNOWN_OBJECT, "Unknown message " + cmd.getAttribute("SYSTEM_USER_NOTIFICATION_ID"));
        }
        m.put("WAS_READ", "true");
        Item out = new Item();
        out.putAll(m);
        if (m.containsKey("image")) {
            out.put("NOTIFICATION_IMAGE_URL", "http://" + host + "/media/" + m.get("image"));
        }
        item("REPLY_SYSTEM_USER_NOTIFICATION", out);
    }

    private Item device(String deviceId) {
        return account.devices.computeIfAbsent(deviceId, k -> new Item());
    }

    private void devicePush(Element cmd) {
        Item out = new Item();
        out.put("DEVICE_ID", cmd.getAttribute("DEVICE_ID"));
        out.put("DEVICE_PUSH_ENABLE", device(cmd.getAttribute("DEVICE_ID")).getOrDefault("DEVICE_PUSH_ENABLE", "0"));
        out.put("SERVER_PUSH_STATUS", "1");
        for (String flag : EVENT_FLAGS) {
            out.put(flag + "_VISIBLE", "1");
        }
        item("REPLY_GET_PUSH_NOTIFICATION_SETTINGS", out);
    }

    private void panelPush(Element cmd) throws Refused {
        Item out = new Item();
        out.put("DEVICE_ID", cmd.getAttribute("DEVICE_ID"));
        out.putAll(panelFlags(cmd));
        item("REPLY_GET_PUSH_NOTIFICATION_SETTINGS", out);
    }

    private void editDevicePush(Element cmd) {
        Item device = device(cmd.getAttribute("DEVICE_ID"));
        device.put("DEVICE_NOTIFICATION_ID", cmd.getAttribute("DEVICE_NOTIFICATION_ID"));
        device.put("DEVICE_PUSH_ENABLE", cmd.getAttribute("DEVICE_PUSH_ENABLE"));
    }

    private void editPanelPush(Element cmd) throws Refused {
        Item flags = panelFlags(cmd);
        for (Map.Entry<String, String> e : PortalState.attributes(cmd).entrySet()) {
            if (e.getKey().startsWith("EF_") || e.getKey().equals("PANEL_PUSH_ENABLE")) {
                flags.put(e.getKey(), e.getValue());
            }
        }
    }

    /** This device's push flags for the envelope's panel, all "0" at first; edits may add EF_*. */
    private Item panelFlags(Element cmd) throws Refused {
        panel();
        String key = cmd.getAttribute("DEVICE_ID") + "/" + root.getAttribute("PANEL_REGISTRATION_ID");
        return account.pushFlags.computeIfAbsent(key, k -> {
            Item flags = new Item();
            flags.put("PANEL_PUSH_ENABLE", "0");
            for (String flag : EVENT_FLAGS) {
                flags.put(flag, "0");
            }
            return flags;
        });
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    /** Items whose key matches id; id "0" selects all. */
    private static List<Item> selected(List<Item> items, String key, String id) {
        List<Item> result = new ArrayList<>();
        for (Item i : items) {
            if (id.equals("0") || id.equals(i.get(key))) {
                result.add(i);
            }
        }
        return result;
    }

    private static void logSystem(Panel p, String text) {
        Item e = new Item();
        e.put("TIME", spcTime());
        e.put("TEXT", text);
        p.systemLog.add(e);
    }

    /** The panel's time format, HHMMSSDDMMYYYY. */
    static String spcTime() {
        return new SimpleDateFormat("HHmmssddMMyyyy").format(new Date());
    }

    private static int num(Element cmd, String attr) {
        try {
            return Integer.parseInt(cmd.getAttribute(attr));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void putBinary(Item out, byte[] data) {
        out.put("BIN_OFFSET", String.valueOf(replyBinary.size()));
        out.put("BIN_LEN", String.valueOf(data.length));
        replyBinary.write(data, 0, data.length);
    }

    /** One data element with the item's upper-case attributes. */
    private void item(String element, Map<String, String> attrs) {
        body.append('<').append(element);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getKey().equals(e.getKey().toUpperCase())) {
                body.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
        }
        body.append("/>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
