package com.siemens.spclib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.spclib.R;

/**
 * Replacement for {@code ListFragment}.<br/>
 * Refers to {@code SwipeRefreshLayout} so the
 * <i>pull-to-refresh</i> feel can be supported.
 */
public class SwipeRefreshListFragment extends ListFragment {

    /**
     * Assigned in onCreateView. Until then it is null, so the delegating methods below may only be
     * called once the view exists.
     */
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Provides the {@code SwipeRefreshLayout} for additional configuration
     * like to set listener for pull-to-refresh.
     *
     * @return The associated layout.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    /**
     * @return {@code true} having visual feedback which indicates that an action is refreshing.
     */
    public boolean isRefreshing() {
        return swipeRefresh.isRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here (false), because the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
        // The fragment_swipe_refresh_list layout must contain a view with id swipe_refresh for any
        // of the methods below to work.
        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh);

        return v;
    }

    /**
     * Set the colors used in the progress animation.
     * The first color will also be the color of the bar that grows in response to a user swipe gesture.
     *
     * @param colorResId1 Integer resource of a color (not an id).
     * @param colorResId2 Integer resource of a color (not an id).
     * @param colorResId3 Integer resource of a color (not an id).
     * @param colorResId4 Integer resource of a color (not an id).
     */
    public void setColorSchemeResources(int colorResId1, int colorResId2, int colorResId3, int colorResId4)  {
        swipeRefresh.setColorSchemeResources(colorResId1, colorResId2, colorResId3, colorResId4);
    }

    /**
     * Set the listener to be notified when a refresh is triggered via the swipe gesture.
     *
     * @param listener The listener which capture the event of refresh request.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener)  {
        swipeRefresh.setOnRefreshListener(listener);
    }

    /**
     * Notify the widget that refresh state has changed.
     * Do not call this when the refresh layer is already fully visible.
     *
     * @param refreshing Whether the refresh indicator should be shown.
     */
    public void setRefreshing(boolean refreshing)  {
        // Forwarded unchanged to the layout. Turning it off also ends a refresh that a user swipe
        // started.
        swipeRefresh.setRefreshing(refreshing);
    }
}
