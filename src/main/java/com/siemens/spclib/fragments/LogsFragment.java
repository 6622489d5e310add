/*
 * Hosts a system log tab and an access log tab as pages of the pager that the parent
 * TabViewPagerFragment gets from getAdapter. The adapter is built once and reused. Each page is a
 * SingleLogFragment whose arguments come from the current model's logs map: its key, plus that
 * log's file name and HTML text, or an empty-state text when the key has no entry. When the pager
 * asks for positions, existing log pages are updated in place rather than rebuilt.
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
import com.siemens.spclib.model.AppModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogsFragment extends TabViewPagerFragment {
	public LogsPagerAdapter pagerAdapter;

	@Override
	public FragmentStatePagerAdapter getAdapter() {
		// Built lazily so repeated getAdapter calls share one adapter and its page state.
		if (pagerAdapter == null) {
			pagerAdapter = new LogsPagerAdapter(this.getChildFragmentManager());
		}
		return pagerAdapter;

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	public class LogsPagerAdapter extends FragmentStatePagerAdapter {

		public List<String> tabKeys;
		public List<String> tabTitles;

		public LogsPagerAdapter(FragmentManager fm) {
			// Only the shown page is resumed, so each log is fetched in onResume when its tab is
			// shown, not skipped while the other page's fetch is still parsing.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			// tabKeys and tabTitles are parallel lists, with index 0 for the system log and 1 for
			// the access log. getCount uses the key list.
			tabKeys = new ArrayList<String>();
			tabKeys.add("systemLog");
			tabKeys.add("accessLog");
			tabTitles = new ArrayList<String>();
			// Titles are read from the activity's resources, so the fragment must be attached when
			// the adapter is built.
			tabTitles.add(getActivity().getString(R.string.str_system_log));
			tabTitles.add(getActivity().getString(R.string.str_access_log));
		}


		@Override
		public int getCount() {
			return tabKeys.size();
		}


		@Override
		public Fragment getItem(int position) {
			String refreshKey = tabKeys.get(position);
			// The logs are read when a page is created, so a new page shows the logs present at
			// that moment.
			Map logs = AppModel.getInstance().getCurrentModel().getLogs();

			// A key with no entry gives null, which leads to the empty-state branch below.
			Map logObj = (Map) logs.get(refreshKey);

			// create id bundle
			Bundle idBundle = new Bundle();
			idBundle.putString("refreshKey", refreshKey);

			// Each field is added only when it is present, so a page may get a file name, HTML
			// text, both or neither.
			if (logObj != null) {
				String filename = (String) logObj.get("filename");
				if (filename != null) {
					idBundle.putString("contentUrl", filename);
				}

				String htmlString = (String) logObj.get("htmlString");
				if (htmlString != null) {
					idBundle.putString("htmlString", htmlString);
				}

			} else {
				idBundle.putString("emptyText", getString(R.string.str_no_logs));
			}

			return Fragment.instantiate(getActivity(), SingleLogFragment.class.getName(), idBundle);
		}

		// necessary to update the current fragments, so it will be re-instatiated when fragment is changed
		@Override
		public int getItemPosition(Object object) {
			Fragment f = (Fragment) object;
			// Every page built by getItem carries refreshKey, and it is read here before the type
			// check.
			String refreshKey = f.getArguments().getString("refreshKey");

			// A SingleLogFragment is refreshed and kept at the index of its key, for example an
			// accessLog page stays at 1. Any other fragment returns POSITION_NONE, so the pager
			// drops it.
			if (object instanceof SingleLogFragment) {
				SingleLogFragment logsFrag = (SingleLogFragment) object;
				logsFrag.update();
				return tabKeys.indexOf(refreshKey);
			}

			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles.get(position);
		}
	}
}
