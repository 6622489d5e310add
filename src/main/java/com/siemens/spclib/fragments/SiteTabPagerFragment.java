/*
 * Runs the site screen as a tabbed pager. The summary tab always comes first, followed by zones,
 * doors, outputs, map, cameras and logs in a fixed order, each present only when the current site
 * model's flag is set. The adapter rebuilds its three parallel lists on every notifyDataSetChanged
 * and creates each page by identifier through FragmentUtils. The adapter is made once, on first
 * request, and uses the child fragment manager so that its pages are nested in this fragment.
 */
package com.siemens.spclib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.siemens.spclib.R;
import com.siemens.spclib.components.PagerSlidingTabStrip;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class SiteTabPagerFragment extends TabViewPagerFragment {

    public SitePagerAdapter pagerAdapter;

    @Override
    public FragmentStatePagerAdapter getAdapter() {
        // The adapter is created once and reused on later calls, so tab lists and pages are not
        // made again with each view.
        if (pagerAdapter == null) {
            pagerAdapter = new SitePagerAdapter(getChildFragmentManager());
        }
        return pagerAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public class SitePagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * The three lists run in parallel: index i in each one describes tab i.
         */
        public List<String> identifiers;
        public List<String> titles;
        public List<Integer> iconResIds;

        public SitePagerAdapter(FragmentManager fm) {
            super(fm);
            identifiers = new ArrayList<String>();
            titles = new ArrayList<String>();
            iconResIds = new ArrayList<Integer>();
            // The lists are filled from the current model here, before the pager first asks for
            // the count.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return identifiers.size();
        }

        @Override
        public Fragment getItem(int position) {
            String identifier = identifiers.get(position);
            // The identifier selects the page; its position is kept for getItemPosition.
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            // Each call builds a new page with a fresh arguments bundle, so the stored position is
            // always the one the page was made for.
            Fragment fragment = FragmentUtils.fragmentForIdentifier(identifier, arguments, getActivity());
            return fragment;
        }

        /**
         * A portal site's tabs are added as its data arrives, so a tab can move. A page stays only
         * while its tab is still at its position; otherwise the pager makes the page again.
         */
        @Override
        public int getItemPosition(Object object) {
            Bundle arguments = ((Fragment) object).getArguments();
            int position = arguments.getInt("position");
            // Example: on a site with doors, "showDoors" is at position 1. When zones arrive,
            // "showZones" takes position 1, so the doors page no longer matches and gets
            // POSITION_NONE.
            return position < identifiers.size() && identifiers.get(position).equals(arguments.getString("identifier"))
                    ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public int getPageIconResId(int position) {
            // The icon, title and identifier lists share positions, so a position valid for
            // getCount is valid here too.
            return iconResIds.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public void notifyDataSetChanged() {
            SiteModel siteModel = AppModel.getInstance().getCurrentModel();

            // The lists are cleared and rebuilt from the model's flags on each call. Example: with
            // only hasZones and hasCams set, the result is showSiteSummary, showZones,
            // showSingleCam.
            identifiers.clear();
            titles.clear();
            iconResIds.clear();

            identifiers.add("showSiteSummary");
            titles.add(getString(R.string.str_summary));
            iconResIds.add(R.drawable.site_black);

            if (siteModel.hasZones) {
                identifiers.add("showZones");
                titles.add(getString(R.string.str_zones));
                iconResIds.add(R.drawable.zone_black);
            }

            if (siteModel.hasDoors) {
                identifiers.add("showDoors");
                titles.add(getString(R.string.str_doors));
                iconResIds.add(R.drawable.door_black);
            }

            if (siteModel.hasOutputs) {
                identifiers.add("showOutputs");
                titles.add(getString(R.string.str_outputs));
                iconResIds.add(R.drawable.output_black);
            }

            if (siteModel.hasMap) {
                identifiers.add("showMaps");
                titles.add(getString(R.string.str_map));
                iconResIds.add(R.drawable.floorplan_black);
            }

            if (siteModel.hasCams) {
                identifiers.add("showSingleCam");
                titles.add(getString(R.string.str_cams));
                iconResIds.add(R.drawable.cam_black);
            }

            if (siteModel.hasLogs) {
                identifiers.add("showLogs");
                titles.add(getString(R.string.str_logs));
                iconResIds.add(R.drawable.log_black);
            }

            // The pager is told of the change only after all three lists are rebuilt, so it never
            // reads them half filled.
            super.notifyDataSetChanged();
        }
    }
}
