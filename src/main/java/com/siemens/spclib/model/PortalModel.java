/*
 * Client-side model for a remote portal server. It builds XML command strings inside a
 * `FLEXML_SERVER_CMD` envelope that carries the user's credentials, session and panel registration
 * id, and sends each one on its own background thread. It turns the XML replies into lists of
 * attribute maps for panels, areas, zones, doors, outputs, alerts, verification zones, cameras and
 * messages. refresh(act, arg) dispatches most actions: it queues an action while refreshKey is
 * set, drops the session after 60 seconds without a request, and logs in when no session exists.
 * Each reply callback stages parsed maps in parsedData and then sets refreshKey to the next step's
 * action or to null. postProcessing moves the staged lists into the live ones and derives display
 * text and allowed options; credentials and the PIN hash go through SecretKeyWrapper when it
 * exists, otherwise through default shared preferences.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.push.PushNotifications;
import com.siemens.spclib.utils.ContextUtils;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FileUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.NetworkUtils;
import com.siemens.spclib.utils.StringUtils;
import com.siemens.spclib.utils.XmlUtils;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds portal behaviour to SiteModel. The lists panels, areas, zones, doors, outputs, alarms,
 * vzones, vzoneDataItems, messages, cams and logs, and the fields refreshKey, isParsing and
 * errorOccured, are used here without being declared, so they come from the superclass.
 */
public class PortalModel extends SiteModel {
	public static final boolean DO_REAL_PUSH_TO_TALK = true;

	public static final String MESSAGE_ID = "message";
	public static final String REGISTRATION_ID = "registrationId";
	public static final String SYSTEM_USER_NOTIFICATION_ID = "systemUserNotificationId";
	public static final String TYPE_ID = "type";
	public static final String TITLE_ID = "title";

	/**
	 * Server address passed to request logging. The constructor takes it from the portal.url
	 * preference or the bundled default.
	 */
	public String portalAddress;

	/**
	 * Process-wide label tables shared by every instance. A label's position in its list is the
	 * numeric MODE or ACTION value sent to the server, so entries must not be reordered or
	 * removed.
	 */
	public static ArrayList<String> armModes;
	public static ArrayList<String> zoneActions;
	public static ArrayList<String> doorActions;
	/**
	 * Parallel to doorActions: entry i is the command label offered for the action at index i, so
	 * both lists must keep the same length and order.
	 */
	public static ArrayList<String> doorCommands;

	public static ArrayList<String> outputActions;
	/**
	 * Parallel to outputActions by index, in the same way doorCommands pairs with doorActions.
	 */
	public static ArrayList<String> outputCommands;
	public static ArrayList<String> alertActions;

	public FleXMLLiveAudio liveAudio;

	/**
	 * userName and password are copied into every envelope. Every builder that calls
	 * wrapServerCommand returns null unless both are non-null.
	 */
	public String userName;
	public String password;
	/**
	 * Comes from the SESSION_ID attribute of the login reply. It is cleared by logout, by the
	 * 60-second idle check in refresh, and by a login reply without that attribute.
	 */
	public String sessionId;
	/**
	 * Stays null below API 18 or when creating it throws. Credentials and the PIN hash then fall
	 * back to shared preferences, and the password is not read back from there.
	 */
	public SecretKeyWrapper secretKeyWrapper;

	public Map<String, Boolean> notificationSettingsDevice;
	public Map<String, Boolean> notificationSettingsPanel;

	/**
	 * Whatever is posted to this handler is cancelled when live image auto-refresh is switched
	 * off.
	 */
	public Handler refreshHandler;

	/**
	 * Set to true by the site summary and verification zone callbacks when they chain to the next
	 * step.
	 */
	public boolean refreshRequested;
	/**
	 * Argument of the most recent refresh that was not queued. The messageDetail and
	 * enableDisableUserNotifications branches read it instead of the local arg.
	 */
	public Object refreshArgument;

	/**
	 * When set, showError appends this text to every message it shows.
	 */
	public String errorDetail;

	/**
	 * Milliseconds. sendRequest uses it for every request. Live audio uploads call
	 * startRequestThread directly with 10 seconds instead.
	 */
	public int requestTimeout = 20 * 1000;

	/**
	 * Selected panel map. wrapServerCommand sends its REGISTRATION_ID unless panelRegistrationId
	 * overrides it, and its regId keys the stored site settings.
	 */
	public Map<String, String> currentPanel;
	/**
	 * Temporary override, non-null only while the register, edit or delete panel builders wrap
	 * their command. Each builder resets it to null before returning.
	 */
	public String panelRegistrationId;
	/**
	 * Set after a panel registration succeeds. The next successful panels reply consumes it to
	 * select that panel.
	 */
	public String pendingRegistrationId;

	/**
	 * Staging area from list name to parsed element maps. parseStatusMessage fills it;
	 * postProcessing applies it and then clears it.
	 */
	public Map<String, Object> parsedData;
	/**
	 * Actions that refresh received while refreshKey was non-null, in arrival order.
	 */
	public List<RefreshObject> pendingRefreshes;
	/**
	 * Time of the last refresh or successful audio exchange, in milliseconds. A gap over 60
	 * seconds makes refresh drop sessionId.
	 */
	public long lastRequestTime;
	/**
	 * While true, parsingStarted sends no broadcast, and
	 * checkAutoRefreshLiveImageForVerificationZone queues live image refreshes.
	 */
	public boolean liveImageAutoRefresh;
	public boolean shouldAskForLogin = true;

	/**
	 * Entry names under which SecretKeyWrapper holds the user name, password and PIN hash.
	 */
	public static final String KEY_FOR_USER_NAME = ".k1";
	public static final String KEY_FOR_PASSWORD = ".k2";
	public static final String KEY_FOR_PIN_HASH = ".k3";

	public String pushRegId;
	public String pushSystemUserNotificationId;
	public String pushSystemUserNotificationTitle;

	/**
	 * Set to true when either live audio callback finishes, whether the request succeeded or not.
	 */
	public boolean audioReady;

