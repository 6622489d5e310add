/*
 * Base fragment that links a SwipeRefreshLayout to the current site model's parsing. A pull-down
 * asks the model to refresh under this fragment's refreshKey. Two broadcast receivers, registered
 * in onResume and unregistered in onPause, show the spinner when parsing starts and hide it when
 * parsing ends. The end receiver then calls the subclass's update. The layout must hold a view
 * with id swipe_refresh, and the fragment needs arguments from which refreshKey is read.
 */
package com.siemens.spclib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.SiteModel;

/**
 * A base fragment for the option to support for pull-to-refresh.
 */
abstract public class SwipeFragment extends Fragment {

    public SwipeRefreshLayout swipeRefresh;
    public String refreshKey;

    public BroadcastReceiver startedParsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only shows the spinner while the fragment is resumed, whereas the finish receiver
            // below reacts at any time.
            if (isResumed()) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }

            }
        }
    };

    public BroadcastReceiver finishedParsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            // update runs on every finish broadcast, even if swipeRefresh has not been set yet.
            update();
        }
    };

    abstract public void update();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated comes after onCreateView, so getView() already returns the inflated
        // layout here.
        swipeRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SiteModel model = AppModel.getInstance().getCurrentModel();

                // No refresh is started when a parse is already running or no key was given, so
                // the spinner the gesture turned on is hidden right away.
                if (model.isParsing() || refreshKey == null) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    model.refresh(refreshKey);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshKey = getArguments().getString("refreshKey");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared here because the receivers are unregistered next, so a later finish broadcast
        // would not reach this fragment.
        swipeRefresh.setRefreshing(false);

        getActivity().unregisterReceiver(startedParsingReceiver);
        getActivity().unregisterReceiver(finishedParsingReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register receiver to get informed if parsing is started / stopped in the background.
        getActivity().registerReceiver(startedParsingReceiver, new IntentFilter("ModelStartedParsing"));
        // These action strings must match the intents sent when parsing starts and finishes.
        getActivity().registerReceiver(finishedParsingReceiver, new IntentFilter("ModelFinishedParsing"));
    }
}
