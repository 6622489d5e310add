/*
 * Robolectric tests of the camera and log tabs of the demo site, reached from the sites list on
 * the main screen. tapRow clicks a list row by its title key. openDemoTab uses it to open the demo
 * site, switches the site's pager to the named tab and returns that page's fragment. The camera
 * test checks the image tiles, the 5-second auto-refresh timing and the single-camera pager opened
 * by a tile. The log test checks that each log page wraps its entries in the asset header and
 * footer.
 */
package com.siemens.spclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.fragments.CamsFragment;
import com.siemens.spclib.fragments.LogsFragment;
import com.siemens.spclib.fragments.SingleCamFragment;
import com.siemens.spclib.fragments.SingleLogFragment;
import com.siemens.spclib.fragments.SiteTabPagerFragment;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.utils.FileUtils;

import org.junit.Test;

/** J10 cameras and J11 logs, from the sites list's demo row. */
public class CamsLogsTest extends AppTestCase {

    /** Taps the row of the list whose title is the given string key. */
    static void tapRow(Fragment fragment, String title) {
        // The rows are found by comparing the titles of the adapter items, so the row views never
        // need to be drawn.
        ListView list = ((ListFragment) fragment).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((PropertyListAdapterItem) list.getAdapter().getItem(i)).getTitle())) {
                // performItemClick needs a row view, so one is built with getView for that
                // position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle(0);
                return;
            }
        }
        // fail is only reached when no row has the given title.
        fail("no row " + title);
    }

    /** Opens the demo site from the sites list, then its tab of the given identifier. */
    static Fragment openDemoTab(MainActivity main, String identifier) {
        tapRow(screen(main), "STR_DEMO_SITE_NAME");
        // 1100 ms lets the site screen replace the sites list in the container before it is cast.
        idle(1100);
        SiteTabPagerFragment site = (SiteTabPagerFragment) screen(main);
        int position = site.pagerAdapter.identifiers.indexOf(identifier);
        // Setting the page without smooth scrolling means there is no animation to wait for.
        site.viewPager.setCurrentItem(position, false);
        idle(0);
        // The page's fragment is fetched through the adapter's instantiateItem for the same
        // position.
        return (Fragment) site.pagerAdapter.instantiateItem(site.viewPager, position);
    }

    @Test
    public void camsGridSingleCamAndAutoRefresh() throws Exception {
        MainActivity main = start();
        SingleCamFragment grid = (SingleCamFragment) openDemoTab(main, "showSingleCam");
        // The extra 1100 ms lets the camera images load, so both tiles have a drawable.
        idle(1100);
        ImageView tile = grid.getView().findViewById(R.id.cam_image_1);
        assertNotNull(tile.getDrawable());
        assertNotNull(((ImageView) grid.getView().findViewById(R.id.cam_image_2)).getDrawable());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Choosing the 5 s menu item checks it and saves 5 under autorefresh.duration.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_item_5s, 0));
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_5s).isChecked());
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(main).getInt("autorefresh.duration", 0));
        // The forced reload finishes after 1 s and arms the timer; 5 s later the next one starts.
        idle(1000);
        assertFalse(AppModel.getInstance().getCurrentModel().isParsing());
        idle(4000);
        assertFalse(AppModel.getInstance().getCurrentModel().isParsing());
        // Timeline: the reload ends at 1 s, which arms the 5 s timer; at 5 s, only 4 s after
        // arming, nothing is parsing, and at 6 s the next reload has started.
        idle(1000);
        assertTrue(AppModel.getInstance().getCurrentModel().isParsing());

        tile.performClick();
        idle(1100);
        CamsFragment cams = (CamsFragment) main.getSupportFragmentManager().findFragmentByTag("showCam1");
        // The tile for camera 1 opens page 0 of a two-page pager, because the pages count from 0
        // while camIndex counts from 1.
        assertEquals(0, cams.viewPager.getCurrentItem());
        assertEquals(2, cams.viewPager.getAdapter().getCount());
        SingleCamFragment single = (SingleCamFragment) cams.pagerAdapter.instantiateItem(cams.viewPager, 0);
        assertEquals(1, single.camIndex);
        assertNotNull(single.camImage.getDrawable());
    }

    @Test
    public void logsShowSystemAndAccessLog() throws Exception {
        MainActivity main = start();
        LogsFragment logs = (LogsFragment) openDemoTab(main, "showLogs");
        idle(1100);
        // Each log page is expected to start with the header asset and end with the footer asset.
        String header = FileUtils.readAssetsFile(main, "html/LogHeader.html");
        String footer = FileUtils.readAssetsFile(main, "html/LogFooter.html");
        for (int i = 0; i < 2; i++) {
            // Page 0 is the system log and page 1 the access log, each recognized by one entry of
            // its own.
            logs.viewPager.setCurrentItem(i);
            idle(1100);
            SingleLogFragment page = (SingleLogFragment) logs.pagerAdapter.instantiateItem(logs.viewPager, i);
            // The shadow returns the HTML that was last passed to loadDataWithBaseURL on the
            // page's WebView.
            String html = shadowOf(page.logWebView).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.startsWith(header) && html.endsWith(footer));
            assertTrue(html, html.contains(i == 0 ? "System started" : "Access granted"));
        }
    }
}
