/*
 * Drives the main screen with Robolectric through its toolbar menu and finds list rows by key or
 * title, reading the PropertyListAdapterItem at each adapter position. Every helper acts on the
 * list of whichever fragment is in the container at that moment, and each action is followed by
 * idle so the next lookup sees the updated screen. The settings test depends on its order: each
 * change is made on the settings screen and then left with back before the list it affects is
 * read. The summary and zones lists are captured once and read again after the demo reset.
 */
package com.siemens.spclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 settings and J20 info, run from the main screen's menu. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsSwitchesResetAndAppLockPin() throws Exception {
        MainActivity main = start();
        menu(main, R.id.menu_settings);
        // Turning showDemoSite off must remove the demo row from the site list. Turning it on
        // again is needed because the next step taps that row.
        toggle(list(main), "showDemoSite");
        back(main);
        assertEquals(-1, position(list(main), "STR_DEMO_SITE_NAME"));
        menu(main, R.id.menu_settings);
        toggle(list(main), "showDemoSite");
        back(main);

        // In the demo: Office set to fullset; then hide non-alarm zones off and reset the demo.
        tap(list(main), "STR_DEMO_SITE_NAME");
        // Gives the demo site's screen time to load before its child fragments are read.
        idle(1500);
        Fragment site = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The summary list comes from the first child fragment and the zones list from the second,
        // so this depends on the order of the child fragments.
        ListView summary = site.getChildFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        ListView zones = site.getChildFragmentManager().getFragments().get(1).getView().findViewById(android.R.id.list);
        // Only three zones are shown while non-alarm zones are hidden. After that setting is
        // switched off and the demo is reset, four are expected.
        assertEquals(3, zones.getAdapter().getCount());
        tap(summary, "Office");
        tap(list(main), "STR_DO_FULLSET");
        idle(1500);
        assertEquals("STR_FULLSET", item(summary, "Office").getStatus());
        menu(main, R.id.menu_settings);
        toggle(list(main), "hideNonAlarmZones");
        tap(list(main), "STR_RESET_DEMO_SITE");
        // Confirms the reset through the positive button of the most recent AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(main);
        idle(1500);
        // The reset returns Office from fullset to unset.
        assertEquals("STR_UNSET", item(summary, "Office").getStatus());
        assertEquals(4, zones.getAdapter().getCount());

        // App lock on, PIN 1234
        menu(main, R.id.menu_settings);
        tap(list(main), "STR_APP_LOCK");
        // Switching the app lock on opens the PIN dialog, found below by its tag.
        toggle(list(main), "appLockEnabled");
        DialogFragment pin = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("showSecurityPassword");
        AlertDialog dialog = (AlertDialog) pin.getDialog();
        ((EditText) dialog.findViewById(R.id.stringTextField)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        PortalModel portal = AppModel.getInstance().getPortalModel();
        // Hashing the same PIN through calculatePinHash keeps this check independent of the hash
        // method.
        assertArrayEquals(portal.calculatePinHash("1234"), portal.getPinHash());
        assertTrue(SettingsManager.getInstance().isAppLockEnabled());
    }

    @Test
    public void infoShowsVersion() throws Exception {
        MainActivity main = start();
        menu(main, R.id.menu_info);
        TextView version = row(list(main), "STR_VERSION").findViewById(R.id.stringLabel);
        // The label's actual text is the failure message.
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("v1.7.2"));
    }

    static void menu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    static void back(MainActivity main) {
        main.onBackPressed();
        idle(0);
    }

    static ListView list(MainActivity main) {
        // Call this again after menu or back, because the list belongs to whatever fragment now
        // fills the container.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return f.getView().findViewById(android.R.id.list);
    }

    /** Position of the row with this key or title, -1 if none. */
    static int position(ListView list, String keyOrTitle) {
        // Scans every adapter position and returns the first item whose key or title matches, so a
        // key and a title that share a value resolve to the earlier row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PropertyListAdapterItem item = (PropertyListAdapterItem) list.getAdapter().getItem(i);
            if (keyOrTitle.equals(item.getKey()) || keyOrTitle.equals(item.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    static PropertyListAdapterItem item(ListView list, String keyOrTitle) {
        // The row must exist, since position returns -1 when nothing matches.
        return (PropertyListAdapterItem) list.getAdapter().getItem(position(list, keyOrTitle));
    }

    /** The row's view on screen, scrolled into view. */
    static View row(ListView list, String keyOrTitle) {
        int p = position(list, keyOrTitle);
        // Scrolling to p makes the row laid out; getChildAt counts from the first visible row. For
        // example, with p = 12 and first visible 9, child 3 is returned.
        list.setSelection(p);
        idle(20);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, String keyOrTitle) {
        int p = position(list, keyOrTitle);
        // Passes p as both position and id, as a user tap on that row would.
        list.performItemClick(row(list, keyOrTitle), p, p);
        idle(0);
    }

    static void toggle(ListView list, String key) {
        ((Switch) row(list, key).findViewById(R.id.switcher)).performClick();
        idle(0);
    }
}
