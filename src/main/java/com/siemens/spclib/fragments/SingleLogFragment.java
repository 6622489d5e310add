/*
 * Shows one log as HTML in a WebView, with pull to refresh. The refresh key comes from the
 * "refreshKey" argument, or else from the view identifier's entry. For zone and door logs, an
 * "index" argument picks the zone or door map that is passed to refresh. onResume asks for the log
 * once until it has been shown, and the model's parsing broadcasts drive the spinner and call
 * update(). update() loads the "htmlString" of the log stored under the refresh key, and the
 * loaded flag is saved with the instance state so that a recreated fragment does not fetch again.
 */
package com.siemens.spclib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.Map;

public class SingleLogFragment extends Fragment {

    public SwipeRefreshLayout swipeRefresh;
    public WebView logWebView;
    public String refreshKey;
    /**
     * The zone or door entry passed to refresh; it stays null for other logs.
     */
    public Map logModel;
    /**
     * Becomes true once HTML has been shown, and stays true for the life of the fragment.
     */
    public boolean loaded = false;

    public BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setRefreshing(true);
        }
    };

    public BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setRefreshing(false);
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshKey = this.getArguments().getString("refreshKey");
        String identifier = this.getArguments().getString("identifier");

        // The identifier is used only when no refresh key was passed directly.
        if (identifier != null && refreshKey == null) {
            Map identifierMap = JsonUtils.getViewIdentifierForIdentifier(identifier);
            refreshKey = MapUtils.getStringProperty(identifierMap, "refreshKey");

            String idx = this.getArguments().getString("index");
            if (idx != null) {
                SiteModel siteModel = AppModel.getInstance().getCurrentModel();

                // Only "zoneLog" and "doorLog" pick an entry. The "index" argument must be an
                // integer string.
                if (refreshKey.equals("zoneLog")) {
                    logModel = siteModel.zoneWithIndex(Integer.parseInt(idx));
                } else if (refreshKey.equals("doorLog")) {
                    logModel = siteModel.doorWithIndex(Integer.parseInt(idx));
                }
            }
        }

        if (savedInstanceState != null) {
            loaded = savedInstanceState.getBoolean("isLoaded");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_single_log, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.body_font_color, R.color.body_font_color, R.color.body_font_color, R.color.body_font_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SiteModel siteModel = AppModel.getInstance().getCurrentModel();
                // While a parse is running no new request is made, and the spinner is stopped
                // because no finish broadcast will belong to this pull.
                if (!siteModel.isParsing())
                    siteModel.refresh(refreshKey, logModel);
                else
                    swipeRefresh.setRefreshing(false);
            }
        });

        logWebView = rootView.findViewById(R.id.log_web_view);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (logWebView != null) {
            // The WebView is destroyed to free its resources; setting the field to null makes
            // later checks see that it is gone.
            logWebView.destroy();
            logWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        swipeRefresh.setRefreshing(false);

        getActivity().unregisterReceiver(startedReceiver);
        getActivity().unregisterReceiver(finishedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        SiteModel siteModel = AppModel.getInstance().getCurrentModel();
        // The first fetch happens only until the log has been shown and never during a running
        // parse; after that, only a pull refreshes.
        if (!loaded && !siteModel.isParsing()) {
            siteModel.refresh(refreshKey, logModel);
        }

        getActivity().registerReceiver(startedReceiver, new IntentFilter("ModelStartedParsing"));
        getActivity().registerReceiver(finishedReceiver, new IntentFilter("ModelFinishedParsing"));

        update();

        // The spinner is shown if a parse was already running before the receivers were
        // registered.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppModel.getInstance().getCurrentModel().isParsing()) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 10);

        String title = getArguments().getString("title");
        if (title != null) {
            // The "title" argument is a string resource name, which is looked up before it is set
            // as the title.
            getActivity().setTitle(StringUtils.getStringResourceByName(title, getActivity()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLoaded", loaded);
    }

    public void update() {
        SiteModel model = AppModel.getInstance().getCurrentModel();

        String htmlString = null;
        // This local map is the fetched log entry from the model's logs, not the zone or door
        // entry in the field.
        Map logModel = (Map) model.getLogs().get(refreshKey);
        if (logModel != null)
            htmlString = (String) logModel.get("htmlString");

        if (htmlString != null) {
            // The base URL lets relative references in the HTML load from the app's bundled html
            // assets. With no HTML yet, the view and the loaded flag stay as they were.
            logWebView.loadDataWithBaseURL("file:///android_asset/html/", htmlString, "text/html", "UTF-8", null);
            loaded = true;
        }
    }
}
