/*
 * Shows a configurable list screen whose rows, title, apply button, pull-to-refresh and detail
 * styling come from a view-identifier map looked up by the "identifier" argument. onCreate builds
 * an ExtendedPropertyListAdapter and registers five broadcast receivers on the activity, and
 * onDestroy unregisters them. The receivers pass background and foreground events to the adapter,
 * switch the refresh indicator on while a model parses, and rebuild the list once parsing
 * finishes. A row tap either pushes another fragment for the row's push identifier, or opens a
 * context menu, an output popup or an adapter method that is found by reflection from the row's
 * selector string. The apply button and the context-menu entries use the same reflective dispatch.
 */
package com.siemens.spclib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.adapters.ExtendedPropertyListAdapter;
import com.siemens.spclib.adapters.PropertyListAdapter;
import com.siemens.spclib.adapters.PropertyListAdapterItem;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.utils.ContextUtils;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FragmentUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class PropertyFragment extends SwipeRefreshListFragment {

    /**
     * Read from the arguments and used as the key for the view-identifier map; it also switches
     * the special cases for "showSites", "showPanels", "showNavigation" and "showSiteSummary", so
     * it must not be null, because the receivers and click handler call equals on it.
     */
    public String identifier;
    public String title;
    public String container;
    /**
     * Row index of the object this screen shows; when it is set together with container, a refresh
     * parses it as a decimal integer.
     */
    public String index;
    public String propertyListName;
    /**
     * Resource name for the apply button; when it is non-null, onCreate requests an options menu
     * and onCreateOptionsMenu inflates the modal menu.
     */
    public String applyTitle;
    /**
     * Set in onCreateView; when it is null, pull-to-refresh is disabled and onResume skips the
     * delayed indicator check.
     */
    public String refreshKey;
    public Map<String, Map> viewIdentifier;
    /**
     * True from onCreate until the first onCreateView with a refresh key, so refreshOnLoad fires
     * once per fragment instance and not again when the view is recreated.
     */
    public boolean firstStart;

    /**
     * Only an ExtendedPropertyListAdapter receives the background and foreground callbacks; other
     * adapters ignore both broadcasts.
     */
    public BroadcastReceiver enterBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getListAdapter() instanceof ExtendedPropertyListAdapter) {
                ExtendedPropertyListAdapter adapter = (ExtendedPropertyListAdapter) getListAdapter();
                adapter.didEnterBackground();
            }
        }
    };
    public BroadcastReceiver enterForegroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getListAdapter() instanceof ExtendedPropertyListAdapter) {
                ExtendedPropertyListAdapter adapter = (ExtendedPropertyListAdapter) getListAdapter();
                adapter.willEnterForeground();
            }
        }
    };
    /**
     * Shows the indicator only while resumed. On phones it always shows; on tablets the navigation
     * list reacts only to refreshes keyed "panels", and every other list only to refreshes with
     * any other key. Example: on a tablet with identifier "showSiteSummary" and refreshKey
     * "panels", isPanelList is false and isPanelUpdateFinished is true, so neither branch holds
     * and the indicator stays off.
     */
    public BroadcastReceiver modelStartedParsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                String refreshKey = intent.getStringExtra("refreshKey");
                final boolean isPanelList = identifier.equals("showNavigation");
                final boolean isPanelUpdateFinished = (refreshKey != null && refreshKey.equals("panels"));
                if (!DisplayUtils.isTablet(getActivity())
                        || (isPanelList && isPanelUpdateFinished)
                        || (!isPanelList && !isPanelUpdateFinished)) {
                    setRefreshing(true);
                }
            }
        }
    };
    public BroadcastReceiver modelFinishedParsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the list even while paused, so a screen on the back stack is current when
            // it is shown again; everything after this needs the fragment to be resumed.
            update();
            if (isResumed()) {
                setRefreshing(false);

                // auto-select the panel of a push notification, or the only panel
                ListView listView = getListView();
                String pushRegIdInModel = AppModel.getInstance().getPortalModel().getPushRegId();
                // Auto-selection runs on site and panel lists, and on the navigation list only
                // when no site summary fragment exists, the list has more than one row and the
                // back stack is empty.
                if (identifier.equals("showSites")
                        || identifier.equals("showPanels")
                        || (identifier.equals("showNavigation")
                            && getActivity().getSupportFragmentManager().findFragmentByTag("showSiteSummary") == null
                            && listView.getAdapter().getCount() > 1
                            && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0)) {
                    int selectedId = -1;
                    // A pending push registration id wins: the first row whose index equals it is
                    // picked, and the id is cleared whether or not a row matched, so the same push
                    // is handled only once.
                    if (pushRegIdInModel != null) {
                        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                            PropertyListAdapterItem item = (PropertyListAdapterItem) listView.getAdapter().getItem(i);
                            if (item.getIndex() != null && item.getIndex().equals(pushRegIdInModel)) {
                                selectedId = i;
                                break;
                            }
                        }
                        AppModel.getInstance().getPortalModel().setPushRegId(null);
                    } else if (AppModel.getInstance().getPortalModel().getPanels().size() == 1) {
                        // With exactly one panel in the portal model, list position 1 is selected.
                        selectedId = 1;
                    }

                    if (selectedId >= 0) {
                        PropertyListAdapterItem item = (PropertyListAdapterItem) listView.getAdapter().getItem(selectedId);
                        Map panelWithId = AppModel.getInstance().getPortalModel().panelWithId(item.getIndex());
                        // A missing panel or a missing APP_BLOCKED key counts as not blocked; any
                        // value that parses to a non-zero integer blocks the automatic click.
                        boolean appBlocked = (panelWithId != null
                                && panelWithId.containsKey("APP_BLOCKED")
                                && Integer.valueOf(panelWithId.get("APP_BLOCKED").toString()) != 0);
                        if (item.isEnabled() && !appBlocked) {
                            // performItemClick goes through onListItemClick, so the automatic
                            // selection passes the same panel checks and navigation as a user tap;
                            // the row view is built fresh through getView.
                            listView.performItemClick(listView.getAdapter().getView(selectedId, null, null), selectedId, listView.getItemIdAtPosition(selectedId));
                        }
                    }
                }

                String pushSystemUserNotificationId = AppModel.getInstance().getPortalModel().getPushSystemUserNotificationId();
                // A pending system or user notification opens its message screen once; its id and
                // title are cleared afterwards so a later parse does not open it again.
                if (pushSystemUserNotificationId != null) {
                    ((MainActivity) getActivity()).showScreenForMessageWithId(pushSystemUserNotificationId);
                    AppModel.getInstance().getPortalModel().setPushSystemUserNotificationId(null);
                    AppModel.getInstance().getPortalModel().setPushSystemUserNotificationTitle(null);
                }

                if (((PropertyListAdapter) getListAdapter()).exitAfterParsing) {
                    ((PropertyListAdapter) getListAdapter()).exitAfterParsing = false;
                    getActivity().onBackPressed();
                }
            }
        }
    };
    public BroadcastReceiver propertyListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        firstStart = true;
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        identifier = arguments.getString("identifier");
        // The view-identifier map supplies every per-screen setting read later: propertyList,
        // applyTitle, refreshKey, hasRefreshControl, refreshOnLoad, isDetailScreen and
        // applySelector.
        viewIdentifier = JsonUtils.getViewIdentifierForIdentifier(identifier);
        propertyListName = MapUtils.getStringProperty(viewIdentifier, "propertyList");
        title = arguments.getString("title");
        container = arguments.getString("container");
        index = arguments.getString("index");

        // The adapter is created once per fragment instance, so it outlives view recreation while
        // the fragment sits on the back stack.
        ExtendedPropertyListAdapter adapter = new ExtendedPropertyListAdapter(this, propertyListName, title, container, index);
        this.setListAdapter(adapter);

        applyTitle = MapUtils.getStringProperty(viewIdentifier, "applyTitle");
        if (applyTitle != null) {
            setHasOptionsMenu(true);
        }

        // The receivers are registered on the activity in onCreate and stay active until
        // onDestroy, including while the fragment has no resumed view; that is why the parsing
        // receivers check isResumed before touching the UI.
        getActivity().registerReceiver(enterBackgroundReceiver, new IntentFilter("AppEnterBackgroundNotification"));
        getActivity().registerReceiver(enterForegroundReceiver, new IntentFilter("AppEnterForegroundNotification"));
        getActivity().registerReceiver(modelStartedParsingReceiver, new IntentFilter("ModelStartedParsing"));
        getActivity().registerReceiver(modelFinishedParsingReceiver, new IntentFilter("ModelFinishedParsing"));
        getActivity().registerReceiver(propertyListChangedReceiver, new IntentFilter("PropertyListChangedNotification"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        PropertyListAdapter listAdapter = (PropertyListAdapter) getListAdapter();
        // info.position is the long-pressed row; the menu is only filled when the adapter reports
        // context items for it.
        PropertyListAdapterItem clickedItem = (PropertyListAdapterItem) listAdapter.getItem(info.position);
        List<PropertyListAdapterItem> contexts = listAdapter.getContextItems(info.position);
        if (contexts != null && contexts.size() > 0) {
            menu.setHeaderTitle(clickedItem.getTitle());
            int i = 0;
            for (PropertyListAdapterItem context : contexts) {
                // Menu item ids are 0..n-1 in the order of the context list, and
                // onContextItemSelected uses the id as an index into the same list.
                menu.add(Menu.NONE, i++, Menu.NONE, context.getTitle());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (applyTitle != null) {
            // Clears the menu before inflating the modal menu, so only its items appear, with the
            // apply item's title resolved from the applyTitle resource name.
            menu.clear();
            inflater.inflate(R.menu.modal, menu);
            String applyButtonText = StringUtils.getStringResourceByName(applyTitle, getActivity());
            menu.findItem(R.id.menu_apply).setTitle(applyButtonText);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, parent, savedInstanceState);

        // pull-to-refresh
        refreshKey = MapUtils.getStringProperty(viewIdentifier, "refreshKey");
        // hasRefreshControl only switches the swipe gesture; the listener is still installed
        // whenever refreshKey is set, so refreshOnLoad can start a refresh even with the gesture
        // off.
        boolean enablePullToRefresh = MapUtils.getBooleanProperty(viewIdentifier, "hasRefreshControl");
        if (refreshKey != null) {
            getSwipeRefreshLayout().setEnabled(enablePullToRefresh);
            // The indicator stops 66 dp below the top, converted to pixels for this device.
            getSwipeRefreshLayout().setProgressViewEndTarget(false, DisplayUtils.getPixelsFromDp(getContext(), 66));

            int color = R.color.body_font_color;
            setColorSchemeResources(color, color, color, color);

            SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SiteModel model;
                    // The key "panels" refreshes the portal model; any other key refreshes the
                    // app's current model.
                    if (refreshKey.equals("panels")) {
                        model = AppModel.getInstance().getPortalModel();
                    } else {
                        model = AppModel.getInstance().getCurrentModel();
                    }

                    // special handling for notification settings
                    if (refreshKey.equals("notificationSettingsForDeviceAndPanel")) {
                        // For notification settings, the portal's current panel is set to the
                        // panel whose id equals this screen's index before the refresh starts.
                        Map panel = AppModel.getInstance().getPortalModel().panelWithId(index);
                        AppModel.getInstance().getPortalModel().setCurrentPanel(panel);
                    }

                    boolean refreshOnLoad = MapUtils.getBooleanProperty(viewIdentifier, "refreshOnLoad");
                    // A swipe during parsing is dropped and the indicator cleared, unless
                    // refreshOnLoad is set, in which case a new refresh is requested anyway.
                    if (model.isParsing() && !refreshOnLoad) {
                        setRefreshing(false);
                    } else {
                        if (container != null && index != null) {
                            // With both container and index, the refresh is scoped to one object:
                            // container "areas" and index "3" refresh the object returned by
                            // getObjectWithContainerAndIndex("areas", 3).
                            model.refresh(refreshKey, model.getObjectWithContainerAndIndex(container, Integer.valueOf(index)));
                        } else {
                            model.refresh(refreshKey);
                        }
                    }
                }
            };
            setOnRefreshListener(listener);

            boolean refreshOnLoad = MapUtils.getBooleanProperty(viewIdentifier, "refreshOnLoad");
            if (refreshOnLoad && firstStart) {
                listener.onRefresh();
            }
            // Cleared only on the refresh-key branch, so a screen without a refresh key keeps
            // firstStart true.
            firstStart = false;
        } else {
            getSwipeRefreshLayout().setEnabled(false);
        }


        // Hide the divider between list items on detail screens
        boolean isDetailScreen = MapUtils.getBooleanProperty(viewIdentifier, "isDetailScreen");
        // Detail screens hide the dividers by setting the list divider to null; a layout without
        // android.R.id.list is left unchanged.
        if (isDetailScreen) {
            ListView listView = (ListView) v.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setDivider(null);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the five registrations in onCreate one for one.
        getActivity().unregisterReceiver(enterBackgroundReceiver);
        getActivity().unregisterReceiver(enterForegroundReceiver);
        getActivity().unregisterReceiver(modelStartedParsingReceiver);
        getActivity().unregisterReceiver(modelFinishedParsingReceiver);
        getActivity().unregisterReceiver(propertyListChangedReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PropertyListAdapterItem item = (PropertyListAdapterItem) l.getItemAtPosition(position);

        // adapt switch to list selection
        if (identifier.equals("showSites") || (identifier.equals("showNavigation") && item.getListItemLayout() == R.layout.listitem_site_selection)) {
            // The tapped site becomes the current model before any panel check, so it stays
            // current even when the checks below stop the tap.
            SiteModel model = AppModel.getInstance().siteModelWithId(item.getIndex());
            AppModel.getInstance().setCurrentModel(model);

            // check for panel online/offline/disabled status
            if (model instanceof PortalModel) {
                PortalModel portalModel = (PortalModel) model;
                Map panel = portalModel.panelWithId(item.getIndex());
                // APP_BLOCKED is cast to a string and parsed; an absent key counts as 0, and any
                // non-zero value shows the blocked message and ends the tap.
                int appBlocked = panel.containsKey("APP_BLOCKED") ? Integer.valueOf((String) panel.get("APP_BLOCKED")) : 0;
                if (appBlocked != 0) {
                    String title = (String) panel.get("text");
                    String message = getString(R.string.str_msg_panel_blocked);
                    ContextUtils.showInfo(title, message, getActivity());
                    return;
                }
                String onlineStatus = (String) panel.get("ONLINE_STATUS");
                // A missing ONLINE_STATUS skips the check and leaves the current panel unchanged;
                // "OK" makes this panel current, and any other value shows the status in the
                // message and ends the tap.
                if (onlineStatus != null) {
                    if (!onlineStatus.equals("OK")) {
                        String title = (String) panel.get("text");
                        String message = getString(R.string.str_panel_not_accessible);
                        message += " (online status '" + onlineStatus + "')";
                        ContextUtils.showInfo(title, message, getActivity());
                        return;
                    } else {
                        portalModel.setCurrentPanel(panel);
                    }
                }
                String registrationId = panel.get("REGISTRATION_ID").toString();
                if (registrationId != null) {
                    // The registration id keys the stored per-panel settings; a panel without
                    // stored settings skips the push warning logic.
                    Map panelSettings = AppModel.getInstance().getPanelSettingsForId(registrationId);
                    if (panelSettings != null) {
                        int pushOnAppBlocked = panel.containsKey("PUSH_ON_APP_BLOCKED") ? Integer.valueOf((String) panel.get("PUSH_ON_APP_BLOCKED")) : 0;
                        // True when the stored settings record that the push-disabled warning was
                        // already shown; a missing key counts as false.
                        boolean doShowPushDisabledWarning = panelSettings.containsKey("pushDisableWarningWasShown") ? Boolean.valueOf(panelSettings.get("pushDisableWarningWasShown").toString()) : false;
                        // The warning appears once while PUSH_ON_APP_BLOCKED is non-zero; when it
                        // later reads 0 the record is removed, so the warning shows again the next
                        // time pushes are blocked.
                        if (!doShowPushDisabledWarning && pushOnAppBlocked != 0) {
                            ContextUtils.showInfo(getString(R.string.str_notifications), getString(R.string.str_msg_push_notifications_blocked), getActivity());
                            panelSettings.put("pushDisableWarningWasShown", true);
                            AppModel.getInstance().setPanelSettingsForId(registrationId, panelSettings);
                        } else if (doShowPushDisabledWarning && pushOnAppBlocked == 0) {
                            panelSettings.remove("pushDisableWarningWasShown");
                            AppModel.getInstance().setPanelSettingsForId(registrationId, panelSettings);
                        }
                    }
                }

            }
        }

        // A push identifier takes precedence over the selector; a row with neither does nothing
        // beyond the site handling above.
        String selector = item.getDidSelectSelector();

        // push the fragment for the item's identifier
        String pushModalIdentifier = item.getPushIdentifier();
        if (pushModalIdentifier != null) {
            showFragmentForIdentifierAndSettings(pushModalIdentifier, item);
        }

        // run the item's select action
        else if (selector != null) {
            if (selector.equals("openContextMenu")) {
                // Works because onResume registers the list for context menus.
                l.showContextMenuForChild(v);
            } else if (selector.equals("showOutputPopup")) {
                OutputOnOffDialogFragment newFragment = new OutputOnOffDialogFragment();
                Bundle bundle = new Bundle();
                // The row index must be a decimal integer string; the row's window position goes
                // into posX and posY.
                bundle.putInt("itemId", Integer.valueOf(item.getIndex()));
                int[] pos = new int[2];
                v.getLocationInWindow(pos);
                bundle.putInt("posX", pos[0]);
                bundle.putInt("posY", pos[1]);
                newFragment.setArguments(bundle);
                newFragment.show(getFragmentManager(), "OutputOnOff");
            } else {
                // A selector such as "didSelectFoo:selectedCellSettings:" becomes "didSelectFoo".
                // getMethod finds only a public method whose single parameter type is exactly the
                // row's runtime class; any lookup or invocation error is logged and the tap is
                // otherwise ignored.
                selector = selector.replace(":selectedCellSettings:", "");
                try {
                    Method didSelectSettings = getListAdapter().getClass().getMethod(selector, item.getClass());
                    didSelectSettings.invoke(getListAdapter(), item);
                } catch (Exception e) {
                    Log.e("SPC", "Exception in didSelectSelector method " + selector + ": " + e.toString());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_apply) {
            // applySelector must name a public method without parameters on the adapter's class; a
            // null or unknown name is logged and nothing is applied.
            String applySelector = MapUtils.getStringProperty(viewIdentifier, "applySelector");
            try {
                Method applyMethod = getListAdapter().getClass().getMethod(applySelector);
                applyMethod.invoke(getListAdapter());
            } catch (Exception e) {
                Log.e("SPC", "Exception in applySelector method " + applySelector + ": " + e.toString());
            }
        }
        // The superclass result is returned, so the apply item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((PropertyListAdapter) getListAdapter()).cancel();
        // onPause cancels the adapter's pending work, clears the indicator and unregisters the
        // context menu; onResume registers the context menu again, so the two stay paired.
        setRefreshing(false);

        cleanupActionBar();

        unregisterForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshKey != null) {
            // The check runs 10 ms later on the main thread, and only for screens with a refresh
            // key.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show refresh indicator if parsing was already in progress
                    // (i.e. will not receive ModelStartedParsing notification)
                    if (AppModel.getInstance().getCurrentModel().isParsing()) {
                        setRefreshing(true);
                    }
                }
            }, 10);
        }

        if (identifier.equals("showSiteSummary")) {
            SiteModel currentModel = AppModel.getInstance().getCurrentModel();
            // The site summary title is replaced by the current site's name on every resume, then
            // setupActionBar resolves it as a resource name.
            title = currentModel.getSiteName();
        }

        setupActionBar();

        registerForContextMenu(getListView());

        // emptyText in the adapter's property list is a resource name; if it is missing, the
        // default empty text stays.
        String noItemText = (String) ((PropertyListAdapter) getListAdapter()).getPropertyList().get("emptyText");
        if (noItemText != null) {
            setEmptyText(StringUtils.getStringResourceByName(noItemText, getActivity()));
        }
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // Writes into the android.R.id.empty view of this fragment, so it needs an existing view,
        // as it has in onResume.
        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        if (emptyView != null) {
            emptyView.setText(text);
        }
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the apply item follows the
     * current screen.
     */
    public void setupActionBar() {
        if (title != null) {
            getActivity().setTitle(StringUtils.getStringResourceByName(title, getActivity()));
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Empty here; onPause calls it on every pause.
     */
    public void cleanupActionBar() {
    }

    /**
     * The row index is stored in the activity's result bundle before the picker starts, so the
     * activity can match the picked image, returned under
     * ACTIVITY_RESULT_PICK_IMAGE_FOR_SITE_SYMBOL, to that row; the activity transition timer is
     * stopped 500 ms later.
     */
    public void chooseImage(String index) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonApplication.getInstance().stopActivityTransitionTimer();
            }
        }, 500);

        Bundle resultBundle = new Bundle();
        resultBundle.putString("index", index);
        ((MainActivity) getActivity()).setResultBundle(resultBundle);

        Intent chooseImageIntent = new Intent(Intent.ACTION_PICK);
        chooseImageIntent.setType("image/*");
        chooseImageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        getActivity().startActivityForResult(chooseImageIntent, MainActivity.ACTIVITY_RESULT_PICK_IMAGE_FOR_SITE_SYMBOL);
    }

    /**
     * Called by both the parsing-finished and the property-list-changed receivers to rebuild the
     * rows from the model.
     */
    public void update() {
        ((PropertyListAdapter) getListAdapter()).refresh();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PropertyListAdapter listAdapter = (PropertyListAdapter) getListAdapter();
        PropertyListAdapterItem selectedConfig = (PropertyListAdapterItem) listAdapter.getItem(info.position);
        List<PropertyListAdapterItem> contexts = listAdapter.getContextItems(info.position);
        // No context items, or an id past their end, returns false so other handlers can take the
        // selection.
        if (contexts == null || item.getItemId() >= contexts.size()) {
            return false;
        }
        String didSelectSelector = contexts.get(item.getItemId()).getSelector();
        try {
            // Unlike row taps, the lookup uses PropertyListAdapterItem as the parameter type, and
            // the method receives the long-pressed row, not the context entry.
            Method didSelectSettings = listAdapter.getClass().getMethod(didSelectSelector, PropertyListAdapterItem.class);
            didSelectSettings.invoke(listAdapter, selectedConfig);
        } catch (Exception e) {
            Log.e("SPC", "Exception preprocessing section method " + didSelectSelector + ": " + e.toString());
        }
        return true;
    }

    public void showFragmentForIdentifierAndSettings(String pushedIdentifier, PropertyListAdapterItem item) {
        String title = item.getTitle();
        if (title != null && title.length() != 0) {
            title = StringUtils.getStringResourceByName(title, getActivity());
        } else if (item.getContainer() != null && item.getContainer().equals("areas")) {
            title = StringUtils.getStringResourceByName("STR_AREA", getActivity());
        }

        Bundle arguments = new Bundle();
        arguments.putString("title", item.getTitle());
        // A row with an index passes its own container and index; a row without one passes this
        // screen's, so the pushed screen refers to the same object.
        if (item.getIndex() != null) {
            arguments.putString("container", item.getContainer());
            arguments.putString("index", item.getIndex());
        } else {
            arguments.putString("container", getArguments().getString("container"));
            arguments.putString("index", getArguments().getString("index"));
        }

        // An identifier with no fragment shows nothing.
        Fragment fragment = FragmentUtils.fragmentForIdentifier(pushedIdentifier, arguments, getActivity());
        if (fragment != null) {
            ((MainActivity) getActivity()).showFragment(fragment, pushedIdentifier);
        }
    }
}
