/*
 * Shows one page per camera in a ViewPager, each a SingleCamFragment built from that camera's
 * "index". The adapter holds a copied list of the model's cameras, taken at creation and again on
 * notifyDataSetChanged, so the pager sees one stable list between refreshes. On refresh, existing
 * pages are updated in place and kept at their camera's new position. Tabs show the camera index,
 * and the activity title follows the selected page, starting on the camera named by the "camIndex"
 * argument.
 */
package com.siemens.spclib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.components.PagerSlidingTabStrip;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CamsFragment extends Fragment {
    /**
     * Created only if null in onCreateView, so it is reused when the fragment's view is recreated.
     */
    public CamsPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    public class CamsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.ViewTabProvider {
        public List<Map> cams;

        public CamsPagerAdapter(FragmentManager fm) {
            super(fm);
            // The model list must be an ArrayList for this cast; clone copies the list but shares
            // the camera maps.
            cams = (List<Map>) ((ArrayList<Map>) AppModel.getInstance().getCurrentModel().getCams()).clone();
        }

        @Override
        public int getCount() {
            return cams.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Camera indices are stored as strings and must parse as integers. The page reads its
            // camera through the camIndex argument.
            int camIndex = Integer.parseInt((String) cams.get(position).get("index"));
            Bundle args = new Bundle();
            args.putInt("camIndex", camIndex);
            return Fragment.instantiate(getActivity(), "com.siemens.spclib.fragments.SingleCamFragment", args);
        }

        @Override
        public int getItemPosition(Object object) {
            // Existing camera pages are refreshed in place, and the position of their camera in
            // the new snapshot is returned. A page whose camera is gone, or any other object,
            // returns POSITION_NONE and is recreated.
            if (object instanceof SingleCamFragment) {
                SingleCamFragment scf = (SingleCamFragment) object;
                scf.update();
                int camIndex = scf.getArguments().getInt("camIndex");
                for (int i = 0; i < cams.size(); i++) {
                    if (Integer.parseInt((String) cams.get(i).get("index")) == camIndex) {
                        return i;
                    }
                }
            }
            return POSITION_NONE;
        }

        @Override
        public View getPageTabView(int position, ViewGroup parent) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.tab_cams, parent, false);
            TextView label = v.findViewById(R.id.indexLabel);
            label.setTypeface(CommonApplication.getPlainTypeface());
            // A position past the copied list gets no label.
            label.setText(position < cams.size() ? (String) cams.get(position).get("index") : null);

            return v;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position < cams.size()) {
                // For example, index "3" gives "Cam 3", which onPageSelected then uses as a string
                // resource name.
                return "Cam " + (String) cams.get(position).get("index");
            } else {
                return "";
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            // A non-Fragment object matches any view; a fragment matches only its own root view.
            return !(item instanceof Fragment) || ((Fragment) item).getView() == view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The copy is replaced before super so that getCount and getItemPosition, which the
            // refresh calls, see the new list.
            cams = (List<Map>) ((ArrayList<Map>) AppModel.getInstance().getCurrentModel().getCams()).clone();
            super.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cams, container, false);

        if (pagerAdapter == null) pagerAdapter = new CamsPagerAdapter(getChildFragmentManager());

        viewPager = rootView.findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The title is used as a resource name and StringUtils resolves the displayed text
                // from it.
                String title = viewPager.getAdapter().getPageTitle(position).toString();
                if (title != null) {
                    ((MainActivity) getActivity()).setTitle(StringUtils.getStringResourceByName(title, getActivity()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setAdapter(pagerAdapter);
        setHasOptionsMenu(true);

        // Arguments must be set; without "camIndex" this reads 0.
        int camIndex = getArguments().getInt("camIndex");

        // The search walks the model's live list and counts positions in i: indices "2","5","7"
        // with camIndex 5 select page 1. With no match the pager stays on the first page and the
        // title is left unchanged.
        int i = 0;
        for (Map cam : AppModel.getInstance().getCurrentModel().getCams()) {
            if (Integer.parseInt((String) cam.get("index")) == camIndex) {
                viewPager.setCurrentItem(i);
                String title = viewPager.getAdapter().getPageTitle(i).toString();
                if (title != null) {
                    ((MainActivity) getActivity()).setTitle(StringUtils.getStringResourceByName(title, getActivity()));
                }
                break;
            }

            i++;
        }

        return rootView;
    }
}
