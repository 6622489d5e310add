/*
 * Drives the app's screens under Robolectric against the in-process portal stub, checking both
 * what the lists show and what the stub has recorded. portalSite opens a panel's site pager and
 * goes through its tabs, sending commands and reading the row statuses back after each reply.
 * managePanels registers a panel from the settings, edits its name and push flags, gives it a
 * picked image and deletes it. The static helpers find rows by item key or shown title, bind fresh
 * row views through the PropertyListAdapter, select pager tabs and choose context-menu entries.
 * Each UI step idles the main looper, and waitForPortal holds the test until the model's request
 * chain has ended.
 */
package com.siemens.spclib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapter;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.fragments.SiteTabPagerFragment;
import com.siemens.spclib.model.SettingsManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/** J16 panels in the settings, J17 a portal panel's site, against the stand-in. */
public class PortalSiteTest extends PortalTestCase {

    @Test
    public void portalSite() throws Exception {
        // Logging in leaves the sites list on screen, so the panel can be tapped by its shown name
        // next.
        MainActivity main = startLoggedIn("anna", "anna1234").get();
        tap(screen(main), "Head office");
        waitForPortal();
        // The open site is a pager with seven tabs, each looked up by its identifier through
        // tab().
        assertEquals(7, ((SiteTabPagerFragment) screen(main)).pagerAdapter.getCount());
        Fragment summary = tab(main, "showSiteSummary");
        // The row titles go into the failure message, so a missing row shows what the summary held
        // instead.
        assertTrue(rows(summary).toString(), rows(summary).containsAll(Arrays.asList("Alarm: Lab motion", "Offices", "Lab")));

        tap(summary, "Offices");
        tap(screen(main), main.getString(R.string.str_do_fullset));
        waitForPortal();
        // The tab is looked up again after the wait, and the area's item is read there once the
        // reply has been handled.
        assertEquals("STR_FULLSET", item(tab(main, "showSiteSummary"), "Offices").getStatus());

        tap(tab(main, "showSiteSummary"), "Lab");
        tap(screen(main), main.getString(R.string.str_do_fullset));
        waitForPortal();
        // The portal refuses this area with RESULT 77, so the model's error dialog is showing; its
        // positive button asks for the reasons.
        assertTrue(lastMessage(), lastMessage().contains(main.getString(R.string.str_ret_error_77)));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForPortal();
        // The reasons come back as one bullet line per zone, joined by line breaks.
        assertEquals("\u2022 Zone 3 is open\n\u2022 Zone 4 is in alarm", lastMessage());

        // Turned on before the zone is opened, so the zone's actions are built with isolates shown
        // and the inhibit entry can be tapped.
        SettingsManager.getInstance().setShowIsolates(true);
        tap(tab(main, "showZones"), "Lab window");
        tap(screen(main), main.getString(R.string.str_do_inhibit));
        waitForPortal();
        assertEquals("STR_INHIBIT", item(tab(main, "showZones"), "Lab window").getStatus());

        tap(tab(main, "showDoors"), "Main entrance");
        tap(screen(main), main.getString(R.string.str_do_door_locked));
        waitForPortal();
        assertEquals("STR_DOOR_LOCKED", item(tab(main, "showDoors"), "Main entrance").getStatus());

        Fragment outputs = tab(main, "showOutputs");
        tap(outputs, "Lights");
        // Outputs switch through a popup dialog fragment rather than a new screen; its "on"
        // container holds the button that sends the command.
        DialogFragment popup = (DialogFragment) outputs.getParentFragmentManager().findFragmentByTag("OutputOnOff");
        popup.getDialog().findViewById(R.id.onContainer).findViewById(R.id.framedIconButton).performClick();
        waitForPortal();
        assertEquals("STR_ON", item(tab(main, "showOutputs"), "Lights").getStatus());

        // Only selecting the logs tab is needed here, since showing it starts the log requests.
        tab(main, "showLogs");
        waitForPortal();
        // The system log records the fullset sent earlier in this test, which shows that the
        // command reached the portal.
        assertTrue(((Map) portal().getLogs().get("systemLog")).get("htmlString").toString().contains("Offices fullset by anna"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void managePanels() throws Exception {
        // The controller is kept so the activity can be stopped and restarted around the image
        // picker.
        ActivityController<MainActivity> controller = startLoggedIn("anna", "anna1234");
        MainActivity main = controller.get();
        menu(main, R.id.menu_settings);
        tap(screen(main), main.getString(R.string.str_register_panel));
        waitForPortal();
        Fragment add = screen(main);
        type(add, "siteName", "Garage");
        type(add, "regId", "200001");
        type(add, "panelUserName", "engineer");
        type(add, "panelPassword", "4444");
        // Apply sends the registration; the stub then links the panel to the account and the model
        // makes it the current panel.
        menu(main, R.id.menu_apply);
        waitForPortal();
        assertNotNull(stub.state().accounts.get("anna").link("200001"));
        assertEquals("200001", portal().getCurrentPanel().get("REGISTRATION_ID"));
        // The sites list is kept under its tag while the settings screen is on top, so both lists
        // are checked.
        assertTrue(rows(main.getSupportFragmentManager().findFragmentByTag("showSites")).contains("Garage"));
        assertTrue(rows(screen(main)).contains("Garage"));

        contextMenu(screen(main), "Garage", main.getString(R.string.str_edit_notifications));
        waitForPortal();
        Fragment edit = screen(main);
        // A text row's view, recycled for another row, leaves the first row's value as it was.
        ListView form = edit.getView().findViewById(android.R.id.list);
        PropertyListAdapter fields = (PropertyListAdapter) form.getAdapter();
        // The panelUserName row is bound into the view just bound for siteName, as a recycling
        // list would do.
        fields.getView(fields.listItems.indexOf(fields.listItemForRowWithKey("panelUserName")), row(edit, "siteName"), form);
        assertEquals("Garage", fields.listItemForRowWithKey("siteName").getValue());
        toggle(edit, "EF_ALARM");
        type(edit, "siteName", "Garage east");
        // Both credentials are typed again for each save, so the form is sent with them filled in.
        type(edit, "panelUserName", "engineer");
        type(edit, "panelPassword", "4444");
        menu(main, R.id.menu_apply);
        waitForPortal();
        assertEquals("Garage east", stub.state().accounts.get("anna").link("200001").get("name"));
        // Push flags are stored per device and panel, under the ANDROID_ID set in startPortal, a
        // slash, and the registration id.
        assertEquals("1", stub.state().accounts.get("anna").pushFlags.get("a1b2c3d4e5f60718/200001").get("EF_ALARM"));
        assertTrue(rows(screen(main)).contains("Garage east"));

        contextMenu(screen(main), "Garage east", main.getString(R.string.str_choose_image));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Pausing and stopping mirrors the picker activity covering the app; the result is
        // delivered while stopped and the activity then comes back.
        controller.pause().stop();
        idle(600);
        File picked = new File(main.getCacheDir(), "picked.png");
        // A plain red 300x300 PNG, so any pixel of the scaled image should stay near pure red.
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        controller.restart().resume();
        idle(600);
        ImageView image = row(screen(main), rows(screen(main)).indexOf("Garage east")).findViewById(R.id.siteImageView);
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(50, 50);
        // The colour is checked within bounds instead of for exact equality, leaving room for the
        // image being scaled or compressed.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);

        // On the form saved before, push turns off and stays off; a name with quotes reaches the
        // portal as typed, and the image stays.
        contextMenu(screen(main), "Garage east", main.getString(R.string.str_edit_notifications));
        waitForPortal();
        edit = screen(main);
        toggle(edit, "PANEL_PUSH_ENABLE");
        assertFalse(((Switch) row(edit, "PANEL_PUSH_ENABLE").findViewById(R.id.switcher)).isChecked());
        // With push off, the per-event rows such as the alarm flag are no longer in the form.
        assertFalse(rows(edit).contains(main.getString(R.string.str_ef_alarm)));
        type(edit, "siteName", "Garage \"west\"");
        type(edit, "panelUserName", "engineer");
        type(edit, "panelPassword", "4444");
        menu(main, R.id.menu_apply);
        waitForPortal();
        assertEquals("Garage \"west\"", stub.state().accounts.get("anna").link("200001").get("name"));
        assertEquals("0", stub.state().accounts.get("anna").pushFlags.get("a1b2c3d4e5f60718/200001").get("PANEL_PUSH_ENABLE"));
        image = row(screen(main), rows(screen(main)).indexOf("Garage \"west\"")).findViewById(R.id.siteImageView);
        // The same pixel as before shows the stored image stayed with the panel after the save.
        assertEquals(pixel, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(50, 50));

        contextMenu(screen(main), "Garage \"west\"", main.getString(R.string.str_delete_panel));
        // Deleting asks for confirmation first; only the positive button sends the request.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForPortal();
        assertNull(stub.state().accounts.get("anna").link("200001"));
        assertFalse(rows(screen(main)).contains("Garage \"west\""));
    }

    static void type(Fragment screen, String key, String text) {
        ((EditText) row(screen, key).findViewById(R.id.stringTextField)).setText(text);
    }

    static void toggle(Fragment screen, String key) {
        // The click goes through the switch view, and the idle lets any work it posts run before
        // the next step.
        row(screen, key).findViewById(R.id.switcher).performClick();
        idle(0);
    }

    /** A list screen's row, bound to its item, by the item's key. */
    static View row(Fragment screen, String key) {
        // The position comes from the item list; an unknown key gives -1, and binding that
        // position fails.
        PropertyListAdapter adapter = (PropertyListAdapter) ((ListView) screen.getView().findViewById(android.R.id.list)).getAdapter();
        return row(screen, adapter.listItems.indexOf(adapter.listItemForRowWithKey(key)));
    }

    static View row(Fragment screen, int position) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // A null convertView makes the adapter build a new view each time, so the returned row is
        // not one the list is showing.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row that opens its context menu, and chooses an entry of that menu. */
    static void contextMenu(Fragment screen, String text, String entry) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // The row is first scrolled into view, since getChildAt only reaches children that are
        // laid out, counted from the first visible position.
        int position = rows(screen).indexOf(text);
        list.setSelection(position);
        idle(50);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their text; when none matches, the AssertionError carries the
            // entry that was asked for.
            if (entry.equals(String.valueOf(entries.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError(entry);
    }

    /** A tab of the open site, shown as when the user selects it. */
    static Fragment tab(MainActivity main, String identifier) {
        SiteTabPagerFragment site = (SiteTabPagerFragment) screen(main);
        int position = site.pagerAdapter.identifiers.indexOf(identifier);
        // Selecting the page first lets the pager create and show that tab as a user's swipe
        // would.
        site.viewPager.setCurrentItem(position);
        idle(50);
        // instantiateItem hands back the fragment the pager already holds for that position.
        return (Fragment) site.pagerAdapter.instantiateItem(site.viewPager, position);
    }

    static PropertyListAdapterItem item(Fragment screen, String text) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // The row is found by its shown title, and the adapter's item at that position is
        // returned.
        return (PropertyListAdapterItem) list.getAdapter().getItem(rows(screen).indexOf(text));
    }
}
