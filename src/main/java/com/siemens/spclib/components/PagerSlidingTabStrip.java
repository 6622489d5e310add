package com.siemens.spclib.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Tabs for a ViewPager: one tab per page, showing the page's icon (IconTabProvider), its own view
 * (ViewTabProvider) or its title. The selected tab follows the pager and tapping a tab shows its
 * page.
 */
public class PagerSlidingTabStrip extends TabLayout {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    public interface ViewTabProvider {
        View getPageTabView(int position, ViewGroup parent);
    }

    public ViewPager pager;
    public ViewPager.OnPageChangeListener delegatePageListener;
    public Typeface tabTypeface;
    public int tabTypefaceStyle = Typeface.BOLD;
    public boolean typefaceSet;

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Kept until setViewPager, which hands it on to the pager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Moves the selection with the pager and the pager with a selected tab.
        setupWithViewPager(pager, false);
        if (delegatePageListener != null) {
            pager.addOnPageChangeListener(delegatePageListener);
        }
        // A tab view reapplies its text appearance when its selection changes.
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                applyTypeface();
            }

            @Override
            public void onTabUnselected(Tab tab) {}

            @Override
            public void onTabReselected(Tab tab) {}
        });
        notifyDataSetChanged();
    }

    /**
     * Builds the tabs again from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        removeAllTabs();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = newTab();
            if (adapter instanceof IconTabProvider) {
                tab.setIcon(((IconTabProvider) adapter).getPageIconResId(i));
                tab.setContentDescription(adapter.getPageTitle(i));
            } else if (adapter instanceof ViewTabProvider) {
                tab.setCustomView(((ViewTabProvider) adapter).getPageTabView(i, tab.view));
            } else {
                tab.setText(adapter.getPageTitle(i));
            }
            // Adding unselected keeps the pager on its page; the current page is selected below.
            addTab(tab, false);
        }
        if (getTabCount() > 0) {
            selectTab(getTabAt(Math.min(pager.getCurrentItem(), getTabCount() - 1)));
        }
        applyTypeface();
    }

    public void setTypeface(Typeface typeface, int style) {
        tabTypeface = typeface;
        tabTypefaceStyle = style;
        typefaceSet = true;
        applyTypeface();
    }

    public void setTextColor(int textColor) {
        setTabTextColors(textColor, textColor);
    }

    public void applyTypeface() {
        if (!typefaceSet) {
            return;
        }
        // Tabs with their own view style it themselves.
        for (int i = 0; i < getTabCount(); i++) {
            if (getTabAt(i).getCustomView() == null) {
                applyTypeface(getTabAt(i).view);
            }
        }
    }

    public void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(tabTypeface, tabTypefaceStyle);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }
}
