/*
 * Checks the messages menu item, list and detail, first with the demo site's messages and then
 * with messages from a PortalStub. The unread count is read from the toolbar icon by comparing its
 * pixels with the icon drawn for a given count. portal() and login() put state into AppModel, the
 * preferences and the secure settings before or after start(), and waitPortal polls the portal
 * model's parsing flag because its requests run on other threads. The list, row, tap, menu, back
 * and toggle helpers come from SettingsTest.
 */
package com.siemens.spclib;

import static com.siemens.spclib.SettingsTest.back;
import static com.siemens.spclib.SettingsTest.list;
import static com.siemens.spclib.SettingsTest.menu;
import static com.siemens.spclib.SettingsTest.row;
import static com.siemens.spclib.SettingsTest.tap;
import static com.siemens.spclib.SettingsTest.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SystemUserNotifications;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import portalstub.PortalStub;

/** J18: the messages list, its detail and the unread count, from the demo and from the portal. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest extends AppTestCase {

    @Test
    public void demoMessagesDetailMarksReadAndLowersCount() throws Exception {
        MainActivity main = start();
        tap(list(main), "STR_DEMO_SITE_NAME");
        idle(1500);
        MenuItem messagesItem = messagesItem(main);
        // Both checks together show the icon matches the count of 3 and not the one for 2.
        assertTrue(shows(messagesItem, 3));
        assertFalse(shows(messagesItem, 2));
        menu(main, R.id.menu_messages);
        idle(1500);
        assertEquals(3, list(main).getAdapter().getCount());
        TextView title = row(list(main), "Battery low").findViewById(R.id.titleLabel);
        assertEquals("Battery low", title.getText().toString());

        tap(list(main), "Battery low");
        idle(1500);
        TextView body = row(list(main), "detail").findViewById(R.id.bodyLabel);
        assertEquals("The panel reported a low standby battery. Please have it checked.", body.getText().toString());
        // Opening the detail marks the message read, which lowers the model's count and the icon
        // from 3 to 2.
        assertEquals(2, AppModel.getInstance().getCurrentModel().unreadMessagesCount());
        assertTrue(shows(messagesItem(main), 2));
    }

    @Test
    public void portalMessagesAndSwitchingThemOff() throws Exception {
        PortalStub stub = portal();
        // The finally block stops the stub even when an assertion fails.
        try {
            MainActivity main = start();
            login("anna", "anna1234");
            menu(main, R.id.menu_messages);
            waitPortal();
            ListView messages = list(main);
            assertEquals("Service offer", ((PropertyListAdapterItem) messages.getAdapter().getItem(1)).getTitle());
            back(main);

            menu(main, R.id.menu_settings);
            // The switch is sent to the portal; the stub's account state shows it off, and the
            // messages item is hidden afterwards.
            toggle(list(main), "enableUserNotifications");
            waitPortal();
            assertFalse(stub.state().accounts.get("anna").notificationsEnabled);
            back(main);
            assertFalse(messagesItem(main).isVisible());
        } finally {
            stub.stop();
        }
    }

    static MenuItem messagesItem(MainActivity main) {
        // Rebuilding the menu redraws the icon for the current count; the 50 ms idle lets that
        // rebuild run.
        main.invalidateOptionsMenu();
        idle(50);
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_messages);
    }

    /** Whether the menu item's icon is the one drawn for this unread count. */
    static boolean shows(MenuItem item, int count) {
        // sameAs compares pixels, so two separately drawn icons match only if drawn for the same
        // count.
        return ((BitmapDrawable) item.getIcon()).getBitmap()
                .sameAs(((BitmapDrawable) SystemUserNotifications.titleBarIconForCount(count)).getBitmap());
    }

    /** Starts the portal stand-in, points the app at it, and skips the licence pages (J13). */
    static PortalStub portal() throws Exception {
        PortalStub stub = PortalStub.start(0);
        // A fixed ANDROID_ID and three accepted licence flags are written before start() runs;
        // commit writes the flags at once.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("EULA2", true).putBoolean("EULA3", true).putBoolean("EULA4", true).commit();
        // All portal requests go to the stub's address from here on.
        AppModel.getInstance().getPortalModel().setPortalAddress(stub.url());
        return stub;
    }

    /** Logs in as the login dialog does on "Login". */
    static void login(String user, String password) throws Exception {
        PortalModel portal = AppModel.getInstance().getPortalModel();
        portal.setUserName(user);
        portal.setPassword(password);
        // The portal model becomes current before the "panels" refresh is asked for.
        AppModel.getInstance().setCurrentModel(portal);
        portal.refresh("panels");
        waitPortal();
    }

    /** Lets the portal requests, which run on their own threads, finish. */
    static void waitPortal() throws Exception {
        PortalModel portal = AppModel.getInstance().getPortalModel();
        idle(10);
        // At most 250 rounds of a 20 ms sleep and a 20 ms idle, about 10 s, ending early once
        // parsing stops; the last 100 ms idle lets results posted to the main thread run.
        for (int i = 0; i < 250 && portal.isParsing(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        idle(100);
    }
}
