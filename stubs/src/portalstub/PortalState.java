// A stand-in for the alarm portal, for local runs and tests: its in-memory state, seeded from
// stubs/portal-data.xml. Tests may read and change it between requests.
package portalstub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PortalState {

    /** Attributes of one object. Upper-case keys are sent to the app as they are. */
    public static class Item extends LinkedHashMap<String, String> {
        public int num(String key) {
            String v = get(key);
            return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
        }
    }

    public static class Account {
        public String user;
        public String password;
        public boolean notificationsEnabled = true;
        /** Registration data (FIRST_NAME, EMAIL, ... or the seed's firstName, email, ...). */
        public final Item details = new Item();
        /** The account's panels: regId, name, panelUser, panelPassword. */
        public final List<Item> links = new ArrayList<>();
        public final List<Item> messages = new ArrayList<>();
        /** By DEVICE_ID: DEVICE_NAME, APP_ID, DEVICE_NOTIFICATION_ID, DEVICE_PUSH_ENABLE. */
        public final Map<String, Item> devices = new LinkedHashMap<>();
        /** By "deviceId/regId": PANEL_PUSH_ENABLE and EF_* as "0"/"1". */
        public final Map<String, Item> pushFlags = new LinkedHashMap<>();

        public Item link(String regId) {
            return find(links, "regId", regId);
        }
    }

    public static class Vzone {
        public final Item attrs = new Item();
        /** Stored pre- and post-event images: image (file name), time. */
        public final List<Item> pre = new ArrayList<>();
        public final List<Item> post = new ArrayList<>();
        /** Every 38-byte Opus packet the app sent (push to talk). */
        public final List<byte[]> received = new ArrayList<>();
        /** Received packets not yet served back when the app listens. */
        public final List<byte[]> echo = new ArrayList<>();
        public boolean listening;
        public int lastBlockOrderNumber = -1;
    }

    public static class Panel {
        public final Item attrs = new Item();
        public final List<Item> areas = new ArrayList<>();
        public final List<Item> zones = new ArrayList<>();
        public final List<Item> doors = new ArrayList<>();
        public final List<Item> outputs = new ArrayList<>();
        /** Alerts that are not a zone's; zone alerts follow from the zones' STATUS. */
        public final List<Item> alerts = new ArrayList<>();
        public final List<Vzone> vzones = new ArrayList<>();
        public final List<Item> cameras = new ArrayList<>();
        public final List<Item> systemLog = new ArrayList<>();
        public final List<Item> accessLog = new ArrayList<>();
        public final List<Item> zoneLog = new ArrayList<>();

        public Item area(String id) { return find(areas, "AREA_ID", id); }
        public Item zone(String id) { return find(zones, "ZONE_ID", id); }
        public Item door(String id) { return find(doors, "DOOR_ID", id); }
        public Item output(String id) { return find(outputs, "MG_ID", id); }
        public Item camera(String id) { return find(cameras, "CAMERA_ID", id); }

        public Vzone vzone(String id) {
            for (Vzone v : vzones) {
                if (v.attrs.get("VZONE_ID").equals(id)) {
                    return v;
                }
            }
            return null;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Every panel the portal knows, by registration id; accounts link to them. */
    public final Map<String, Panel> panels = new LinkedHashMap<>();
    /** Session id to user name. */
    public final Map<String, String> sessions = new HashMap<>();
    public final Path mediaDir;

    public PortalState(Path dataDir) throws IOException {
        mediaDir = dataDir.resolve("media");
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(dataDir.resolve("portal-data.xml").toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + dataDir.resolve("portal-data.xml"), e);
        }
        for (Element a : children(root, "account")) {
            Account account = new Account();
            account.details.putAll(attributes(a));
            account.user = account.details.remove("user");
            account.password = account.details.remove("password");
            account.notificationsEnabled = !"0".equals(account.details.remove("notifications"));
            for (Element l : children(a, "link")) {
                account.links.add(attributes(l));
            }
            for (Element m : children(a, "message")) {
                account.messages.add(attributes(m));
            }
            accounts.put(account.user, account);
        }
        for (Element p : children(root, "panel")) {
            Panel panel = new Panel();
            panel.attrs.putAll(attributes(p));
            for (Element e : children(p, null)) {
                switch (e.getTagName()) {
                    case "area": panel.areas.add(attributes(e)); break;
                    case "zone": panel.zones.add(attributes(e)); break;
                    case "door": panel.doors.add(attributes(e)); break;
                    case "output": panel.outputs.add(attributes(e)); break;
                    case "alert": panel.alerts.add(attributes(e)); break;
                    case "camera": panel.cameras.add(attributes(e)); break;
                    case "system": panel.systemLog.add(attributes(e)); break;
                    case "access": panel.accessLog.add(attributes(e)); break;
                    case "zonelog": panel.zoneLog.add(attributes(e)); break;
                    case "vzone":
                        Vzone v = new Vzone();
                        v.attrs.putAll(attributes(e));
                        for (Element i : children(e, "pre")) {
                            v.pre.add(attributes(i));
                        }
                        for (Element i : children(e, "post")) {
                            v.post.add(attributes(i));
                        }
                        panel.vzones.add(v);
                        break;
                    default:
                        throw new IOException("unknown element " + e.getTagName());
                }
            }
            panels.put(panel.attrs.get("regId"), panel);
        }
    }

    public Panel panel(String regId) {
        return panels.get(regId);
    }

    /** A file of stubs/media, or null when name is null. */
    public byte[] media(String name) throws IOException {
        return name == null ? null : Files.readAllBytes(mediaDir.resolve(name));
    }

    public static Item find(List<Item> list, String key, String value) {
        for (Item i : list) {
            if (value != null && value.equals(i.get(key))) {
                return i;
            }
        }
        return null;
    }

    static Item attributes(Element e) {
        Item item = new Item();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            item.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return item;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
