package com.siemens.spclib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.components.PagerSlidingTabStrip;
import com.siemens.spclib.utils.StringUtils;

/**
 * The fragment hosting a view pager to which the individual fragments for the tabs are assigned to.
 */
public abstract class TabViewPagerFragment extends Fragment {

    /**
     * The tab strip, pager and adapter are all created in onCreateView and stay null before it
     * runs.
     */
    public PagerSlidingTabStrip tabStrip;
    public ViewPager viewPager;
    public FragmentStatePagerAdapter pagerAdapter;
    public String identifier = null;
    public String title = null;

    /**
     * Clear action bar from custom views if the fragment is paused or removed.
     */
    public void cleanupActionBar() {}

    /**
     * Specifies the adapter class whose fragments should be handled by the fragment.
     *
     * @return The adapter class to be used in the view pager.
     */
    public abstract FragmentStatePagerAdapter getAdapter();

    /**
     * Refreshes the adapter and tab titles on every ModelFinishedParsing broadcast. It is
     * registered only between onResume and onPause.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    /**
     * Get the menu items from the tab
     *
     * @param menu The options menu in which you place your items.
     * @param inflater A {@code MenuInflater} to inflate resources into this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int positionToUse = viewPager.getCurrentItem();
        // For a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for
        // that position, so the menu is built by the currently visible tab.
        Fragment fragmentToUse = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, positionToUse);
        fragmentToUse.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handle the selection of a ActionBar menu item in that fragment.
     *
     * @param item The item being handled.
     * @return {@code true} if the menu item was handled, {@code false} otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int positionToUse = viewPager.getCurrentItem();
        // Menu clicks go to the visible tab's fragment, and its result is returned unchanged.
        Fragment fragmentToUse = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, positionToUse);
        return fragmentToUse.onOptionsItemSelected(item);
    }

    /**
     * Creates a new view pager with its tabs. Sets the associated adapter.
     * Add an on page change listener to refresh the options menu of the shown fragment.
     *
     * @param inflater The inflater of the fragment.
     * @param container The container in which the fragment is embedded.
     * @param savedInstanceState Stored fragment state.
     * @return A new view with pager and tabs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabviewpager, container, false);

        // Get the component view from the layout.
        tabStrip = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {

                // Invalidate the action bar so it will refresh the items (or hide them from the elder tab).
                if (state == ViewPager.SCROLL_STATE_IDLE && getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });

        // The adapter built here is the one bound to the pager. update() calls getAdapter() again
        // for each notification.
        pagerAdapter = getAdapter();

        // Set an adapter onto the view pager.
        viewPager = (ViewPager)view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Needed so that the menu callbacks above run and can forward to the tabs.
        this.setHasOptionsMenu(true);

        // Assign the view pager to the tabs.
        tabStrip.setViewPager(viewPager);
        // Applied after the pager is bound so that the styling covers the tabs created from the
        // adapter.
        tabStrip.setTypeface(CommonApplication.getBoldTypeface(), Typeface.BOLD);
        tabStrip.setTextColor(ContextCompat.getColor(getContext(), R.color.bar_font_color));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set. A missing "title" key leaves the action bar title unchanged in
        // setupActionBar.
        identifier = getArguments().getString("identifier");
        title = getArguments().getString("title");
    }

    @Override
    public void onPause() {
        super.onPause();
        // A no-op in this class. Subclasses override it to remove custom action bar views before
        // another fragment takes over.
        cleanupActionBar();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title is restored when the user returns from another
        // fragment.
        setupActionBar();

        // Register to receive update events of the model.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("ModelFinishedParsing"));

        // Called directly because broadcasts sent while paused were not received.
        update();
    }

    /**
     * Setup action bar properties if the fragment is shown or resumed.
     */
    public void setupActionBar() {
        // Set the correct title in the middle of ActionBar.
        if (title != null) {
            // The title is a string resource name, not display text, and is resolved by name.
            getActivity().setTitle(StringUtils.getStringResourceByName(title, getActivity()));
        }
    }

    /**
     * Method to update the view after the data change.
     */
    public void update() {
        getAdapter().notifyDataSetChanged();
        tabStrip.notifyDataSetChanged();
    }
}
