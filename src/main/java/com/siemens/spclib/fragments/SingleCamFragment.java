/*
 * Shows camera pictures from the current site model, either as a grid of up to four cameras
 * (camIndex 0) or as the one camera named by the "camIndex" argument, and keeps them fresh. A
 * reload asks the model to refresh "camPages" or "camPage" plus the index. The model's
 * "ModelStartedParsing" and "ModelFinishedParsing" broadcasts then drive the spinner, and on
 * finish update() draws the pictures and, if an auto refresh interval is set and the page is
 * visible, schedules the next forced reload. The interval is kept in default shared preferences
 * under "autorefresh.duration": the menu writes it, and prepareMenu and setUserVisibleHint read
 * it. Receivers are registered in onResume and unregistered in onPause, and the pending timer is
 * dropped on pause, on hiding and before each new one is scheduled.
 */
package com.siemens.spclib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.Map;

public class SingleCamFragment extends Fragment {

    public SwipeRefreshLayout swipeRefresh;
    public ImageView camImage;
    /**
     * Timer for the next auto reload, or null when none is pending. Each place that drops it also
     * removes its callbacks, so at most one reload is waiting.
     */
    public Handler refreshHandler;
    /**
     * Seconds between auto reloads, where 0 turns auto refresh off. Once prepareMenu has run, only
     * 0, 5, 10 or 30 remain here.
     */
    public int refreshInterval = 0;
    /**
     * 0 selects grid mode; any other value selects the single camera whose model entry has this
     * "index".
     */
    public int camIndex;
    public Runnable refreshRunnable;

