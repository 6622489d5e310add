package com.siemens.spclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.fragments.SiteTabPagerFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4 to J8: the demo site opened from the sites list, its summary, zones, doors and outputs. */
public class DemoSiteTest extends AppTestCase {

    MainActivity main;

    @Test
    public void demoRowOpensSiteTabs() throws Exception {
        SiteTabPagerFragment site = openDemoSite();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < site.tabStrip.getTabCount(); i++) {
            tabs.add(site.tabStrip.getTabAt(i).getContentDescription().toString());
        }
        assertEquals(Arrays.asList("Summary", "Zones", "Doors", "Outputs", "Map", "Cameras", "Logs"), tabs);
        ListView summary = list(tab(0));
        // The site cell sums up the areas, one unset and one fullset.
        PropertyListAdapterItem siteCell = (PropertyListAdapterItem) summary.getItemAtPosition(0);
        assertEquals(R.layout.listitem_site, siteCell.getListItemLayout());
        assertEquals("Part armed", ((TextView) row(summary, 0).findViewById(R.id.statusLabel)).getText().toString());
        assertEquals("Unset", status(summary, "Office"));
        assertEquals("Fullset", status(summary, "Warehouse"));
    }

    @Test
    public void siteButtonsAreaDialogAndBurglaryMode() throws Exception {
        openDemoSite();
        ListView summary = list(tab(0));
        // Each button of the site cell sets every area.
        tap(siteButton(summary, R.id.partsetAContainer));
        assertEquals("Partset A", status(summary, "Office"));
        assertEquals("Partset A", status(summary, "Warehouse"));
        assertEquals("Partset A", ((TextView) row(summary, 0).findViewById(R.id.statusLabel)).getText().toString());
        tap(siteButton(summary, R.id.partsetBContainer));
        assertEquals("Partset B", status(summary, "Office"));
        assertEquals("Partset B", status(summary, "Warehouse"));
        assertEquals("Partset B", ((TextView) row(summary, 0).findViewById(R.id.statusLabel)).getText().toString());
        tap(siteButton(summary, R.id.unsetContainer));
        assertEquals("Unset", status(summary, "Office"));
        assertEquals("Unset", status(summary, "Warehouse"));

        // The area's lock icon opens its dialog.
        tap(row(summary, position(summary, "Office")).findViewById(R.id.siteObjectView));
        DialogFragment dialog = (DialogFragment) tab(0).getParentFragmentManager().findFragmentByTag("AreaLock");
        tap(dialog.getDialog().findViewById(R.id.partsetAContainer).findViewById(R.id.framedIconButton));
        assertEquals("Partset A", status(summary, "Office"));

        // Burglary mode opens zones 2 and 3 of the Warehouse: no alarm while it is unset, and
        // no area can be fully set.
        tapRow(summary, "Burglary mode");
        assertEquals(-1, position(summary, "Warehouse Hall Alarm"));
        assertFalse(siteButton(summary, R.id.fullsetContainer).isEnabled());
        tapRow(summary, "Burglary mode");
        tap(siteButton(summary, R.id.fullsetContainer));
        assertEquals("Fullset", status(summary, "Office"));
        assertEquals("Fullset", status(summary, "Warehouse"));
        tapRow(summary, "Burglary mode");
        assertEquals("", status(summary, "Warehouse Hall Alarm"));
    }

    /**
     * The default settings show no isolated or inhibited zones and hide non-alarm zones (the
     * "Exit button"); an inhibited zone leaves the list until "Show isolates" is switched on.
     */
    @Test
    public void zonesInhibitAndInhibitAll() throws Exception {
        openDemoSite();
        ListView zones = list(tab(1));
        assertEquals(Arrays.asList("Front door", "Hall", "Store room"), titles(zones));
        assertEquals("OK", status(zones, "Front door"));
        assertEquals("Closed", ((TextView) row(zones, 0).findViewById(R.id.inputLabel)).getText().toString());

        tapRow(zones, "Front door");
        tapRow(list(screen(main)), "Inhibit");
        zones = list(tab(1));
        assertEquals(Arrays.asList("Hall", "Store room"), titles(zones));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle(0);
        ListView settings = list(screen(main));
        for (int i = 0; i < settings.getCount(); i++) {
            if ("showIsolates".equals(((PropertyListAdapterItem) settings.getItemAtPosition(i)).getKey())) {
                row(settings, i).findViewById(R.id.switcher).performClick();
            }
        }
        main.onBackPressed();
        idle(0);
        assertEquals("Inhibited", status(list(tab(1)), "Front door"));

        // Burglary mode raises alarms in the fullset Warehouse; its options inhibit them all.
        tapRow(list(tab(0)), "Burglary mode");
        tapRow(list(tab(0)), "Warehouse");
        tapRow(list(screen(main)), "Inhibit all");
        main.onBackPressed();
        idle(0);
        zones = list(tab(1));
        assertEquals("Inhibited", status(zones, "Hall"));
        assertEquals("Inhibited", status(zones, "Store room"));
    }

    @Test
    public void doorOptionsLockAndUnlock() throws Exception {
        openDemoSite();
        assertEquals("Normal", status(list(tab(2)), "Main entrance"));
        tapRow(list(tab(2)), "Main entrance");
        tapRow(list(screen(main)), "Lock");
        assertEquals("Locked", status(list(tab(2)), "Main entrance"));
        tapRow(list(tab(2)), "Main entrance");
        tapRow(list(screen(main)), "Unlock");
        assertEquals("Unlocked", status(list(tab(2)), "Main entrance"));
        tapRow(list(tab(2)), "Main entrance");
        tapRow(list(screen(main)), "Normal");

        // Momentary opens the door for 5 s, then it is back to Normal with the same options.
        tapRow(list(tab(2)), "Main entrance");
        assertEquals(Arrays.asList("Open momentarily", "Unlock", "Normal", "Lock"), titles(list(screen(main))));
        tapRow(list(screen(main)), "Open momentarily");
        assertEquals("Unlocked", status(list(tab(2)), "Main entrance"));
        idle(5000);
        assertEquals("Normal", status(list(tab(2)), "Main entrance"));
        tapRow(list(tab(2)), "Main entrance");
        assertEquals(Arrays.asList("Open momentarily", "Unlock", "Normal", "Lock"), titles(list(screen(main))));
    }

    @Test
    public void outputPopupSwitchesOnAndOff() throws Exception {
        openDemoSite();
        ListView outputs = list(tab(3));
        assertEquals("Off", status(outputs, "Outside light"));
        switchOutput(outputs, R.id.onContainer);
        assertEquals("On", status(outputs, "Outside light"));
        switchOutput(outputs, R.id.offContainer);
        assertEquals("Off", status(outputs, "Outside light"));
    }

    void switchOutput(ListView outputs, int container) {
        tapRow(outputs, "Outside light");
        DialogFragment popup = (DialogFragment) tab(3).getParentFragmentManager().findFragmentByTag("OutputOnOff");
        popup.getDialog().findViewById(container).findViewById(R.id.framedIconButton).performClick();
        idle(1100);
    }

    /** Starts the app and taps the demo row of the sites list. */
    SiteTabPagerFragment openDemoSite() throws Exception {
        main = start();
        tapRow(list(screen(main)), "Demo site");
        return (SiteTabPagerFragment) screen(main);
    }

    /** Taps the site's tab and returns its page. */
    Fragment tab(int position) {
        SiteTabPagerFragment site = (SiteTabPagerFragment) screen(main);
        site.tabStrip.getTabAt(position).view.performClick();
        idle(0);
        return (Fragment) site.viewPager.getAdapter().instantiateItem(site.viewPager, position);
    }

    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(android.R.id.list);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a control that is shown and enabled, and waits for the demo model's refresh. */
    static void tap(View control) {
        assertTrue(control.getVisibility() == View.VISIBLE && control.isEnabled());
        control.performClick();
        idle(1100);
    }

    static View siteButton(ListView summary, int container) {
        return row(summary, 0).findViewById(container).findViewById(R.id.framedIconButton);
    }

    /** Position of the row showing that title, -1 if none does. */
    static int position(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            TextView label = row(list, i).findViewById(R.id.titleLabel);
            if (label != null && title.equals(label.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.titleLabel)).getText().toString());
        }
        return titles;
    }

    /** The status label of the row showing that title. */
    static String status(ListView list, String title) {
        int position = position(list, title);
        assertEquals(title, true, position >= 0);
        return ((TextView) row(list, position).findViewById(R.id.statusLabel)).getText().toString();
    }

    /** Taps the row showing that title and waits for the demo model's refresh (1 s). */
    static void tapRow(ListView list, String title) {
        int position = position(list, title);
        assertEquals(title, true, position >= 0);
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle(1100);
    }
}