	/**
	 * Order matters here: the wrapper must exist before initCredentials reads from it, and
	 * liveAudio is created last, once the lists and address are set.
	 */
	public PortalModel(Context context) {
		this.context = context;

		// The wrapper is only tried on API 18 and later. If construction throws, it stays null and
		// every credential method takes its shared-preference path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				secretKeyWrapper = new SecretKeyWrapper(context, "PortalModel");

				// delete app lock password from shared preferences
				if (PreferenceManager.getDefaultSharedPreferences(context).contains("appLockPassword")) {
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().remove("appLockPassword").commit();
				}

			} catch (Exception e) {
				Log.e("SPC", "Getting secret wrapper failed with extension " + e.toString());
			}
		}

		panels = new ArrayList<Map>();
		areas = new ArrayList<Map>();
		zones = new ArrayList<Map>();
		doors = new ArrayList<Map>();
		outputs = new ArrayList<Map>();
		alarms = new ArrayList<Map>();
		vzones = new ArrayList<Map>();
		vzoneDataItems = new ArrayList<Map>();
		messages = new ArrayList<Map>();
		cams = new ArrayList<Map>();
		logs = new HashMap<String, Map>();
		parsedData = new HashMap<String, Object>();
		pendingRefreshes = new ArrayList<RefreshObject>();

		// Must run after the wrapper attempt, because it chooses encrypted or plain storage by
		// whether secretKeyWrapper is null.
		initCredentials();

		String address = PreferenceManager.getDefaultSharedPreferences(context).getString("portal.url", "");

		// A missing or empty portal.url falls back to the bundled resource address. That address
		// is then written back, so later reads see a stored value.
		if (address.length() == 0) {
			address = context.getString(R.string.portal_address);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("portal.url", address).commit();
		}

		setPortalAddress(address);

		// Portal model has it's own logo
		setSiteImage("site_image");
		setSiteColor("gray");

		// Each table is built only while it is still null, so later instances reuse the lists
		// created by the first one.
		if (armModes == null) {
			armModes = new ArrayList<String>(Arrays.asList("STR_UNSET", "STR_PARTSET_A", "STR_PARTSET_B", "STR_FULLSET"));
		}

		if (zoneActions == null) {
			zoneActions = new ArrayList<String>(Arrays.asList("STR_INHIBIT", "STR_UNINHIBIT", "STR_ISOLATE", "STR_UNISOLATE", "STR_RESTORE"));
		}

		if (doorActions == null) {
			// Indexes 0 to 4 are empty placeholders so that each label's index equals its door
			// ACTION code: STR_MOMENT is 5 and STR_DOOR_LOCKED is 8. postProcessing skips the
			// empty ones when building options.
			doorActions = new ArrayList<String>(Arrays.asList(
				"",
				"",
				"",
				"",
				"",
				"STR_MOMENT",
				"STR_DOOR_DOOR_UNLOCKED",
				"STR_DOOR_DOOR_NORMAL",
				"STR_DOOR_LOCKED"
			));

			// Built in the same branch as doorActions, so the two parallel lists are always
			// created together.
			doorCommands = new ArrayList<String>(Arrays.asList(
				"",
				"",
				"",
				"",
				"",
				"STR_DO_MOMENT",
				"STR_DO_DOOR_UNLOCKED",
				"STR_DO_DOOR_NORMAL",
				"STR_DO_DOOR_LOCKED"
			));
		}

		if (outputActions == null) {
			outputActions = new ArrayList<String>(Arrays.asList(
					"STR_OFF",
					"STR_ON"
			));

			outputCommands = new ArrayList<String>(Arrays.asList(
					"STR_DO_OFF",
					"STR_DO_ON"
			));
		}

		if (alertActions == null) {
			alertActions = new ArrayList<String>(Arrays.asList(
					"STR_INHIBIT",
					"STR_UNINHIBIT",
					"STR_ISOLATE",
					"STR_UNISOLATE",
					"STR_RESTORE"
			));
		}

		liveAudio = new FleXMLLiveAudio(this);
	}

	/**
	 * Reorders a compact timestamp of at least 14 characters: input HHMMSSaabbcccc becomes
	 * aa/bb/cccc HH:MM:SS. Shorter input yields null, which buildLogHtml uses to skip the row, and
	 * characters after the fourteenth are ignored.
	 */
	public static String dateStringForSpcTime(String time) {
		String result;

		if (time.length() < 14)
			result = null;
		else {
			result = String.format("%s/%s/%s %s:%s:%s",
					time.substring(6, 8), time.substring(8, 10), time.substring(10, 14),
					time.substring(0, 2), time.substring(2, 4), time.substring(4, 6));
		}

		return result;
	}

	/**
	 * Copies the attributes of parent and all its descendants into accu, depth-first. A later
	 * duplicate name overwrites an earlier one, so a descendant's attribute wins over its
	 * ancestor's.
	 */
	public final void collectAttributes(Node parent, Map accu) {
		int d;

		for (d = 0; d < parent.getAttributes().getLength(); d++) {
			accu.put(parent.getAttributes().item(d).getNodeName(), parent.getAttributes().item(d).getNodeValue());
		}

		for (d = 0; d < parent.getChildNodes().getLength(); d++) {
			collectAttributes(parent.getChildNodes().item(d), accu);
		}
	}

	/**
	 * requestCameraPage passes its page number as idx, so page 0 is sent as CAMERA_ID 0 and page 3
	 * as CAMERA_ID 3.
	 */
	public final String buildCameraImageCommand(int idx) {
		StringBuilder buf = new StringBuilder();

		buf.append("<CMD_GET_CAMERA_IMAGE CAMERA_ID=\"");
		buf.append(idx);
		buf.append("\" />");

		return wrapServerCommand(buf.toString());
	}

	/**
	 * Finds which live list holds currOption, using Map equality, and encodes newOption as its
	 * index in the matching label table. The checks are not exclusive, so the last matching block
	 * wins. Returns null when no list contains the map. A label missing from its table becomes -1.
	 */
	public final String buildChangeModeCommand(String newOption, Map currOption) {
		String result = null;

		if (areas.contains(currOption)) {
			// area status
			boolean isPartset = false;
			// MODE is the armModes index: STR_UNSET 0, STR_PARTSET_A 1, STR_PARTSET_B 2,
			// STR_FULLSET 3.
			int mode = armModes.indexOf(newOption);

			// Any mode above 0, full set included, gets DELAYED="1" when the delayed-arming
			// setting is on; unset never does.
			if ((mode > 0) && SettingsManager.getInstance().isDelayedArming()) {
				isPartset = true;
			}

			result = String.format("<CMD_AREA_CHANGE_MODE AREA_ID=\"%s\" MODE=\"%d\" %s/>",
					currOption.get("AREA_ID"), mode, isPartset ? "DELAYED=\"1\" " : "");
		}

		if (zones.contains(currOption)) {
			// zone status
			int action = zoneActions.indexOf(newOption);

			// Zone ACTION follows zoneActions order: STR_INHIBIT 0, STR_UNINHIBIT 1, STR_ISOLATE
			// 2, STR_UNISOLATE 3, STR_RESTORE 4.
			result = String.format("<CMD_ZONE_CONTROL ZONE_ID=\"%s\" ACTION=\"%d\" />",
					currOption.get("ZONE_ID"), action);
		}

		if (doors.contains(currOption)) {
			// door status
			int action = doorActions.indexOf(newOption);

			// With the placeholder entries, STR_DOOR_DOOR_UNLOCKED is sent as ACTION 6 and
			// STR_DOOR_DOOR_NORMAL as 7.
			result = String.format("<CMD_DOOR_CONTROL DOOR_ID=\"%s\" ACTION=\"%d\" />",
					currOption.get("DOOR_ID"), action);
		}

		if (outputs.contains(currOption)) {
			// output status
			int action = outputActions.indexOf(newOption);

			// STR_OFF is sent as ACTION 0 and STR_ON as 1.
			result = String.format("<CMD_MG_CONTROL MG_ID=\"%s\" ACTION=\"%d\" />",
					currOption.get("MG_ID"), action);
		}

		if (alarms.contains(currOption)) {
			// alert status
			int action = alertActions.indexOf(newOption);

			// Alerts are addressed by three attributes copied from the item map. The action uses
			// alertActions, which has the same order as zoneActions.
			result = String.format("<CMD_ALERT_CONTROL ALERT_GROUP_TYPE=\"%s\" ALERT_GROUP_ID=\"%s\" ALERT_ID=\"%s\" ACTION=\"%d\" />",
					currOption.get("ALERT_GROUP_TYPE"), currOption.get("ALERT_GROUP_ID"), currOption.get("ALERT_ID"), action);
		}

		return result;
	}

	public final String buildDeletePanelCommand(Map args) {
		String registrationId = (String)args.get("regId");
		// The command element carries no id itself. The id reaches the envelope only through this
		// field while wrapServerCommand runs.
		panelRegistrationId = registrationId;

		StringBuilder buf = new StringBuilder();

		buf.append("<CMD_DELETE_PANEL_OF_SERVER_USER />");

		String result = wrapServerCommand(buf.toString());

		// Reset so later envelopes go back to currentPanel's registration id.
		panelRegistrationId = null;

		return result;
	}

	/**
	 * Returns null unless siteName, regId, panelUserName and panelPassword are all present in
	 * args. The three text values are XML-escaped into attributes.
	 */
	public final String buildEditPanelCommand(Map args) {
		String result;
		String name = (String)args.get("siteName");
		String registrationId = (String)args.get("regId");
		String account = (String)args.get("panelUserName");
		String password = (String)args.get("panelPassword");

		if ((name == null) || (registrationId == null) || (account == null) || (password == null)) {
			result = null;
		} else {
			// Temporary override, as in buildDeletePanelCommand, so the edit targets regId rather
			// than the selected panel.
			panelRegistrationId = registrationId;

			StringBuilder buf = new StringBuilder();

			buf.append("<CMD_EDIT_PANEL_OF_SERVER_USER");
			buf.append(" PANEL_NAME=\"");
			buf.append(XmlUtils.escape(name));
			buf.append("\" PANEL_USERNAME=\"");
			buf.append(XmlUtils.escape(account));
			buf.append("\" PANEL_PASSWORD=\"");
			buf.append(XmlUtils.escape(password));
			buf.append("\" />");

			result = wrapServerCommand(buf.toString());

			panelRegistrationId = null;
		}

		return result;
	}

	/**
	 * Builds its own envelope instead of using wrapServerCommand, so only credentials and session
	 * are sent, with no panel registration id.
	 */
	public final String buildEnableDisableNotificationsCommand(boolean flag) {
		String result;

		if ((userName == null)|| (password == null)) {
			result = null;
		} else {
			StringBuilder buf = new StringBuilder();
			buf.append("<FLEXML_SERVER_CMD VER=\"1.0\" ");
			buf.append("SERVER_USERNAME=\"" + XmlUtils.escape(userName) + "\" ");
			buf.append("SERVER_PASSWORD=\"" + XmlUtils.escape(password) + "\" ");
			buf.append("SESSION_ID=\"" + sessionId + "\">");

			StringBuilder data = new StringBuilder();
			data.append("<CMD_ENABLE_DISABLE_SYSTEM_USER_NOTIFICATIONS_FOR_USER ENABLE=\"");
			// The flag is written as the words True or False, not as 1 or 0.
			data.append(flag ? "True" : "False");
			data.append("\"/>");

			buf.append(data.toString());

			buf.append("</FLEXML_SERVER_CMD>");
			result = buf.toString();
		}

		return result;
	}

	/**
	 * The envelope has credentials but no session. The login element identifies the app id, the
	 * device serial and model, and a Base64 SHA-1 digest over a 100-byte buffer. Returns null
	 * without credentials or when SHA-1 is unavailable.
	 */
	public final String buildLoginCommand() {
		String result;

		if ((userName == null)|| (password == null)) {
			result = null;
		} else {
			StringBuilder buf = new StringBuilder();

			buf.append("<FLEXML_SERVER_CMD VER=\"1.0\" ");
			buf.append("SERVER_USERNAME=\"" + XmlUtils.escape(userName) + "\" ");
			buf.append("SERVER_PASSWORD=\"" + XmlUtils.escape(password) + "\">");

			String key;
			int appId;

			// Tablets send app id 4 and phones 3, and each uses its own key string inside the
			// digest input.
			if (DisplayUtils.isTablet(context)) {
				appId = 4;
				key = "TABLET_APP_SECRET";
			} else {
				appId = 3;
				key = "PHONE_APP_SECRET";
			}

			// prepare hash input

			byte[] preAccu = new byte[100];

			// append bytes of application id in correct order
			byte[] appIdBytes;
			// Bytes 0 to 3 hold the app id. On a big-endian device the id byte comes first,
			// otherwise last: a phone on a little-endian device gets 0, 0, 0, 3.
			final ByteOrder nativeOrder = ByteOrder.nativeOrder();
			if (nativeOrder.equals(ByteOrder.BIG_ENDIAN)) {
				appIdBytes = new byte[] { (byte) appId, 0, 0, 0 };
			} else {
				appIdBytes = new byte[] { 0, 0, 0, (byte) appId };
			}
			System.arraycopy(appIdBytes, 0, preAccu, 0, appIdBytes.length);

			// append bytes of device serial
			String serial = AppModel.getInstance().getSerial();
			// The UTF-8 serial starts right after the four id bytes, at offset 4.
			final int index = appIdBytes.length;
			byte[] serialBytes = serial.getBytes(Charset.forName("UTF-8"));
			System.arraycopy(serialBytes, 0, preAccu, index, serialBytes.length);

			String deviceName = Build.MODEL;

			// append bytes of shared secret at a fixed offset
			byte[] sharedSecret = key.getBytes(Charset.forName("UTF-8"));
			// The key bytes start at offset 52, which leaves 48 bytes for the serial. Every byte
			// not written stays zero, so the digest input is always exactly 100 bytes.
			final int secretOffset = 52;
			System.arraycopy(sharedSecret, 0, preAccu, secretOffset, sharedSecret.length);

			// compute the hash

			String encrypted;

			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] accu = md.digest(preAccu);
				// SHA-1 gives 20 bytes, which encode to 28 Base64 characters. NO_WRAP keeps them
				// on one line inside the attribute.
				encrypted = Base64.encodeToString(accu, Base64.NO_WRAP);

				StringBuilder data = new StringBuilder();
				data.append("<CMD_LOGIN APP_ID=\"");
				data.append(appId);
				data.append("\" APP_VERSION=\"1\" DEVICE_ID=\"");
				data.append(serial);
				data.append("\" DEVICE_NAME=\"");
				data.append(XmlUtils.escape(deviceName));
				data.append("\" HASH=\"");
				data.append(encrypted);
				data.append("\" />");

				buf.append(data.toString());

				buf.append("</FLEXML_SERVER_CMD>");
				result = buf.toString();

			} catch (NoSuchAlgorithmException e) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Envelope with credentials and session but no panel id. It asks for one notification's
	 * details by its id.
	 */
	public final String buildMessageDetailCommand(String messageId) {
		String result;

		if ((userName == null) || (password == null)) {
			result = null;
		} else {
			StringBuilder buf = new StringBuilder();
			buf.append("<FLEXML_SERVER_CMD VER=\"1.0\" ");
			buf.append("SERVER_USERNAME=\"" + XmlUtils.escape(userName) + "\" ");
			buf.append("SERVER_PASSWORD=\"" + XmlUtils.escape(password) + "\" ");
			buf.append("SESSION_ID=\"" + sessionId + "\">");

			String request = "<CMD_GET_SYSTEM_USER_NOTIFICATION_DETAILS_BY_ID SYSTEM_USER_NOTIFICATION_ID=\"" + messageId + "\"/>";
			buf.append(request);

			buf.append("</FLEXML_SERVER_CMD>");
			result = buf.toString();
		}

		return result;
	}

	public final String buildMessagesCommand() {
		String result;

		if ((userName == null) || (password == null)) {
			result = null;
		} else {
			final StringBuilder buf = new StringBuilder();
			buf.append("<FLEXML_SERVER_CMD VER=\"1.0\" ");
			buf.append("SERVER_USERNAME=\"" + XmlUtils.escape(userName) + "\" ");
			buf.append("SERVER_PASSWORD=\"" + XmlUtils.escape(password) + "\" ");
			buf.append("SESSION_ID=\"" + sessionId + "\">");
			// Asks for every notification of the user, read or unread, leaving out expired ones.
			final String request = "<CMD_GET_ALL_SYSTEM_USER_NOTIFICATIONS_FOR_USER SHOW_EXPIRED=\"False\" UNREAD_ONLY=\"False\"/>";

			buf.append(request);
			buf.append("</FLEXML_SERVER_CMD>");
			result = buf.toString();
		}

		return result;
	}

	/**
	 * Panels belong to the server user, so the envelope has credentials and session but no panel
	 * id.
	 */
	public final String buildPanelsCommand() {
		String result;

		if ((userName == null)|| (password == null)) {
			result = null;
		} else {
			StringBuilder buf = new StringBuilder();

			buf.append("<FLEXML_SERVER_CMD VER=\"1.0\" ");
			buf.append("SERVER_USERNAME=\"" + XmlUtils.escape(userName) + "\" ");
			buf.append("SERVER_PASSWORD=\"" + XmlUtils.escape(password) + "\" ");
			buf.append("SESSION_ID=\"" + sessionId + "\">");

			String request = "<CMD_GET_PANELS_FOR_SERVER_USER />";
			buf.append(request);

			buf.append("</FLEXML_SERVER_CMD>");
			result = buf.toString();
		}

		return result;
	}

	/**
	 * Reads through the getters, so it matches what the envelope builders check.
	 */
	public boolean hasCredentials() {
		return (getUserName() != null) && (getPassword() != null);
	}

	/**
	 * Same validation and temporary panel id override as buildEditPanelCommand, using the register
	 * element instead.
	 */
	public final String buildRegisterPanelCommand(Map args) {
		String result;
		String name = (String)args.get("siteName");
		String registrationId = (String)args.get("regId");
		String account = (String)args.get("panelUserName");
		String password = (String)args.get("panelPassword");

		if ((name == null) || (registrationId == null) || (account == null) || (password == null)) {
			result = null;
		} else {
			panelRegistrationId = registrationId;

			StringBuilder buf = new StringBuilder();
			buf.append("<CMD_REGISTER_PANEL_TO_SERVER_USER");
			buf.append(" PANEL_NAME=\"");
			buf.append(XmlUtils.escape(name));
			buf.append("\" PANEL_USERNAME=\"");
			buf.append(XmlUtils.escape(account));
			buf.append("\" PANEL_PASSWORD=\"");
			buf.append(XmlUtils.escape(password));
			buf.append("\" />");

			result = wrapServerCommand(buf.toString());

			panelRegistrationId = null;
		}

		return result;
	}

	/**
	 * Every one of the nine keys must be present in m, because toString is called on each value.
	 * The envelope itself has no credential attributes; the new user name and password travel
	 * inside the register element.
	 */
	public final String buildRegisterUserCommand(Map m) {
		StringBuilder buf = new StringBuilder();

		buf.append("<FLEXML_SERVER_CMD VER=\"1.0\"> <CMD_REGISTER_SERVER_USER ");

		Object obj = m.get("userName");
		buf.append("SERVER_USERNAME=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("password");
		buf.append("SERVER_PASSWORD=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("firstName");
		buf.append("FIRST_NAME=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("lastName");
		buf.append("LAST_NAME=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("email");
		buf.append("EMAIL=\"" + XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("firstSecurityQuestion");
		buf.append("FIRST_SECURITY_QUESTION=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("firstSecurityAnswer");
		buf.append("FIRST_SECURITY_ANSWER=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("secondSecurityQuestion");
		buf.append("SECOND_SECURITY_QUESTION=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");
		obj = m.get("secondSecurityAnswer");
		buf.append("SECOND_SECURITY_ANSWER=\"" +
			XmlUtils.escape(obj.toString()) + "\" ");

		buf.append(" /></FLEXML_SERVER_CMD>");

		return buf.toString();
	}

	/**
	 * One envelope carries five status queries. parseStatusMessage maps the AREA_STATUS,
	 * ALERT_STATUS, ZONE_STATUS, DOOR_STATUS and MG_STATUS reply elements to areas, alarms, zones,
	 * doors and outputs.
	 */
	public final String buildSiteSummaryCommand() {
		String request =
			"<CMD_GET_AREA_STATUS AREA_ID=\"0\" /><CMD_GET_ALERT_STATUS CHECK_ALARMS=\"1\" CHECK_ALERTS=\"1\" CHECK_FAULTS=\"1\" CHECK_BYPASS=\"1\" CHECK_INFO=\"1\" /><CMD_GET_ZONE_STATUS ZONE_ID=\"0\" /><CMD_GET_DOOR_STATUS DOOR_ID=\"0\" /><CMD_GET_MG_STATUS MG_ID=\"0\" />";

		return wrapServerCommand(request);
	}

	/**
	 * Returns null without both credentials, and sendXmlRequest skips a null request, so no
	 * callback runs. For example, with a session and no panel, `<CMD_LOGOUT />` becomes
	 * `<FLEXML_SERVER_CMD VER="1.0" SERVER_USERNAME="u" SERVER_PASSWORD="p"
	 * SESSION_ID="s"><CMD_LOGOUT /></FLEXML_SERVER_CMD>`.
	 */
	public final String wrapServerCommand(String command) {
		if ((userName == null) || (password == null)) {
			return null;
		}

		StringBuilder buf = new StringBuilder("<FLEXML_SERVER_CMD VER=\"1.0\" ");
		buf.append("SERVER_USERNAME=\"" + XmlUtils.escape(userName) + "\" ");
		buf.append("SERVER_PASSWORD=\"" + XmlUtils.escape(password) + "\" ");

		// The panel id comes from the temporary override first, then from the selected panel, and
		// is left out when neither exists.
		if (panelRegistrationId != null) {
			buf.append("PANEL_REGISTRATION_ID=\"" + XmlUtils.escape(panelRegistrationId) + "\" ");
		} else if (currentPanel != null) {
			buf.append("PANEL_REGISTRATION_ID=\"" + currentPanel.get("REGISTRATION_ID") + "\" ");
		}

		// No trailing space is needed here because the closing bracket follows directly.
		if (sessionId != null) {
			buf.append("SESSION_ID=\"" + sessionId + "\"");
		}

		return buf.append(">").append(command).append("</FLEXML_SERVER_CMD>").toString();
	}

	public boolean analyzeGetVerificationDataResponse(FleXMLMessage reply) {
		// Removes any staged items first, so binary data is attached only to this reply's items.
		parsedData.remove("vzoneDataItems");

		boolean result = parseStatusMessage(reply);

		if (result) {
			if (parsedData.containsKey("vzoneDataItems")) {
				byte[] binary = reply.binaryData;

				for (Map item : (List<Map>)parsedData.get("vzoneDataItems")) {
					int dataType = Integer.valueOf((String)item.get("DATA_TYPE"));

					byte[] img = null;

					// An item with both keys gets a copy of that slice of the reply's binary
					// block: offset 100 and length 50 copy bytes 100 to 149. An item missing
					// either key loses any old data entry.
					if (item.containsKey("BIN_OFFSET") && item.containsKey("BIN_LEN")) {
						int binOffset = Integer.valueOf((String)item.get("BIN_OFFSET"));
						int binLen = Integer.valueOf((String)item.get("BIN_LEN"));

						img = new byte[binLen];
						System.arraycopy(binary, binOffset, img, 0, binLen);
					}

					if (img != null) {
						item.put("data", img);
					} else {
						item.remove("data");
					}
				}
			}
		}

		return result;
	}

	/**
	 * Walks root, then each response element, then its children. Each child whose name is one of
	 * ten known status elements has its attribute map appended to the parsedData list for that
	 * name. Existing lists are appended to, so callers seed empty lists to reset a category. Any
	 * exception is logged and returns false, and entries added before it stay.
	 */
	public final boolean parseStatusMessage(FleXMLMessage reply) {
		boolean result = true;

		try {
			Document xml = XmlUtils.loadXMLFromByteArray(reply.getXmlData());
			Node root = xml.getFirstChild();
			NodeList allResponses = root.getChildNodes();
			int i, j;

			for (i = 0; i < allResponses.getLength(); i++) {
				NodeList oneResponse = allResponses.item(i).getChildNodes();

				for (j = 0; j < oneResponse.getLength(); j++) {
					Node status = oneResponse.item(j);
					String key = null;

					if (status.getNodeName().equals("PANEL_DATA")) {
						key = "panels";
					} else if (status.getNodeName().equals("AREA_STATUS")) {
						key = "areas";
					} else if (status.getNodeName().equals("ALERT_STATUS")) {
						key = "alarms";
					} else if (status.getNodeName().equals("ZONE_STATUS")) {
						key = "zones";
					} else if (status.getNodeName().equals("DOOR_STATUS")) {
						key = "doors";
					} else if (status.getNodeName().equals("MG_STATUS")) {
						key = "outputs";
					} else if (status.getNodeName().equals("VZONE_STATUS")) {
						key = "vzones";
					} else if (status.getNodeName().equals("CAMERA_IMAGE")) {
						key = "cams";
					} else if (status.getNodeName().equals("VZONE_DATA")) {
						key = "vzoneDataItems";
					} else if (status.getNodeName().equals("REPLY_SYSTEM_USER_NOTIFICATION")) {
						key = "messages";
					}

					// Unknown element names, including text nodes between elements, leave key null
					// and are skipped.
					if (key != null) {
						List container = (List)parsedData.get(key);

						// The list is created on first use, so categories absent from the reply
						// never appear in parsedData unless a caller seeded them.
						if (container == null) {
							container = new ArrayList();
							parsedData.put(key, container);
						}

						Map accu = XmlUtils.hashMapWithAttributesOfElement(status);

						container.add(accu);
					}
				}
			}

		} catch(Exception e)	{
			Log.e("SPC", "Parsing FleXML data failed with exception " + e);
			result = false;
		}

		return result;
	}

	/**
	 * Returns the attributes of the root element only, such as RESULT or SESSION_ID, or null when
	 * the XML cannot be loaded.
	 */
	public final Map parseMessageAttributes(FleXMLMessage reply) {
		Map accu = null;

		try {
			Document xml = XmlUtils.loadXMLFromByteArray(reply.getXmlData());
			Node root = xml.getFirstChild();

			accu = XmlUtils.hashMapWithAttributesOfElement(root);
		} catch(Exception e)	{
			Log.e("SPC", "Parsing FleXML data failed with exception " + e);
		}

		return accu;
	}

	/**
	 * Clears staged cams so only this reply's cameras are decorated. Cameras whose OFFLINE is 1
	 * keep whatever image they had. Every other camera decodes its slice of the binary block into
	 * a drawable, and a failed decode removes its image.
	 */
	public final boolean loadCamImages(FleXMLMessage reply) {
		parsedData.remove("cams");

		boolean result = parseStatusMessage(reply);

		if (result && (parsedData.get("cams") != null)) {
			byte[] binary = reply.binaryData;

			for (Map cam : (List<Map>)parsedData.get("cams")) {
				if (MapUtils.getInt(cam, "OFFLINE") != 1) {
					int binOffset = MapUtils.getInt(cam, "BIN_OFFSET");
					int binLen = MapUtils.getInt(cam, "BIN_LEN");
					BitmapDrawable img = null;

					try {
						img = new BitmapDrawable(
								context.getResources(),
								BitmapFactory.decodeByteArray(binary, binOffset, binLen));
					} catch (Exception e) {
						// nothing to do
					}

					if(img != null) {
						cam.put("image", img);
					} else {
						cam.remove("image");
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds an HTML table between the asset header and footer files. Any exception, such as a
	 * missing TIME or TEXT attribute or an unreadable asset, returns null.
	 */
	public final String buildLogHtml(FleXMLMessage reply) {
		String html;

		try {
			Document xml = XmlUtils.loadXMLFromByteArray(reply.getXmlData());
			String header = FileUtils.readAssetsFile(context, "html/LogHeader.html");
			String footer = FileUtils.readAssetsFile(context, "html/LogFooter.html");
			StringBuilder accu = new StringBuilder();

			accu.append(header);
			boolean logHasRecords = false;

			Node root = xml.getFirstChild();
			NodeList allResponses = root.getChildNodes();

			for (int i = 0; i < allResponses.getLength(); i++) {
				NodeList oneResponse = allResponses.item(i).getChildNodes();

				// Children are visited from last to first, so rows appear in reverse document
				// order.
				for (int j = oneResponse.getLength() - 1; j >= 0; j--) {
					Node status = oneResponse.item(j);

					if (status.getNodeName().equals("SYSTEM_LOG_EVENT")) {
						// The column header row is written once, chosen by the type of the first
						// log event met, so a reply mixing event types keeps the first type's
						// columns.
						if (!logHasRecords) {
							accu.append("<TR><TH ALIGN=\"left\" >Time</TH><TH ALIGN=\"left\" >Event</TH></TR>");
							logHasRecords = true;
						}

						String timeString = dateStringForSpcTime(status.getAttributes().getNamedItem("TIME").getTextContent());

						if (timeString != null) {
							String text = status.getAttributes().getNamedItem("TEXT").getTextContent();
							accu.append("<TR><TD>" + XmlUtils.escape(timeString) + "</TD><TD>" + XmlUtils.escape(text) + "</TD></TR>");
						}
					} else if (status.getNodeName().equals("ACCESS_LOG_EVENT")) {
						if (!logHasRecords) {
							accu.append("<TR><TH ALIGN=\"left\" style=\"white-space: nowrap;\">Time</TH><TH ALIGN=\"left\">Event</TH><TH ALIGN=\"left\">Door</TH></TR>");
							logHasRecords = true;
						}

						String timeString = dateStringForSpcTime(status.getAttributes().getNamedItem("TIME").getTextContent());

						if (timeString != null) {
							String text = status.getAttributes().getNamedItem("LOG_TEXT").getTextContent();
							String door = "";
							Node doorNode = status.getAttributes().getNamedItem("DOOR_ID");

							// DOOR_ID is optional, and an empty cell is written when it is absent.
							if (doorNode != null) {
								door = status.getAttributes().getNamedItem("DOOR_ID").getTextContent();
							}

							accu.append("<TR><TD style=\"white-space: nowrap;\">" + XmlUtils.escape(timeString) + "</TD><TD>" + XmlUtils.escape(text) + "</TD><TD>" + XmlUtils.escape(door) + "</TD></TR>");
						}
					} else if (status.getNodeName().equals("ZONE_LOG_EVENT")) {
						if (!logHasRecords) {
							accu.append("<TR><TD CLASS=\"subhead\" ALIGN=\"center\">Time</TD><TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD><TD CLASS=\"subhead\" ALIGN=\"left\">Input</TD></TR>");
							logHasRecords = true;
						}

						String timeString = dateStringForSpcTime(status.getAttributes().getNamedItem("TIME").getTextContent());
						if (timeString != null) {
							// Every input state is shown in navy except closed (0), which turns
							// green.
							String color = "navy";
							int input = Integer.parseInt(status.getAttributes().getNamedItem("INPUT").getTextContent());
							String text = null;

							// Maps the zone INPUT code to a label. Code 6 and codes above 9 have
							// no case here.
							switch(input) {
								case 0:
									text = "Closed";
									color = "green";
									break;

								case 1:
									text = "Open";
									break;

								case 2:
									text = "Short";
									break;

								case 3:
									text = "Disconnected";
									break;

								case 4:
									text = "PIR Masked";
									break;

								case 5:
									text = "DC Substitution";
									break;

								case 7:
									text = "Offline";
									break;

								case 8:
									text = "Pulse Count";
									break;

								case 9:
									text = "Gross Attack";
									break;
							}

							accu.append("<TR><TD ALIGN=\"center\">" + XmlUtils.escape(timeString) + "</TD><TD></TD><TD ALIGN=\"left\"><FONT COLOR=" + color + ">" + text + "</FONT></TD></TR>");
						}
					}
				}
			}

			accu.append(footer);

			html = accu.toString();

		} catch(Exception e)	{
			Log.e("SPC", "Parsing FleXML data failed with exception " + e);
			html = null;
		}

		return html;
	}

	/**
	 * Collects attributes, including those of descendants, from the first
	 * REPLY_GET_PUSH_NOTIFICATION_SETTINGS element in each response. The break leaves only the
	 * inner loop, so later responses are still searched. A parse error is logged and the values
	 * collected so far are kept.
	 */
	public final Map parseNotificationSettings(FleXMLMessage reply) {
		Map result = new HashMap();

		try {
			Document xml = XmlUtils.loadXMLFromByteArray(reply.getXmlData());

			Node root = xml.getFirstChild();
			NodeList allResponses = root.getChildNodes();
			int i, j;

			for (i = 0; i < allResponses.getLength(); i++) {
				NodeList oneResponse = allResponses.item(i).getChildNodes();

				for (j = 0; j < oneResponse.getLength(); j++) {
					Node status = oneResponse.item(j);

					if (status.getNodeName().equals("REPLY_GET_PUSH_NOTIFICATION_SETTINGS")) {
						collectAttributes(status, result);

						break;
					}
				}
			}

		} catch(Exception e)	{
			Log.e("SPC", "Parsing FleXML data failed with exception " + e);
		}

		// keep only push notification flags and convert them to booleans
		for (Iterator<String> iter = result.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();

			// Only keys starting with EF_ and the three named flags survive. Others are removed
			// through the iterator, the only way to delete from keySet while iterating.
			if ((key.startsWith("EF_") == false) &&
					(key.equals("PANEL_PUSH_ENABLE") == false) &&
					(key.equals("DEVICE_PUSH_ENABLE") == false) &&
					(key.equals("SERVER_PUSH_STATUS") == false) ){
				iter.remove();
				continue;
			}

			Object obj = result.get(key);

			if (obj instanceof String) {
				String str = (String)obj;
				// A value above zero becomes true: "2" gives true and "0" gives false. Replacing
				// an existing key's value is not a structural change, so the iteration stays
				// valid.
				boolean mustActivate = Integer.valueOf(str) > 0;
				result.put(key, mustActivate);
			}
		}

		return result;
	}

	public final int parseResultCode(FleXMLMessage reply) {
		int result = -1;

		Map accu = parseMessageAttributes(reply);

		// Returns -1 when the reply cannot be parsed or its root has no RESULT attribute.
		if ((accu != null) && accu.containsKey("RESULT")) {
			result = Integer.parseInt(accu.get("RESULT").toString());
		}

		return result;
	}

	public final void login() {
		loginWithCompletion(null);
	}

	/**
	 * On success, clearing refreshKey ends this action, and deleteCredentials(false) removes both
	 * the stored user name and the password. The user then sees a confirmation.
	 */
	public final void requestRegistration(Map args) {
		sendRequest(buildRegisterUserCommand(args), context.getString(R.string.str_registration_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						if (success) {
							refreshKey = null;
							deleteCredentials(false);
							ContextUtils.showInfo(context.getString(R.string.str_register_now),
									context.getString(R.string.str_register_now_successful),
									context);
						}
					}
				});
	}

	/**
	 * Page 0 starts over with an empty cams list. Later pages replace any known camera that has
	 * the same CAMERA_ID and append the rest.
	 */
	public final void requestCameraPage(final int page) {
		sendRequest(buildCameraImageCommand(page), context.getString(R.string.str_get_camera_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						if (success) {
							loadCamImages(reply);

							List newCams = (List)parsedData.get("cams");

							if (newCams != null) {
								if (page == 0) {
									cams.clear();
								}

								// replace already known cams by their new state
								for (Map cam : (List<Map>)newCams) {
									// A camera without CAMERA_ID is appended without checking for
									// an earlier copy.
									String camId = (String)cam.get("CAMERA_ID");

									if (camId != null) {
										Map oldCam = camWithId(camId);

										if (oldCam != null) {
											cams.remove(oldCam);
										}
									}

									cams.add(cam);
								}

								// Removed so postProcessing does not also pass this page's list to
								// putList.
								parsedData.remove("cams");
							}
						}

						// Cleared whether or not the request succeeded, which ends the camera
						// action.
						refreshKey = null;
					}
				});
	}

	public final void requestDeletePanel(Map args) {
		sendRequest(buildDeletePanelCommand(args), context.getString(R.string.str_delete_panel_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						// Set whether the deletion succeeded or not, so the panel list is reloaded
						// next.
						refreshKey = "panels";
					}
				});
	}

	public final void requestEditPanel(Map args) {
		sendRequest(buildEditPanelCommand(args), context.getString(R.string.str_edit_panel_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						// Set whether the edit succeeded or not, so the panel list is reloaded
						// next.
						refreshKey = "panels";
					}
				});
	}

	public final void requestEnableDisableUserNotifications(Boolean enable) {
		sendRequest(buildEnableDisableNotificationsCommand(enable),
				context.getString(R.string.str_get_enable_disable_user_notifications_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						refreshKey = null;
					}
				});
	}

	public final void requestLog(String key, Map args) {
		// logPages is served as the system log first. The callback below then moves refreshKey on
		// to accessLog.
		if (key.equals("logPages")) {
			key = "systemLog";
		}

		String command;

		if (key.equals("systemLog")) {
			// Each log request asks for at most 100 events. zoneLog and doorLog also need args
			// carrying ZONE_ID or DOOR_ID.
			command = String.format("<CMD_GET_SYSTEM_LOG MAX_EVENTS=\"%d\" />", Integer.valueOf(100));
		} else if (key.equals("accessLog")) {
			command = String.format("<CMD_GET_ACCESS_LOG DOOR_ID=\"0\" USER_ID=\"0\" MAX_EVENTS=\"%d\" />",
					Integer.valueOf(100));
		} else if (key.equals("zoneLog") && (args != null)) {
			command = String.format("<CMD_GET_ZONE_LOG ZONE_ID=\"%s\" MAX_EVENTS=\"%d\" />", args.get("ZONE_ID"),
					Integer.valueOf(100));
		} else if (key.equals("doorLog") && (args != null)) {
			command = String.format("<CMD_GET_ACCESS_LOG DOOR_ID=\"%s\" MAX_EVENTS=\"%d\" />", args.get("DOOR_ID"),
					Integer.valueOf(100));
		} else {
			command = null;
		}

		if (command != null) {
			// Captured after logPages has been renamed, so its HTML is stored under systemLog.
			final String logKey = key;

			sendRequest(wrapServerCommand(command), context.getString(R.string.str_get_log_failed),
					new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							if (success) {
								String html = buildLogHtml(reply);

								if (html != null) {
									Map log = new HashMap();
									log.put("htmlString", html);
									logs.put(logKey, log);
								} else {
									showError(context.getString(R.string.str_get_log_failed),
											context.getString(R.string.str_server_response_invalid));
								}
							}

							// the log pages continue with the access log
							if ((refreshKey != null) && refreshKey.equals("logPages")) {
								// Only logPages chains to a second request; every other log ends
								// the action.
								refreshKey = "accessLog";
							} else {
								refreshKey = null;
							}
						}
					});
		} else {
			// Nothing is sent in this case. With refreshKey cleared, refresh(null) reaches
			// parsingFinished and closes the run.
			refreshKey = null;
			refresh(null);
		}
	}

	/**
	 * args must carry SYSTEM_USER_NOTIFICATION_ID. The callback matches it against the index that
	 * postProcessing copied into each message.
	 */
	public final void requestMessageDetail(Map args) {
		if (args != null) {
			final String messageId = args.get("SYSTEM_USER_NOTIFICATION_ID").toString();

			sendRequest(buildMessageDetailCommand(messageId), context.getString(R.string.str_get_message_details_failed),
					new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							if (success) {
								Map message = null;

								for (Map msg : messages) {
									if (msg.get("index").equals(messageId)) {
										message = msg;
										break;
									}
								}

								// Seeded empty so the detail is not appended to messages already
								// staged.
								parsedData.put("messages", new ArrayList());

								if (parseStatusMessage(reply)) {
									List details = (List)parsedData.get("messages");

									// Details are merged only when the message is known and
									// exactly one detail element came back. The staged list is
									// then removed so postProcessing does not receive it.
									if ((message != null) && (details.size() == 1)) {
										message.putAll((Map)details.get(0));
										parsedData.remove("messages");
									}
								} else {
									showError(context.getString(R.string.str_get_message_details_failed),
											context.getString(R.string.str_server_response_invalid));
								}
							}

							refreshKey = null;
						}
					});
		}
	}

	public final void requestMessages() {
		sendRequest(buildMessagesCommand(), context.getString(R.string.str_get_messages_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						if (success) {
							// The live list is emptied and an empty staging list seeded, so a
							// reply with no notifications still replaces the old ones.
							messages.clear();
							parsedData.put("messages", new ArrayList());

							if (!parseStatusMessage(reply)) {
								showError(context.getString(R.string.str_get_messages_failed),
										context.getString(R.string.str_server_response_invalid));
							}
						}

						refreshKey = null;
					}
				});
	}

	public final void requestPanels() {
		sendRequest(buildPanelsCommand(), context.getString(R.string.str_get_panels_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						if (success) {
							// Seeded so that an empty panel reply still reaches postProcessing as
							// an empty list.
							parsedData.put("panels", new ArrayList());

							if (!parseStatusMessage(reply)) {
								showError(context.getString(R.string.str_get_panels_failed),
										context.getString(R.string.str_server_response_invalid));
							} else if (pendingRegistrationId != null) {
								// select the panel that has just been registered
								for (Map panel : (List<Map>)parsedData.get("panels")) {
									// Assigned directly rather than through setCurrentPanel, so no
									// reset or broadcast happens here.
									if (pendingRegistrationId.equals(panel.get("REGISTRATION_ID").toString())) {
										currentPanel = panel;
										break;
									}
								}

								pendingRegistrationId = null;
							}
						}

						// Panels always chain into the messages request, whatever the outcome.
						refreshKey = "messages";
					}
				});
	}

	public final void requestRegisterPanel(final Map args) {
		sendRequest(buildRegisterPanelCommand(args), context.getString(R.string.str_add_panel_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						if (success) {
							// The id is kept for the panels reply that follows, which selects the
							// new panel.
							pendingRegistrationId = args.get("regId").toString();
							refreshKey = "panels";
						} else {
							// On failure, queued refreshes whose action name is the empty string
							// are dropped.
							for (Iterator<RefreshObject> i = pendingRefreshes.iterator(); i.hasNext();) {
								if (i.next().key.equals("")) {
									i.remove();
								}
							}
						}
					}
				});
	}

	/**
	 * args is both the item map that buildChangeModeCommand looks up and the carrier of
	 * optionValue and container. When no list holds the item, nothing is sent and the action ends.
	 */
	public final void requestSubmitOption(Map args) {
		if (args != null) {
			final String command = buildChangeModeCommand((String)args.get("optionValue"), args);

			if (command != null) {
				parsingStarted();

				String strError;

				// For areas, the error text names the requested mode and prefers the panel's own
				// part-set names when the item has them.
				if (args.get("container").equals("areas")) {
					String option = (String)args.get("optionValue");
					String optionName;

					if (option.equals("STR_PARTSET_A") && args.containsKey("PARTSETA_NAME")) {
						optionName = (String)args.get("PARTSETA_NAME");
					} else if (option.equals("STR_PARTSET_B") && args.containsKey("PARTSETB_NAME")) {
						optionName = (String)args.get("PARTSETB_NAME");
					} else {
						optionName = StringUtils.getStringResourceByName(option, context);
					}

					strError = String.format(context.getString(R.string.str_attempt_to_failed), optionName);
				} else {
					strError = context.getString(R.string.str_submit_failed);
				}

				sendRequest(wrapServerCommand(command), strError, new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						// The delayed-arming notice is shown after the reply, whether the request
						// succeeded or not.
						if (command.contains("DELAYED=\"1\"")) {
							showError(context.getString(R.string.str_msg_delayed_arming), null);
						}

						// Any change is followed by reloading the site summary.
						refreshKey = "sitePages";
					}
				});
			} else {
				refreshKey = null;
			}
		}
	}

	public final void requestSiteSummary() {
		sendRequest(buildSiteSummaryCommand(), context.getString(R.string.str_get_panel_summary_failed),
				new ResponseCallback() {
					@Override
					public void onResponse(boolean success, FleXMLMessage reply) {
						if (success) {
							// Seeded so that a category absent from the reply still reaches
							// postProcessing as an empty list instead of missing.
							parsedData.put("areas", new ArrayList());
							parsedData.put("zones", new ArrayList());
							parsedData.put("doors", new ArrayList());
							parsedData.put("outputs", new ArrayList());
							parsedData.put("alarms", new ArrayList());
							parsedData.put("vzones", new ArrayList());

							if (parseStatusMessage(reply)) {
								// The summary, map and log flags are set only when the reply
								// parsed.
								hasSummary = true;
								hasMap = true;
								hasLogs = true;
							} else {
								showError(context.getString(R.string.str_get_panel_summary_failed),
										context.getString(R.string.str_server_response_invalid));
							}
						}

						// The summary always chains to the verification zone status, even when it
						// failed.
						refreshKey = "verificationZones";
						refreshRequested = true;
					}
				});
	}

	/**
	 * A null request, as every builder returns without credentials, is dropped without starting a
	 * thread or calling cbk.
	 */
	public final void sendXmlRequest(String request, int timeout, String err, ResponseCallback cbk) {
		if (request != null) {
			FleXMLMessage message = new FleXMLMessage();
			message.setXmlData(request.getBytes(Charset.forName("UTF-8")));
			startRequestThread(message, timeout, err, cbk);
		}
	}

	public final void startRequestThread(FleXMLMessage request, int timeout, String err, ResponseCallback cbk) {
		if (request != null) {
			// The readable XML is copied before encode() replaces the message's content with
			// requestData. The copy goes to the task alongside the encoded bytes.
			String requestString = new String(request.xmlData, Charset.forName("UTF-8"));

			request.encode();
			request.log(portalAddress);

			// Each request gets its own new thread.
			new Thread(new SendCommandTask(this, request.requestData, timeout, err, requestString, cbk)).start();
		}
	}

	/**
	 * Marks the run as failed and joins the parts: "A", detail "B" and errorDetail "C" show as A,
	 * then (B) on the next line, then a blank line and C. The title is the site name, or the
	 * portal string when no panel is selected.
	 */
	public final void showError(String message, String detail) {
		errorOccured = true;

		if (detail != null) {
			message = message + "\n(" + detail + ")";
		}

		if (errorDetail != null) {
			message = message + "\n\n" + errorDetail;
		}

		Log.e("SPC", message);
		ContextUtils.showInfo(getSiteName() != null ? getSiteName() : context.getString(R.string.str_portal), message,
				context);
	}

	/**
	 * Derives 32 bytes with PBKDF2 and HMAC-SHA1 over 1000 iterations, using a fixed UTF-8 salt,
	 * so the same PIN always gives the same hash. Any failure, including a null pin, returns null.
	 */
	public byte[] calculatePinHash(String pin) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(pin.toCharArray(),
							"PortalModel.java".getBytes(Charset.forName("UTF-8")), 1000, 256)).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A queued action: the name and argument that refresh received while another action was
	 * running.
	 */
	public static class RefreshObject {
		public String key;
		public Object object;

		public RefreshObject(String key, Object object) {
			this.key = key;
			this.object = object;
		}
	}

	/**
	 * Receives a request's outcome and reply. The implementations in this class decide there which
	 * refreshKey comes next.
	 */
	public interface ResponseCallback {
		void onResponse(boolean success, FleXMLMessage reply);
	}

	/**
	 * Returns the first camera whose CAMERA_ID equals identifier, or null. Each camera must carry
	 * CAMERA_ID, because equals is called on it.
	 */
	public Map camWithId(String identifier) {
		Map result = null;

		for (Map cam : cams) {
			if (cam.get("CAMERA_ID").equals(identifier)) {
				result = cam;
				break;
			}
		}

		return result;
	}

	@Override
	public void cancelRefresh() {
		// Has no effect unless a run is in progress. Otherwise it closes all open network
		// connections, marks the run as failed, finishes parsing and clears the action.
		if (isParsing) {
			errorOccured = true;
			NetworkUtils.closeAllConnections();
			parsingFinished();
			refreshKey = null;
		}
	}

	/**
	 * Only when auto refresh is on; the live image request goes through refresh like any other
	 * action.
	 */
	public void checkAutoRefreshLiveImageForVerificationZone(Map zone) {
		if ((zone != null) && liveImageAutoRefresh) {
			refresh("verificationLiveImage", zone);
		}
	}

	public void deleteCredentials(boolean ignoreUserName) {
		if (secretKeyWrapper != null) {
			// With ignoreUserName true, only the password is removed, from both the wrapper and
			// preferences.
			if (!ignoreUserName) {
				secretKeyWrapper.remove(KEY_FOR_USER_NAME, context);
			}

			secretKeyWrapper.remove(KEY_FOR_PASSWORD, context);
		}

		if (!ignoreUserName) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("portal.username").commit();
		}

		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("portal.password").commit();
	}

	@Override
	public void fullsetAll() {
		refresh("fullsetAll", null);
	}

	public Map getCurrentPanel() {
		return currentPanel;
	}

	public FleXMLLiveAudio getLiveAudio() {
		return liveAudio;
	}

	public Map<String, Boolean> getNotificationSettingsDevice() {
		return notificationSettingsDevice;
	}

	public Map<String, Boolean> getNotificationSettingsPanel() {
		return notificationSettingsPanel;
	}

	public String getPassword() {
		return password;
	}

	public byte[] getPinHash() {
		byte[] result;

		// Reads from the wrapper when it exists, otherwise decodes the Base64 value that
		// setPinHash wrote to preferences. Returns null when nothing is stored.
		if (secretKeyWrapper != null) {
			result = secretKeyWrapper.getByteArray(KEY_FOR_PIN_HASH, context);
		} else {
			String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("appPinHash",null);

			if (saved != null) {
				result = Base64.decode(saved, Base64.NO_WRAP);
			} else {
				result = null;
			}
		}

		return result;
	}

	public String getPortalAddress() {
		return portalAddress;
	}

	public String getPushRegId() {
		return pushRegId;
	}

	public String getPushSystemUserNotificationId() {
		return pushSystemUserNotificationId;
	}

	public String getPushSystemUserNotificationTitle() {
		return pushSystemUserNotificationTitle;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String getSiteImage() {
		String result;
		Map panel = currentPanel;

		if (panel != null) {
			// With a panel selected, its siteImage is returned even when null. The superclass
			// image applies only when no panel is selected.
			result = (String)panel.get("siteImage");
		} else {
			result = super.getSiteImage();
		}

		return result;
	}

	@Override
	public String getSiteName() {
		String result = null;

		// Null while no panel is selected, which showError uses to fall back to the portal title.
		if (currentPanel != null) {
			result = (String)currentPanel.get("siteName");
		}

		return result;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public void inhibitAllInAreaWithName(String name) {
		refresh("inhibitAll", areaWithName(name));
	}

	public void initCredentials() {
		String storedUserName;
		String storedPassword;

		if (secretKeyWrapper != null) {
			storedUserName = secretKeyWrapper.getEncryptedString(KEY_FOR_USER_NAME, context);
			storedPassword = secretKeyWrapper.getEncryptedString(KEY_FOR_PASSWORD, context);
		} else {
			// Without the wrapper, the user name defaults to an empty string and the password is
			// null. refresh then asks for a login instead of logging in.
			storedUserName = PreferenceManager.getDefaultSharedPreferences(context).getString("portal.username", "");
			storedPassword = null;
		}

		setUserName(storedUserName);
		setPassword(storedPassword);
	}

	public boolean isLiveImageAutoRefresh() {
		return liveImageAutoRefresh;
	}

	public boolean isLoggedIn() {
		return (sessionId != null) || ((userName != null) && (password != null));
	}

	public boolean isShouldAskForLogin() {
		return shouldAskForLogin;
	}

	public void loginWithCompletion(final CompletionListener listener) {
		sendRequest(buildLoginCommand(), context.getString(R.string.str_login_failed), new ResponseCallback() {
			@Override
			public void onResponse(boolean success, FleXMLMessage reply) {
				if (success) {
					Map attributes = parseMessageAttributes(reply);

					if (attributes != null) {
						// A reply without SESSION_ID leaves sessionId null, so the next refresh
						// tries to log in again.
						sessionId = (String)attributes.get("SESSION_ID");

						// User notifications are enabled only when the server flag is above zero
						// and the application supports user messaging.
						boolean notificationsEnabled = attributes.containsKey("SYSTEM_USER_NOTIFICATIONS_ENABLED")
								&& (Integer.valueOf(attributes.get("SYSTEM_USER_NOTIFICATIONS_ENABLED").toString()) > 0);

						SettingsManager.getInstance().setEnableUserNotifications(
								notificationsEnabled && CommonApplication.getInstance().useUserMessaging());
					}
				}

				if (listener != null) {
					// The listener is called whether the login succeeded or not, always with null
					// as its second argument.
					listener.onCompletion(success, null);
				}
			}
		});
	}

	public void logout() {
		// The envelope is built before sessionId is cleared below, so the logout still carries the
		// current session. The session is dropped without waiting for the reply.
		sendRequest(wrapServerCommand("<CMD_LOGOUT />"), null, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, FleXMLMessage reply) {
				refreshKey = null;
			}
		});

		sessionId = null;
	}

	public Map panelWithId(String registrationId) {
		Map result = null;

		for (Map pd : panels) {
			// Entries without REGISTRATION_ID are skipped. Returns the first match or null.
			if ((pd.get("REGISTRATION_ID") != null) && pd.get("REGISTRATION_ID").equals(registrationId)) {
				result = pd;
				break;
			}
		}

		return result;
	}

	@Override
	public void parsingFinished() {
		// postProcessing runs before the broadcast, so receivers see the updated lists.
		postProcessing();

		isParsing = false;
		context.sendBroadcast(new Intent("ModelFinishedParsing"));
	}

	@Override
	public void parsingStarted() {
		// Resets the error flag at the start of every run. The broadcast is suppressed during live
		// image auto refresh and carries refreshKey when one is set.
		errorOccured = false;
		isParsing = true;

		if(!liveImageAutoRefresh) {
			Intent intent = new Intent("ModelStartedParsing");

			if (refreshKey != null) {
				intent.putExtra("refreshKey", refreshKey);
			}

			context.sendBroadcast(intent);
		}
	}

	@Override
	public void partsetAAll() {
		refresh("partsetAAll", null);
	}

	@Override
	public void partsetBAll() {
		refresh("partsetBAll", null);
	}

	@Override
	public void postProcessing() {
		// The has-flags are recomputed from the lists below, so a category that became empty reads
		// false.
		hasAreas = false;
		hasZones = false;
		hasDoors = false;
		hasOutputs = false;
		hasCams = false;

		// vzoneDataItems are appended instead of handed to putList, so items of types not removed
		// earlier stay.
		for (String key : parsedData.keySet()) {
			if (key.equals("vzoneDataItems")) {
				vzoneDataItems.addAll((List)parsedData.get(key));
			} else {
				putList(key, (List)parsedData.get(key));
			}
		}

		// Cleared so each staged list is applied only once.
		parsedData.clear();

		// Each panel gets siteName, text and regId copies for generic display. Its stored settings
		// entry is created or updated with the same id and name, and a stored siteImage is copied
		// onto the panel.
		for(Map pd : panels) {
			String siteName = (String)pd.get("PANEL_NAME");
			String registrationId = (String)pd.get("REGISTRATION_ID");

			pd.put("siteName", siteName);
			pd.put("text", siteName != null ? siteName : "");
			pd.put("regId", registrationId);

			// load site settings from app model
			Map panelSettings = AppModel.getInstance().getPanelSettingsForId(registrationId);

			if (panelSettings == null) {
				panelSettings = new HashMap();
			}

			panelSettings.put("regId", registrationId);
			panelSettings.put("siteName", siteName);

			String siteImage = (String)panelSettings.get("siteImage");
			if (siteImage != null) {
				pd.put("siteImage", siteImage);
			}

			AppModel.getInstance().setPanelSettingsForId(registrationId, panelSettings);
		}

		// map parsed messages to generic status items
		for(Map msg : messages) {
			// Messages are found by index, which requestMessageDetail relies on.
			msg.put("index", msg.get("SYSTEM_USER_NOTIFICATION_ID"));
		}

		// map parsed area items to generic status items
		for(Map area : areas) {
			hasAreas = true;
			area.put("text", area.get("AREA_NAME"));
			area.put("index", area.get("AREA_ID"));

			// The MODE value maps to the same label as its armModes index.
			switch (MapUtils.getInt(area, "MODE")) {
				case 0 :
					area.put("status", "STR_UNSET");
					break;

				case 1 :
					area.put("status", "STR_PARTSET_A");
					break;

				case 2 :
					area.put("status", "STR_PARTSET_B");
					break;

				case 3 :
					area.put("status", "STR_FULLSET");
					break;
			}

			// Every mode except the current one is offered, and part sets only when enabled. For
			// an unset area with PARTSETA_ENABLE 1 and PARTSETB_ENABLE 0, the options are
			// STR_PARTSET_A and STR_FULLSET.
			List<Map> options = new ArrayList<Map>();
			if (!area.get("status").equals("STR_UNSET")) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNSET", "command", "STR_DO_UNSET"));
			}
			if (!area.get("status").equals("STR_PARTSET_A") && MapUtils.getInt(area, "PARTSETA_ENABLE") > 0) {
				options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_PARTSET_A"));
			}
			if (!area.get("status").equals("STR_PARTSET_B") && MapUtils.getInt(area, "PARTSETB_ENABLE") > 0) {
				options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_PARTSET_B"));
			}
			if (!area.get("status").equals("STR_FULLSET")) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_FULLSET", "command", "STR_DO_FULLSET"));
			}

			// A panel-defined part-set name replaces the generic label in the displayed status.
			if (area.get("status").equals("STR_PARTSET_A") && (area.get("PARTSETA_NAME") != null)) {
				area.put("displayedStatus", area.get("PARTSETA_NAME"));
			} else if (area.get("status").equals("STR_PARTSET_B") && (area.get("PARTSETB_NAME") != null)) {
				area.put("displayedStatus", area.get("PARTSETB_NAME"));
			} else {
				area.put("displayedStatus", area.get("status"));
			}

			area.put("options", options);
		}

		// map parsed zone items to generic status items
		for(Map zone : zones) {
			hasZones = true;
			zone.put("text", zone.get("ZONE_NAME"));
			zone.put("index", zone.get("ZONE_ID"));
			zone.put("area", zone.get("AREA_NAME"));

			// Status codes 0, 1, 2 and 5 have labels; other codes leave any earlier status in
			// place.
			int status = MapUtils.getInt(zone, "STATUS");

			switch (status) {
				case 0 :
					zone.put("status", "STR_OK");
					break;

				case 1 :
					zone.put("status", "STR_INHIBIT");
					break;

				case 2 :
					zone.put("status", "STR_ISOLATE");
					break;

				case 5 :
					zone.put("status", "STR_ALARM");
					break;
			}

			switch (MapUtils.getInt(zone, "LOGIC_INPUT")) {
				case 0 :
					zone.put("input", "STR_CLOSE");
					break;

				case 1 :
					zone.put("input", "STR_OPEN");
					break;
			}

			// Options come from the per-zone allowed flags, and the options key is set only when
			// at least one applies.
			List<Map> options = new ArrayList<Map>();
			if (MapUtils.getInt(zone, "INHIBIT_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_INHIBIT", "command", "STR_DO_INHIBIT"));
			}
			if (MapUtils.getInt(zone, "DEINHIBIT_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNINHIBIT", "command", "STR_DO_UNINHIBIT"));
			}
			if (MapUtils.getInt(zone, "ISOLATE_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_ISOLATE", "command", "STR_DO_ISOLATE"));
			}
			if (MapUtils.getInt(zone, "DEISOLATE_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNISOLATE", "command", "STR_DO_UNISOLATE"));
			}
			if (MapUtils.getInt(zone, "RESTORE_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_RESTORE"));
			}
			if (options.size() > 0) {
				zone.put("options", options);
			}
		}

		// map parsed door items to generic status items
		for(Map door : doors) {
			hasDoors = true;
			// Door text is taken from ZONE_NAME.
			door.put("text", door.get("ZONE_NAME"));
			door.put("index", door.get("DOOR_ID"));
			door.put("area", door.get("AREA_NAME"));

			switch (MapUtils.getInt(door, "MODE")) {
				case 0 :
					door.put("status", "STR_DOOR_DOOR_NORMAL");
					break;

				case 1 :
					door.put("status", "STR_DOOR_LOCKED");
					break;

				case 2 :
					door.put("status", "STR_DOOR_DOOR_UNLOCKED");
					break;
			}

			int doorStatus = MapUtils.getInt(door, "DOOR_STATUS");

			switch (MapUtils.getInt(door, "DPS_INPUT")) {
				case 0 :
					door.put("dpsStatus", "DPS:Close");
					break;

				case 1 :
					door.put("dpsStatus", "DPS:Open");
					break;
			}

			switch (MapUtils.getInt(door, "DRS_INPUT")) {
				case 0 :
					door.put("drsStatus", "DRS:Close");
					break;

				case 1 :
					door.put("drsStatus", "DRS:Open");
					break;
			}

			List<Map> options = new ArrayList<Map>();
			boolean isNormal = door.get("status").equals("STR_DOOR_DOOR_NORMAL");

			// Placeholders and the current mode are skipped, and STR_MOMENT is offered only from
			// normal mode. A normal door gets STR_MOMENT, STR_DOOR_DOOR_UNLOCKED and
			// STR_DOOR_LOCKED; a locked door gets STR_DOOR_DOOR_UNLOCKED and STR_DOOR_DOOR_NORMAL.
			for (int i = 0; i < doorActions.size(); i++) {
				String s = doorActions.get(i);
				String code = doorCommands.get(i);

				if ((s.length() > 0 && !s.equals(door.get("status"))) &&
						(isNormal || !s.equals("STR_MOMENT"))) {
					options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", s, "command", code));
				}
			}

			door.put("options", options);
		}

		// map parsed output items to generic status items
		for(Map output : outputs) {
			hasOutputs = true;
			output.put("text", output.get("MG_NAME"));
			output.put("index", output.get("MG_ID"));

			switch (MapUtils.getInt(output, "STATE")) {
				case 0 :
					output.put("status", "STR_OFF");
					break;

				case 1 :
					output.put("status", "STR_ON");
					break;
			}

			List<Map> options = new ArrayList<Map>();

			// Only the other state is offered: an output at STR_ON gets STR_OFF with command
			// STR_DO_OFF.
			for (int i = 0; i < outputActions.size(); i++) {
				String s = outputActions.get(i);
				String code = outputCommands.get(i);

				if ((!s.equals(output.get("status"))) && (s.length() > 0)) {
					options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", s, "command", code));
				}
			}

			output.put("options", options);
		}

		// map parsed alert items to generic status items
		for(Map alarm : alarms) {
			// Packs three ids into one index: ALERT_ID plus group id shifted 8 bits plus group
			// type shifted 24 bits. Id 5, group 2 and type 1 give 5 + 512 + 16777216 = 16777733.
			String index =
				String.valueOf(Integer.parseInt((String)alarm.get("ALERT_ID")) +
					(Integer.parseInt((String)alarm.get("ALERT_GROUP_ID")) << 8) +
					(Integer.parseInt((String)alarm.get("ALERT_GROUP_TYPE")) << 24));
			alarm.put("index", index);
			alarm.put("text", alarm.get("ALERT_DESC"));

			// Alert options follow the allowed flags in the order inhibit, isolate, uninhibit,
			// unisolate, restore, which is not the zone order.
			List<Map> options = new ArrayList<Map>();
			if (MapUtils.getInt(alarm, "INHIBIT_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_INHIBIT", "command", "STR_DO_INHIBIT"));
			}
			if (MapUtils.getInt(alarm, "ISOLATE_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_ISOLATE", "command", "STR_DO_ISOLATE"));
			}
			if (MapUtils.getInt(alarm, "DEINHIBIT_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNINHIBIT", "command", "STR_DO_UNINHIBIT"));
			}
			if (MapUtils.getInt(alarm, "DEISOLATE_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithTwoKeysAndObjects("value", "STR_UNISOLATE", "command", "STR_DO_UNISOLATE"));
			}
			if (MapUtils.getInt(alarm, "RESTORE_ALLOWED") > 0) {
				options.add(MapUtils.hashMapWithKeyAndObject("value", "STR_RESTORE"));
			}
			alarm.put("options", options);
		}

		// map parsed verification zones to generic status items
		for(Map z : vzones) {
			// A zone without VZONE_NAME gets empty text.
			z.put("text", z.containsKey("VZONE_NAME") ? z.get("VZONE_NAME") : "");
			z.put("index", z.get("VZONE_ID"));
		}

		// remove offline cams from parsed cams
		for (Iterator<Map> i = cams.iterator(); i.hasNext();) {
			Map cam = i.next();

			// A camera without OFFLINE is kept, and a value above zero removes it.
			if ((cam.get("OFFLINE") != null) &&
					(Integer.parseInt((String)cam.get("OFFLINE")) > 0)) {
				i.remove();
			}
		}

		// map parsed camera items to generic status items
		for(Map cam : cams) {
			hasCams = true;
			cam.put("index", cam.get("CAMERA_ID"));
		}

		// The superclass step runs last, so it sees the decorated lists.
		super.postProcessing();
	}

	@Override
	public void refresh(String act, Object arg) {
		// Only one action runs at a time; a later one is queued with its argument and nothing else
		// happens now.
		if (refreshKey != null) {
			pendingRefreshes.add(new RefreshObject(act, arg));
			return;
		}

		refreshArgument = arg;

		// Logout resets the model. When there is no session nothing is sent, and refreshKey stays
		// null so the run finishes at the end.
		if ((act != null) && act.equals("logout")) {
			// reset data model
			if (sessionId != null) {
				// Called before the credentials are cleared below, so the logout envelope can
				// still be built.
				logout();
			} else {
				refreshKey = null;
			}

			setCurrentPanel(null);
			getPanels().clear();
			userName = null;
			password = null;
			resetData();
			messages.clear();
		} else if (act != null) {
			refreshKey = act;

			if (!isParsing) {
				parsingStarted();
			}

			// The session is dropped when more than 60 seconds passed since the last request. With
			// the last request at 10000 ms and now at 75000 ms, 70000 is earlier than now, so a
			// new login follows.
			final long now = System.currentTimeMillis();
			if (!(lastRequestTime + 60 * 1000 >= now) && !act.equals("logout")) {
				sessionId = null;
			}

			lastRequestTime = now;

			// Registration needs no session, so it is sent before the login check.
			if (act.equals("register")) {
				requestRegistration((Map)arg);
			} else {
				// Without a session, refreshKey keeps the requested action while the login runs.
				// Without a password, a login-required broadcast goes out and the action ends.
				if (sessionId == null) {
					if (password != null) {
						login();
					} else {
						context.sendBroadcast(new Intent("LoginRequiredNotification"));
						refreshKey = null;
					}
				} else if (act.equals("panels")) {
					requestPanels();
				} else if (act.equals("sitePages")) {
					requestSiteSummary();
				} else if (act.equals("camPages")) {
					requestCameraPage(0);
				} else if (act.equals("camPage1")) {
					requestCameraPage(1);
				} else if (act.equals("camPage2")) {
					requestCameraPage(2);
				} else if (act.equals("camPage3")) {
					requestCameraPage(3);
				} else if (act.equals("camPage4")) {
					requestCameraPage(4);
				} else if (act.equals("logPages")) {
					requestLog(act, (Map)arg);
				} else if (act.equals("systemLog")) {
					requestLog(act, (Map)arg);
				} else if (act.equals("accessLog")) {
					requestLog(act, (Map)arg);
				} else if (act.equals("zoneLog")) {
					requestLog(act, (Map)arg);
				} else if (act.equals("doorLog")) {
					requestLog(act, (Map)arg);
				} else if (act.equals("registerPanel")) {
					requestRegisterPanel((Map)arg);
				} else if (act.equals("editPanel")) {
					requestEditPanel((Map)arg);
				} else if (act.equals("deletePanel")) {
					requestDeletePanel((Map)arg);
				} else if (act.equals("submit")) {
					requestSubmitOption((Map)arg);
				} else if (act.equals("unsetAll")) {
					requestToAllAreasWithMode(0);
				} else if (act.equals("fullsetAll")) {
					requestToAllAreasWithMode(3);
				} else if (act.equals("partsetAAll")) {
					requestToAllAreasWithMode(1);
				} else if (act.equals("partsetBAll")) {
					requestToAllAreasWithMode(2);
				} else if (act.equals("inhibitAll")) {
					requestInhibitAll((Map)arg);
				} else if (act.equals("areaChangeModeStatus")) {
					requestAreaChangeModeStatus((String)arg);
				} else if (act.equals("verificationZones")) {
					requestDataForVerificationZones();
				} else if (act.equals("verificationData")) {
					requestDataForVerificationZone((Map)arg);
				} else if (act.equals("cams")) {
					requestStatusForCams();
				} else if (act.equals("verificationLiveImage")) {
					// A live image is requested only when VIDEO parses above zero; otherwise the
					// action ends.
					Map zoneAudio = (Map)arg;

					if ((zoneAudio != null) && (zoneAudio.get("VIDEO") != null) && (Integer.valueOf((String)zoneAudio.get("VIDEO")) > 0)) {
						requestLiveImageForVerificationZone(zoneAudio);
					} else {
						refreshKey = null;
					}
				} else if (act.equals("notificationSettingsForDevice")) {
					requestNotificationSettingsForDevice();
				} else if (act.equals("notificationSettingsForDeviceAndPanel")) {
					requestNotificationSettingsForDevice();
				} else if (act.equals("notificationSettingsForPanel")) {
					requestNotificationSettingsForPanel();
				} else if (act.startsWith("editNotificationSettingsForDevice")) {
					requestEditNotificationSettingsForDevice();
				} else if (act.equals("editNotificationSettingsForPanel")) {
					requestEditNotificationSettingsForPanel();
				} else if (act.equals("messages")) {
					requestMessages();
				} else if (act.equals("messageDetail")) {
					requestMessageDetail((Map)refreshArgument);
				} else if (act.equals("enableDisableUserNotifications")) {
					requestEnableDisableUserNotifications((Boolean)refreshArgument);
				} else {
					refreshKey = null;
				}
			}

		} else {
			refreshKey = null;
		}

		// When the dispatched request already cleared refreshKey, or none was sent, the run
		// finishes right away.
		if (refreshKey == null) {
			parsingFinished();
		}
	}

	/**
	 * Removes every item whose DATA_TYPE string equals type; items without DATA_TYPE are kept.
	 */
	public void removeDataType(String type, List vzoneDataItems) {
		for (Iterator i = vzoneDataItems.iterator(); i.hasNext();) {
			Map item = (Map)i.next();
			Object itemType = item.get("DATA_TYPE");

			if (type.equals(itemType)) {
				i.remove();
			}
		}
	}

	/**
	 * command is sent as given, without wrapServerCommand, so the caller must pass a full
	 * envelope.
	 */
	public void requestAreaChangeModeStatus(String command) {
		class AreaChangeStatusCallback implements ResponseCallback {
			@Override
			public void onResponse(boolean success, FleXMLMessage reply) {
				if (success) {
					refreshKey = null;

					Map attributes = parseMessageAttributes(reply);
					StringBuilder reasons = new StringBuilder();
					String separator = "";

					// Reads at most five reasons, REASON_0 to REASON_4, joined by newlines, each
					// marked with a bullet.
					for (int i = 0; (attributes != null) && (i < 5); i++) {
						String key = String.format("REASON_%d", Integer.valueOf(i));

						if (attributes.containsKey(key)) {
							reasons.append(separator);

							int reason = Integer.valueOf((String)attributes.get(key));
							int argument = -1;

							// reason codes in these ranges carry a numeric argument
							if ((reason >= 100) && (reason < 1000)) {
								// With these ranges, 250 becomes resource REASON_100 formatted
								// with 150, 1005 becomes REASON_1000 with 5, 2300 becomes
								// REASON_2000 with 300, and 42 is used as REASON_42 without an
								// argument.
								argument = reason - 100;
								reason = 100;
							}

							if ((reason >= 1000) && (reason < 2000)) {
								argument = reason - 1000;
								reason = 1000;
							}

							if ((reason >= 2000) && (reason < 10000)) {
								argument = reason - 2000;
								reason = 2000;
							}

							String resourceName = String.format("STR_AREA_CHANGE_MODE_STATUS_REASON_%d", Integer.valueOf(reason));
							reasons.append("\u2022 ");

							if (argument >= 0) {
								reasons.append(String.format(StringUtils.getStringResourceByName(resourceName,
										context), Integer.valueOf(argument)));
							} else {
								reasons.append(StringUtils.getStringResourceByName(resourceName, context));
							}

							separator = "\n";
						}
					}

					// Shown on every successful reply, even when none of the reason keys are
					// present.
					ContextUtils.showInfo(context.getString(R.string.str_reasons_preventing_setting),
							reasons.toString(), context);
				}
			}
		}

		sendRequest(command, "STR_GET_AREA_CHANGE_MODE_STATUS_FAILED",
				new AreaChangeStatusCallback());
	}

	/**
	 * The zone's index is parsed as the integer VZONE_ID. All the image range and audio attributes
	 * are sent empty.
	 */
	public void requestDataForVerificationZone(final Map zone) {
		if (zone != null) {
			final String strCommand = wrapServerCommand(
					String.format("<CMD_SERVER_GET_ALL_VZONE_DATA VZONE_ID=\"%d\" " +
							"PRE_IMAGE_START_ID=\"\" " +
							"PRE_IMAGE_END_ID=\"\" " +
							"POST_IMAGE_START_ID=\"\" " +
							"POST_IMAGE_END_ID=\"\" " +
							"PRE_AUDIO=\"\" " +
							"POST_AUDIO=\"\" AUDIO_FORMAT=\"aac\" />", Integer.valueOf((String)zone.get("index"))));

			if (strCommand != null) {
				sendRequest(strCommand, context.getString(R.string.str_get_verification_data_failed),
						new ResponseCallback() {
							@Override
							public void onResponse(boolean success, FleXMLMessage reply) {
								if (success) {
									// Items of these four types are removed before the reply is
									// analysed, so old items of those types do not linger beside
									// the new ones.
									removeDataType("1", PortalModel.this.vzoneDataItems);
									removeDataType("2", PortalModel.this.vzoneDataItems);
									removeDataType("21", PortalModel.this.vzoneDataItems);
									removeDataType("22", PortalModel.this.vzoneDataItems);

									analyzeGetVerificationDataResponse(reply);

									// The action ends only on success.
									refreshKey = null;
								}
							}
						});
			}
		}
	}

	public void requestDataForVerificationZones() {
		final String request = wrapServerCommand("<CMD_SERVER_GET_VZONE_STATUS VZONE_ID=\"0\" />");

		if (request != null) {
			sendRequest(request, null, new ResponseCallback() {
				@Override
				public void onResponse(boolean success, FleXMLMessage reply) {
					if (success) {
						parseStatusMessage(reply);
					}

					// request the cam status next
					refreshKey = "cams";
					refreshRequested = true;
				}
			});
		}
	}

	public void requestEditNotificationSettingsForDevice() {
		String serial = AppModel.getInstance().getSerial();
		String tk = PushNotifications.sharedInstance().deviceToken;

		// A missing push token is sent as an empty attribute. Push enablement is sent as 1 or 0.
		if (tk == null) {
			tk = "";
		}

		final String command = wrapServerCommand(
				String.format("<CMD_EDIT_PUSH_NOTIFICATION_SETTINGS_FOR_DEVICE " +
						"DEVICE_ID=\"%s\" " +
						"DEVICE_NOTIFICATION_ID=\"%s\" " +
						"DEVICE_PUSH_ENABLE=\"%d\" />",
						serial, tk,
						Integer.valueOf(PushNotifications.sharedInstance().isPushEnabled() ? 1 : 0)));

		if (command != null) {
			sendRequest(command,
					context.getString(R.string.str_get_notification_settings_failed), new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							if (success) {
								//It is necessary to set current flow
								//to request and setup panels settings.
								refreshKey = "editNotificationSettingsForPanel";
							}
						}
					});
		}
	}

	public void requestEditNotificationSettingsForPanel() {
		if (notificationSettingsPanel != null) {
			StringBuilder paramsBuilder = new StringBuilder();

			for (String key : notificationSettingsPanel.keySet()) {
				// Only Boolean values are written, as 1 or 0: {PANEL_PUSH_ENABLE=true} becomes
				// PANEL_PUSH_ENABLE="1". Attribute order follows the map's iteration order.
				if (notificationSettingsPanel.get(key) instanceof Boolean) {
					boolean value = notificationSettingsPanel.get(key);
					paramsBuilder.append(String.format("%s=\"%s\" ", key, value ? "1" : "0"));
				}
			}

			final String command = wrapServerCommand(
					String.format("<CMD_EDIT_PUSH_NOTIFICATION_SETTINGS_FOR_PANEL " +
									"DEVICE_ID=\"%s\" %s/>",
							AppModel.getInstance().getSerial(),
							paramsBuilder));

			if (command != null) {
				sendRequest(command,
						context.getString(R.string.str_get_notification_settings_failed),
						new ResponseCallback() {
							@Override
							public void onResponse(boolean success, FleXMLMessage reply) {
								if (success) {
									refreshKey = null;
								}
							}
						});
			}
		} else {
			// With no panel settings loaded there is nothing to send, so the action ends here.
			refreshKey = null;
		}
	}

	public void requestInhibitAll(Map area) {
		StringBuilder commandBuilder = new StringBuilder();

		// Each zone that allows inhibit adds one control element. All of them travel in a single
		// envelope.
		for (Map zone : zonesWithWarningsInAreaWithName((String)area.get("text"))) {
			if (MapUtils.getInt(zone, "INHIBIT_ALLOWED") > 0) {
				commandBuilder.append(buildChangeModeCommand("STR_INHIBIT", zone));
			}
		}

		if(commandBuilder.length() > 0) {
			parsingStarted();
			sendRequest(wrapServerCommand(commandBuilder.toString()),
					context.getString(R.string.str_submit_failed), new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							refreshKey = "sitePages";
						}
					});
		} else {
			// Nothing to send, so no reply will clear the key.
			refreshKey = null;
		}
	}

	public void requestLiveAudioForVerificationZone(final Map zoneAudio, final CompletionListener handler) {
		// The zone's index is the VZONE_ID. The optional attributes are copied only when the map
		// has those keys.
		int vzoneId = Integer.valueOf((String) zoneAudio.get("index"));
		String strNoAudioData = "";
		String strLiveAudioControl = "";

		if (zoneAudio.containsKey("NO_AUDIO_DATA")) {
			strNoAudioData = String.format("NO_AUDIO_DATA=\"%s\"", zoneAudio.get("NO_AUDIO_DATA"));
		}

		if (zoneAudio.containsKey("LIVE_AUDIO_CONTROL")) {
			strLiveAudioControl = String.format("LIVE_AUDIO_CONTROL=\"%s\"", zoneAudio.get("LIVE_AUDIO_CONTROL"));
		}

		final String strCommand = wrapServerCommand(
				String.format("<CMD_SERVER_GET_LIVE_VZONE_AUDIO VZONE_ID=\"%d\" %s %s AUDIO_FORMAT=\"opus\" />", vzoneId, strNoAudioData, strLiveAudioControl));

		if (strCommand != null) {
			sendRequest(strCommand, null,
					new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							if (success) {
								lastRequestTime = System.currentTimeMillis();
								// Earlier items of type 0 are removed before the reply's items are
								// added.
								removeDataType("0", vzoneDataItems);
								analyzeGetVerificationDataResponse(reply);
								// Taken out of parsedData, so postProcessing does not add them again.
								List items = (List) parsedData.remove("vzoneDataItems");
								if (items != null) {
									vzoneDataItems.addAll(items);
								}
								zoneAudio.remove("audioNoPermission");
							} else if ((reply != null) && (sessionId != null)) {
								boolean permissionError = false;
								int resultCode = parseResultCode(reply);

								// Result code 77 or 1020 sets audioNoPermission to true; any other
								// failure code sets it to false.
								if (resultCode == 77 || resultCode == 1020) {
									permissionError = true;
								}

								zoneAudio.put("audioNoPermission", permissionError);
							}

							if (handler != null) {
								handler.onCompletion(success, null);
							}

							// Set in every outcome, so the caller can send the next request.
							PortalModel.this.audioReady = true;
						}
					}
			);
		}
	}

	/**
	 * VerificationDataCallback handles the reply, with this model and the zone passed to it.
	 */
	public void requestLiveImageForVerificationZone(Map zone) {
		int vzoneId = Integer.valueOf((String)zone.get("index"));
		final String strCommand = wrapServerCommand(
				String.format("<CMD_SERVER_GET_LIVE_VZONE_IMAGE VZONE_ID=\"%d\" />", vzoneId));

		if (strCommand != null) {
			sendRequest(strCommand, null,
					new VerificationDataCallback(this, zone));
		}
	}

	public void requestNotificationSettingsForDevice() {
		String serial = AppModel.getInstance().getSerial();
		final String command = wrapServerCommand(
				String.format("<CMD_GET_PUSH_NOTIFICATION_SETTINGS_FOR_DEVICE " +
						"DEVICE_ID=\"%s\" />", serial));

		if (command != null) {
			sendRequest(command,
					context.getString(R.string.str_get_notification_settings_failed),
					new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							// When this is the first step of the device-and-panel action,
							// refreshKey moves on to the panel settings; otherwise the action
							// ends. On failure refreshKey is left unchanged.
							if (success) {
								PortalModel.this.notificationSettingsDevice =
										parseNotificationSettings(reply);

								if ((refreshKey != null) &&
										(refreshKey.equals("notificationSettingsForDeviceAndPanel"))) {
									refreshKey = "notificationSettingsForPanel";
								} else {
									refreshKey = null;
								}
							}
						}
					});
		}
	}

	public void requestNotificationSettingsForPanel() {
		final String command = wrapServerCommand(
				String.format("<CMD_GET_PUSH_NOTIFICATION_SETTINGS_FOR_PANEL " +
								"DEVICE_ID=\"%s\" />",
						AppModel.getInstance().getSerial()));

		if (command != null) {
			sendRequest(command,
					context.getString(R.string.str_get_notification_settings_failed),
					new ResponseCallback() {
						@Override
						public void onResponse(boolean success, FleXMLMessage reply) {
							if (success) {
								// Replaces the panel map entirely, unlike
								// updateNotificationSettingsPanel, which merges into it.
								notificationSettingsPanel =
										parseNotificationSettings(reply);
								refreshKey = null;
							}
						}
					});
		}
	}

	public void requestSendLiveAudioForVerificationZone(final Map zone, final CompletionListener handler) {
		final List recordedData = (List)zone.get("recordedData");

		// Sends only the oldest recorded chunk and removes it from the queue. With an empty queue
		// nothing is sent and the handler is not called.
		if (recordedData.size() > 0) {
			byte[] data = (byte[]) recordedData.get(0);
			recordedData.remove(0);

			final String strCommand = wrapServerCommand(
					String.format("<CMD_SERVER_SEND_LIVE_VZONE_AUDIO " +
							"VZONE_ID=\"%d\" VOLUME=\"10\" " +
							"BLOCK_ORDER_NUMBER=\"%d\" " +
							"BIN_OFFSET=\"0\" " +
							"BIN_LEN=\"%d\" " +
							"AUDIO_FORMAT=\"opus\" />",
							Integer.valueOf((String)zone.get("index")),
							Integer.valueOf(liveAudio.blockOrderNumber()),
							Integer.valueOf(data.length)));

			if (strCommand != null) {
				FleXMLMessage request = new FleXMLMessage();
				request.setXmlData(strCommand.getBytes(Charset.forName("UTF-8")));
				request.setBinaryData(data);

				// Uses a 10-second timeout instead of requestTimeout, and attaches the audio bytes
				// as binary data.
				startRequestThread(request, 1000 * 10,
						context.getString(R.string.str_send_verification_live_audio_failed),
						new ResponseCallback() {
							@Override
							public void onResponse(boolean success, FleXMLMessage reply) {
								if (success) {
									lastRequestTime = System.currentTimeMillis();
								}

								if (handler != null) {
									handler.onCompletion(success, null);
								}

								PortalModel.this.audioReady = true;
							}
						});
			}
		}
	}

	public void requestStatusForCams() {
		final String strCommand = wrapServerCommand("<CMD_GET_CAMERA_IMAGE CAMERA_ID=\"0\" STATUS_ONLY=\"1\" />");

		if (strCommand != null) {
			sendRequest(strCommand, null, new ResponseCallback() {
				@Override
				public void onResponse(boolean success, FleXMLMessage reply) {
					if (success) {
						parseStatusMessage(reply);
					}

					refreshKey = null;
				}
			});
		}
	}

	public void requestToAllAreasWithMode(int mode) {
		// mode indexes armModes for the error text, so it must be 0 to 3.
		String strModes = StringUtils.getStringResourceByName(armModes.get(mode), context);
		boolean isPartset = false;

		if ((mode > 0) && SettingsManager.getInstance().isDelayedArming()) {
			isPartset = true;
		}

		// AREA_ID 0 is sent with the mode instead of one command per area. Delayed arming applies
		// as in buildChangeModeCommand.
		final String command = String.format("<CMD_AREA_CHANGE_MODE AREA_ID=\"0\" MODE=\"%d\" %s/>",
				Long.valueOf(mode), isPartset ? "DELAYED=\"1\" " : "");

		parsingStarted();
		String strError = String.format(context.getString(R.string.str_attempt_to_failed), strModes);

		sendRequest(wrapServerCommand(command), strError, new ResponseCallback() {
			@Override
			public void onResponse(boolean success, FleXMLMessage reply) {
				if (success) {
					if (command.contains("DELAYED=\"1\"")) {
						showError(context.getString(R.string.str_msg_delayed_arming), null);
					}

					// The site summary is reloaded only after a successful change.
					refreshKey = "sitePages";
				}
			}
		});
	}

	public final void sendRequest(String request, String err, ResponseCallback cbk) {
		sendXmlRequest(request, requestTimeout, err, cbk);
	}

	public void setCurrentPanel(Map pd) {
		// The panel counts as changed when exactly one side is null, or when both are non-null and
		// unequal by Map equality.
		boolean mustNotify =
			(((currentPanel == null) && (pd != null)) ||
				((currentPanel != null) && (pd == null)) ||
				((currentPanel != null) && (pd != null) && !currentPanel.equals(pd)));

		currentPanel = pd;

		if (mustNotify) {
			// A change cancels the running action and resets the data before listeners are told.
			cancelRefresh();
			resetData();
			context.sendBroadcast(new Intent("PropertyListChangedNotification"));
		}

		// Deselecting sends this broadcast every time, even when no panel was selected before.
		if (pd == null) {
			context.sendBroadcast(new Intent("ModelDidChangeNotification"));
		}
	}

	public void setLiveAudio(FleXMLLiveAudio liveAudio) {
		this.liveAudio = liveAudio;
	}

	public void setLiveImageAutoRefresh(boolean liveImageAutoRefresh) {
		// True only when the flag actually flips.
		boolean mustNotify = (this.liveImageAutoRefresh && !liveImageAutoRefresh) ||
			(!this.liveImageAutoRefresh && liveImageAutoRefresh);

		this.liveImageAutoRefresh = liveImageAutoRefresh;

		// Switching off cancels everything still posted to refreshHandler.
		if (liveImageAutoRefresh == false) {
			Handler handler = refreshHandler;

			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		}

		if (mustNotify) {
			context.sendBroadcast(new Intent("PropertyListChangedNotification"));
		}
	}

	public void setNotificationSettingsDevice(Map<String, Boolean> notificationSettingsDevice) {
		this.notificationSettingsDevice = notificationSettingsDevice;
	}

	public void setNotificationSettingsPanel(Map<String, Boolean> notificationSettingsPanel) {
		this.notificationSettingsPanel = notificationSettingsPanel;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPinHash(byte[] hash) {
		// A null or empty hash deletes the stored one. A non-empty hash goes to the wrapper and
		// removes any preference copy, or is Base64-encoded into preferences when there is no
		// wrapper.
		if ((hash != null) && (hash.length != 0)) {
			if (secretKeyWrapper != null) {
				secretKeyWrapper.putByteArray(KEY_FOR_PIN_HASH, hash, context);

				// it can be safely removed from shared preferences
				PreferenceManager.getDefaultSharedPreferences(context)
						.edit().remove("appPinHash").commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(context)
						.edit().putString("appPinHash", Base64.encodeToString(hash, Base64.NO_WRAP)).commit();
			}
		} else {
			if (secretKeyWrapper != null) {
				secretKeyWrapper.remove(KEY_FOR_PIN_HASH, context);

				// it can be safely removed from shared preferences
				PreferenceManager.getDefaultSharedPreferences(context)
						.edit().remove("appPinHash").commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(context)
						.edit().remove("appPinHash").commit();
			}
		}
	}

	public void setPortalAddress(String portalAddress) {
		this.portalAddress = portalAddress;
	}

	public void setPushRegId(String pushRegId) {
		this.pushRegId = pushRegId;
	}

	public void setPushSystemUserNotificationId(String pushSystemUserNotificationId) {
		this.pushSystemUserNotificationId = pushSystemUserNotificationId;
	}

	public void setPushSystemUserNotificationTitle(String pushSystemUserNotificationTitle) {
		this.pushSystemUserNotificationTitle = pushSystemUserNotificationTitle;
	}

	public void setShouldAskForLogin(boolean shouldAskForLogin) {
		this.shouldAskForLogin = shouldAskForLogin;
	}

	@Override
	public void setSiteSettings(Map settings) {
		if ((currentPanel != null) && (currentPanel.get("regId") != null)) {
			AppModel.getInstance().setPanelSettingsForId((currentPanel.get("regId")), settings);
		}
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public Map siteSettings() {
		Map result;

		if ((currentPanel != null) && (currentPanel.get("regId") != null)) {
			result = AppModel.getInstance().getPanelSettingsForId(currentPanel.get("regId"));
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * With the wrapper, the user name and optionally the password are stored encrypted, and both
	 * plain preference entries are removed. Without it, only the user name goes to preferences and
	 * the password is never written there.
	 */
	public void storeCredentials(boolean storePassword) {
		if(secretKeyWrapper != null) {
			secretKeyWrapper.putEncryptedString(KEY_FOR_USER_NAME, getUserName(), context);

			if (storePassword) {
				secretKeyWrapper.putEncryptedString(KEY_FOR_PASSWORD, getPassword(), context);
			} else {
				secretKeyWrapper.remove(KEY_FOR_PASSWORD, context);
			}

			// must remove plain text storage if it was the one used previously
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("portal.username").commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("portal.password").commit();
		} else {
			// The stored user name ends up in portal.username, which initCredentials reads back
			// when there is no wrapper.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("portal.username", getUserName()).commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("portal.password").commit();
		}
	}

	@Override
	public void submitOption(String value, Map context) {
		super.submitOption(value, context);

		// The Map parameter named context shadows the Context field. optionValue is added to it,
		// and the whole map becomes the submit action's argument.
		context.put("optionValue", value);
		refresh("submit", context);
	}

	@Override
	public void unsetAll() {
		refresh("unsetAll", null);
	}

	public void updateNotificationSettingsPanel(Map<String, Boolean> notificationSettingsPanel) {
		// On the first call the given map itself is adopted. Later calls copy its entries over
		// existing keys and leave the others.
		if (this.notificationSettingsPanel == null) {
			this.notificationSettingsPanel = notificationSettingsPanel;
		} else {
			for (String key : notificationSettingsPanel.keySet()) {
				this.notificationSettingsPanel.put(key, notificationSettingsPanel.get(key));
			}
		}
	}
}