    public BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is shown only while this page is resumed, because the broadcast fires
            // for any parse of the model.
            if (SingleCamFragment.this.isResumed())
                swipeRefresh.setRefreshing(true);
        }
    };

    public BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setRefreshing(false);
            // The parse is done, so the spinner stops and the new pictures are drawn before the
            // next cycle is planned.
            update();
            // The old timer is cleared first so that repeated finish broadcasts never stack
            // timers. Example: with a 10 s interval, reload(true) is posted after 10000 ms, and
            // that reload's own finish broadcast schedules the next one, which keeps the loop
            // going.
            if (refreshInterval > 0 && getUserVisibleHint()) {
                if (refreshHandler != null) {
                    refreshHandler.removeCallbacksAndMessages(null);
                    refreshHandler = null;
                }
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        reload(true);
                    }
                };
                // A receiver registered without a handler runs onReceive on the main thread, so
                // this Handler posts to the main looper.
                refreshHandler = new Handler();
                refreshHandler.postDelayed(refreshRunnable, refreshInterval * 1000);
            }
        }
    };

    public View.OnClickListener camClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped grid cell is mapped to camera 1 to 4, and any other view id leaves 0. A
            // tap on the single picture goes back instead of opening anything.
            int camIndex = 0;
            if (v.getId() == R.id.cam_image_1) {
                camIndex = 1;
            } else if (v.getId() == R.id.cam_image_2) {
                camIndex = 2;
            } else if (v.getId() == R.id.cam_image_3) {
                camIndex = 3;
            } else if (v.getId() == R.id.cam_image_4) {
                camIndex = 4;
            } else if (v.getId() == R.id.cam_image) {
                getActivity().onBackPressed();
                return;
            }

            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putInt("camIndex", camIndex);
            // The title is the camera label followed by the number, and the tag becomes, for
            // example, "showCam3".
            fragmentBundle.putString("title", getContext().getString(R.string.str_camera) + " " + camIndex);

            Fragment fragment = Fragment.instantiate(getActivity(), "com.siemens.spclib.fragments.CamsFragment", fragmentBundle);
            MainActivity activity = (MainActivity) getActivity();
            activity.showFragment(fragment, "showCam" + camIndex);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 for a missing key, which gives grid mode. The arguments
        // themselves must be set.
        camIndex = this.getArguments().getInt("camIndex");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when its auto refresh item is not already there, so the items
        // are never added twice.
        if (menu.findItem(R.id.menu_auto_refresh) == null)
            inflater.inflate(R.menu.cams, menu);

        if (getActivity() != null)
            prepareMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_auto_refresh);
        if (item != null) {
            // mutate() keeps the tint from changing the shared icon drawable that other users of
            // the same resource also see.
            Drawable d = DrawableCompat.wrap(item.getIcon().mutate());
            DrawableCompat.setTint(d, ContextCompat.getColor(getContext(), R.color.bar_font_color));
            item.setIcon(d);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_single_cam, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.body_font_color, R.color.body_font_color, R.color.body_font_color, R.color.body_font_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload can be refused, for example while parsing or when a portal is not
                // logged in. In that case no finish broadcast will come to stop the spinner, so it
                // is stopped here.
                if (!reload(true))
                    swipeRefresh.setRefreshing(false);
            }
        });

        camImage = rootView.findViewById(R.id.cam_image);
        // The grid shows the cells and hides the single picture; single mode does the reverse, and
        // its picture's click goes back.
        if (camIndex == 0) {
            camImage.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.cam_grid).setVisibility(View.GONE);
            camImage.setClickable(true);
            camImage.setOnClickListener(camClickListener);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // -1 marks items that are not interval choices; those return false so that other handlers
        // can take them.
        int duration = -1;

        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_no_auto_refresh) {
            duration = 0;
        } else if (itemId == R.id.menu_item_5s) {
            duration = 5;
        } else if (itemId == R.id.menu_item_10s) {
            duration = 10;
        } else if (itemId == R.id.menu_item_30s) {
            duration = 30;
        }

        if (duration >= 0) {
            refreshInterval = duration;
            // commit() writes the choice at once, so later reads by prepareMenu and
            // setUserVisibleHint see the new value.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putInt("autorefresh.duration", refreshInterval)
                    .commit();

            item.setChecked(true);

            // A nonzero choice forces an immediate reload. Its finished broadcast then starts the
            // timer. No auto refresh drops a pending timer.
            if (refreshInterval > 0)
                reload(true);
            else if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
                refreshHandler = null;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer here means no reload runs while the page is paused.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        swipeRefresh.setRefreshing(false);

        // These calls pair with the registrations in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(startedReceiver);
        getActivity().unregisterReceiver(finishedReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The checks are synced again each time the menu is shown, because the stored interval may
        // have changed.
        prepareMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(startedReceiver, new IntentFilter("ModelStartedParsing"));
        getActivity().registerReceiver(finishedReceiver, new IntentFilter("ModelFinishedParsing"));

        // The pictures the model already holds are drawn at once, before any refresh finishes.
        update();

        // After a 10 ms delay, the spinner is shown if a parse is already running, since its
        // started broadcast may have come before registration. A visible page then reloads: forced
        // when auto refresh is on, otherwise only if no picture is there yet.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppModel.getInstance().getCurrentModel().isParsing()) {
                    swipeRefresh.setRefreshing(true);
                }
                if (getUserVisibleHint()) {
                    reload(refreshInterval > 0);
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

    /**
     * Reads the stored interval and checks its menu item. Any other value is treated as off.
     * Example: a stored 15 falls to the last branch, so refreshInterval becomes 0 and "no auto
     * refresh" is checked, though the stored value is not rewritten.
     */
    public void prepareMenu(Menu menu) {
        refreshInterval = PreferenceManager
                .getDefaultSharedPreferences(CommonApplication.getInstance())
                .getInt("autorefresh.duration", 0);

        if (refreshInterval == 5) {
            menu.findItem(R.id.menu_item_5s).setChecked(true);
        } else if (refreshInterval == 10) {
            menu.findItem(R.id.menu_item_10s).setChecked(true);
        } else if (refreshInterval == 30) {
            menu.findItem(R.id.menu_item_30s).setChecked(true);
        } else {
            refreshInterval = 0;
            menu.findItem(R.id.menu_item_no_auto_refresh).setChecked(true);
        }
    }

    /**
     * Returns true only when a refresh request was sent. The checks run in order: a running parse,
     * then (unless forced) whether a picture already exists, then the pending timer is dropped,
     * then the portal login state.
     */
    public boolean reload(boolean force) {
        SiteModel siteModel = AppModel.getInstance().getCurrentModel();
        if (siteModel.isParsing()) {
            return false;
        }

        boolean hasImage = false;

        if (!force) {
            // Finds a camera entry with an "image" drawable or an "imageName". In grid mode any
            // camera counts; otherwise its "index" string must parse to camIndex. Example:
            // camIndex 2 and an entry with index "2" and an imageName means no refresh.
            for (Map cam:AppModel.getInstance().getCurrentModel().getCams()) {
                if (cam.get("image") != null || cam.get("imageName") != null) {
                    if (camIndex == 0 || Integer.parseInt((String) cam.get("index")) == camIndex) {
                        hasImage = true;
                        break;
                    }
                }
            }
        }

        if (hasImage) {
            return false;
        }
        // The timer is dropped before the login check, so a portal that is not logged in also ends
        // the auto refresh loop.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }

        if (siteModel instanceof PortalModel && !((PortalModel)siteModel).isLoggedIn()) {
            return false;
        }

        // Grid mode refreshes every camera page at once; single mode refreshes only its own page,
        // for example "camPage3".
        if (camIndex == 0) {
            AppModel.getInstance().getCurrentModel().refresh("camPages");
        } else {
            AppModel.getInstance().getCurrentModel().refresh("camPage" + camIndex);
        }

        return true;
    }

    /**
     * The pager calls this when the page is shown or hidden. The interval is read again from
     * preferences; a shown page reloads (forced when auto refresh is on) and a hidden one drops
     * its timer.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getInstance());
        refreshInterval = pref.getInt("autorefresh.duration", 0);
        if (isVisibleToUser) {
            reload(refreshInterval > 0);
        } else {
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
                refreshHandler = null;
            }
        }
    }

    /**
     * Walks every camera entry; an entry without "index" counts as index 0. A picture is chosen in
     * this order: the "image" drawable, then the drawable resource named by "imageName", then the
     * placeholder resource named "cam_image_" plus the index.
     */
    public void update() {
        for (Map cam:AppModel.getInstance().getCurrentModel().getCams()) {
            int index = 0;
            if (cam.containsKey("index")) {
                index = Integer.parseInt((String) cam.get("index"));
            }

            if (camIndex == 0) {
                View view = getView();
                String idName = "cam_image_" + index;
                // In grid mode the cell view is found by resource name, for example "cam_image_3".
                // Entries with no matching cell are skipped.
                int id = StringUtils.getResourceIdByName("id", idName, getActivity());
                ImageView camImage = (ImageView) view.findViewById(id);
                if (camImage != null) {
                    Drawable image = (Drawable) cam.get("image");
                    if (image != null) {
                        camImage.setImageDrawable(image);
                        camImage.setOnClickListener(camClickListener);
                    } else {
                        String imageName = (String) cam.get("imageName");
                        if (imageName != null) {
                            Drawable drawable = StringUtils.getDrawableResourceByName(imageName, getActivity());
                            camImage.setImageDrawable(drawable);
                            camImage.setOnClickListener(camClickListener);
                        } else {
                            Drawable drawable = StringUtils.getDrawableResourceByName(idName, getActivity());
                            camImage.setImageDrawable(drawable);
                            // A cell that shows only the placeholder gets no click listener, so a
                            // camera with no picture cannot be opened.
                            camImage.setOnClickListener(null);
                        }
                    }
                }
            }

            // The same order is used for the single picture. In single mode only the entry whose
            // index equals camIndex is drawn here; in grid mode this view is hidden.
            if (camImage != null && (camIndex == 0 || camIndex == index)) {
                Drawable image = (Drawable) cam.get("image");
                if (image != null) {
                    camImage.setImageDrawable(image);
                } else {
                    String imageName = (String) cam.get("imageName");
                    if (imageName != null) {
                        Drawable drawable = StringUtils.getDrawableResourceByName(imageName, getActivity());
                        camImage.setImageDrawable(drawable);
                    } else {
                        String idName = "cam_image_" + index;
                        Drawable drawable = StringUtils.getDrawableResourceByName(idName, getActivity());
                        camImage.setImageDrawable(drawable);
                    }
                }
            }
        }
    }

    /**
     * A FrameLayout that places its children as a 2x2 grid through margins, and lays them out
     * again on each size change.
     */
    public static class CamGrid extends FrameLayout {

        // Lays out the first four children as a 2x2 grid with a 5dp spacing.
        public final void layoutCells(int width, int height) {
            // Example: a 1000x800 px view with 5 dp equal to 10 px gives cells of 500x400 and
            // children of 480x380. Child 1 sits at left 510, top 10, and child 3 at 510, 410, so
            // neighbouring children are 20 px apart.
            int cellWidth = width / 2;
            int cellHeight = height / 2;

            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                FrameLayout.LayoutParams childParam = (FrameLayout.LayoutParams) child.getLayoutParams();

                int spacing = DisplayUtils.getPixelsFromDp(getContext(), 5.0F);
                childParam.width = cellWidth - spacing * 2;
                childParam.height = cellHeight - spacing * 2;

                // Children past the fourth get the cell size but keep their own margins, since the
                // switch has no default case.
                switch (i) {
                    case 1:
                        childParam.leftMargin = cellWidth + spacing;
                        childParam.topMargin = spacing;
                        break;

                    case 2:
                        childParam.leftMargin = spacing;
                        childParam.topMargin = cellHeight + spacing;
                        break;

                    case 3:
                        childParam.leftMargin = cellWidth + spacing;
                        childParam.topMargin = cellHeight + spacing;
                        break;

                    case 0:
                        childParam.leftMargin = spacing;
                        childParam.topMargin = spacing;
                        break;
                }
                child.setLayoutParams(childParam);
                // The relayout is posted rather than called directly, because this code runs from
                // onSizeChanged during a layout pass.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        child.requestLayout();
                    }
                }, 10);
            }
        }

        public CamGrid(Context context) {
            super(context);
        }

        public CamGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The grid is recomputed from the new size, so rotation or resizing keeps the four
            // cells filling the view.
            layoutCells(w, h);
        }
    }
}
