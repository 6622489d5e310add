package com.siemens.spclib.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose owner tells it whether the content can scroll up, for content (the
 * panned map) that does not report this itself.
 */
public class NonScrollableSwipeRefreshLayout extends SwipeRefreshLayout {

    public boolean canChildScrollUp;

    public NonScrollableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public NonScrollableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUp(boolean canChildScrollUp) {
        this.canChildScrollUp = canChildScrollUp;
    }

    @Override
    public boolean canChildScrollUp() {
        return canChildScrollUp;
    }
}
