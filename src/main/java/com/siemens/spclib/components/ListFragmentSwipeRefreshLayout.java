/*
 * Lets a pull-to-refresh start only when the list with id android.R.id.list cannot scroll further
 * up. A hidden list never blocks the refresh gesture.
 */
package com.siemens.spclib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

    public ListFragmentSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ListFragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // The layout must contain a ListView with this id.
        ListView listView = (ListView) findViewById(android.R.id.list);
        if (listView.getVisibility() == View.VISIBLE)
            return ViewCompat.canScrollVertically(listView, -1);
        else
            return false;
    }
}
