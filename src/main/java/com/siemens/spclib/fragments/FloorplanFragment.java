/*
 * Lets the user pan and pinch-zoom one floor's map image, and move site objects by long-press
 * dragging between a horizontal row of unplaced buttons and positions on that map. Placement is
 * stored as string entries "mapX-<container>-<index>" and "mapY-<container>-<index>" in the
 * floor's map inside the site settings. These hold coordinates relative to the image size; each
 * drop writes or removes them and hands the settings back to the current SiteModel. refreshItems
 * rebuilds both button sets from those entries on resume, on a "MapChangedNotification" broadcast,
 * and after a drag that no target accepted. Drag state is shared through draggedObject and
 * draggedButton, which startSiteObjectDrag sets and the row's drag listener uses.
 */
package com.siemens.spclib.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.components.MapContainer;
import com.siemens.spclib.components.NonScrollableSwipeRefreshLayout;
import com.siemens.spclib.components.SiteObjectButton;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.SiteModel;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FileUtils;
import com.siemens.spclib.utils.FragmentUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
This fragment allows the user to drag site objects from the "unplaced objects" row onto the floor
plan of the current floor, and from the floor plan onto "unplaced objects".

There are a few Views involved here:

- ImageView containing the map, handles panning and pinch-to-zoom
- MapContainer holding the SiteObjectButtons for the placed site objects
- ViewGroup containing the SiteObjectButtons of any unplaced site objects
*/

/** Shows the map for the current floor and any site objects placed on it */

public class FloorplanFragment extends SwipeFragment {
    /**
     * Read from the "floorIndex" argument; also gives the floor number in the fallback title,
     * counted from the end of the list.
     */
    public int floorIndex;         // which floor we're showing
    /**
     * Told whether the map can scroll up, so a downward drag pans the map instead of starting a
     * refresh.
     */
    public NonScrollableSwipeRefreshLayout swipeRefreshLayout;
    public ImageView mapImageView; // shows the map of the current floor
    public MapContainer mapContainer;        // contains the site object buttons placed on the map
    public ViewGroup unplacedItemsContainer;
    public SiteObjectButton draggedButton; // when dragging site objects between the unplaced objects and the
                                    // map images, they are removed from / created on demand

    public Matrix currentMatrix = new Matrix();
    /**
     * Snapshot of the image matrix at the start of a pan or pinch; each move rebuilds
     * currentMatrix from it, so offsets and scale factors are measured from the gesture start
     * rather than accumulated.
     */
    public Matrix savedMatrix = new Matrix();
    /**
     * Gesture state of the map touch listener: 0 idle, 1 one finger down that has not moved past
     * the slop, 2 panning, 3 pinching.
     */
    public int touchMode;
    /**
     * First finger position at ACTION_DOWN, in view coordinates; the pan offset is the current
     * position minus this.
     */
    public PointF touchStart = new PointF();
    /**
     * Midpoint of the two fingers when the pinch began; zooming scales around this fixed point.
     */
    public PointF pinchMidPoint = new PointF();

    /**
     * Finger distance when the second pointer went down; the zoom factor is the current distance
     * divided by this.
     */
    public float pinchStartSpacing;
    public float pinchStartScale;
    /**
     * Zero until the first touch on the map, then the image scale captured at that moment; it is
     * the lower zoom bound and half of maxScale.
     */
    public float initialScale;
    public float maxScale;

    /**
     * When siteSettings exists this is the same Map object as in its "floors" list, so puts and
     * removes on it change siteSettings directly; refreshItems compares floors by identity against
     * it.
     */
    public Map floor;              // current floor as placed in siteSettings
    public Map siteSettings;
    public String floorTitle;
    /**
     * Image translation captured at ACTION_DOWN; a negative y means the top of the image is above
     * the top of the view.
     */
    public PointF imageTranslation;

    /**
     * Position of the down event on a site object button, used to tell a tap from a move.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Set once a touch on a site object button moves beyond the slop; a move cancels both the tap
     * and the long-press drag.
     */
    public boolean moved;
    /**
     * Created anew on every down on a site object button; holds the pending long-press runnable so
     * move, up and cancel can remove it.
     */
    public Handler longPressHandler;
    public Runnable longPressRunnable;
    /**
     * Site object of the most recently started drag; the row's drag listener uses it to build a
     * placeholder button when a drag from the map enters the row.
     */
    public Map draggedObject;


    ////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment needs an arguments bundle; getInt returns 0 when "floorIndex" is absent.
        Bundle args = getArguments();
        floorIndex = args.getInt("floorIndex");
        siteSettings = AppModel.getInstance().getCurrentModel().siteSettings();
        // Without site settings the floor is an empty map: updateFloorInfo then returns early and
        // findPlacedFloor finds nothing, so every visible object lands in the unplaced row.
        if ( siteSettings != null )
            floor = ((List<Map>) siteSettings.get("floors")).get(floorIndex);
        else {
            floor = new HashMap<>();
        }
        Activity activity = getActivity();
        // Registered for the fragment's whole life and unregistered in onDestroy; each broadcast
        // rebuilds the buttons through update.
        activity.registerReceiver(mapChangedReceiver, new IntentFilter("MapChangedNotification"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, final Bundle state) {
        View view = inflater.inflate(R.layout.fragment_floorplan, parent, false);
        swipeRefreshLayout = (NonScrollableSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mapContainer = (MapContainer)view.findViewById(R.id.mapContainer);
        unplacedItemsContainer = (ViewGroup)view.findViewById(R.id.unplaced_items_container);
        // Zero start delays make the other row buttons slide at once when the hidden placeholder
        // is inserted or moved during a drag. The inserted or removed button itself appears and
        // vanishes without animation.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            LayoutTransition transition = new LayoutTransition();
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            transition.setStartDelay(LayoutTransition.CHANGING, 0);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            transition.disableTransitionType(LayoutTransition.APPEARING);
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
            transition.setDuration(100);
            unplacedItemsContainer.setLayoutTransition(transition);
        }

        // Both views and their listeners exist by the time onResume runs update, which fills
        // mapImageView, mapContainer and unplacedItemsContainer.
        setupMapImage(view);
        setupUnplacedItems(view);

        return view;
    }

    /**
     * Loads the floor's image into mapImageView, then installs the pan and zoom touch listener and
     * the drop listener on it.
     */
    public final void setupMapImage(View view) {
        // image
        String mapImagePath = (String)floor.get("mapImage");
        // A floor without a "mapImage" entry falls back to the drawable named "no_map".
        if ( mapImagePath == null )
            mapImagePath = "no_map";
        int resourceId = StringUtils.getResourceIdByName("drawable", mapImagePath, getActivity());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScreenDensity = 1;

        mapImageView = (ImageView)view.findViewById(R.id.mapImageView);
        // If decoding runs out of memory, the view is left without this image and only a log line
        // records it; updateFloorInfo sets the floor drawable again on resume.
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);
            Drawable d = new BitmapDrawable(getResources(), bitmap);

            mapImageView.setImageDrawable(d);
            mapImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (OutOfMemoryError e) {
            Log.e("SPC", "Out of memory error when initializing a map view");
        }

        mapImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView)v;
                // The image starts as FIT_CENTER; switching to MATRIX on touch lets currentMatrix
                // drive the drawing from then on.
                view.setScaleType(ImageView.ScaleType.MATRIX);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Captured once, so the scale at the first touch stays the zoom-out limit and
                    // zoom-in is limited to twice that.
                    if ( initialScale == 0 ) {
                        initialScale = extractScale(mapImageView.getImageMatrix());
                        maxScale = initialScale * 2;
                    }
                    imageTranslation = matrixTranslation(mapImageView.getImageMatrix());
                    currentMatrix.set(mapImageView.getImageMatrix());
                    savedMatrix.set(currentMatrix);
                    touchStart.set(event.getX(), event.getY());
                    touchMode = 1;
                    // While the image top is still above the view top, the refresh layout is told
                    // the child can scroll up, so a downward drag pans instead of refreshing; at
                    // the top, a pull passes to the refresh layout.
                    boolean scrolledDown = imageTranslation.y < 0;
                    swipeRefreshLayout.setCanChildScrollUp(scrolledDown);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchStartSpacing = spacingOf(event);
                    pinchStartScale = extractScale(mapImageView.getImageMatrix());
                    // Two fingers closer than 5 pixels are ignored, which keeps the divisor in the
                    // zoom factor away from zero; the pinch only starts once they are farther
                    // apart.
                    if ( pinchStartSpacing > 5f ) {
                        savedMatrix.set(currentMatrix);
                        computeMidpoint(pinchMidPoint, event);
                        touchMode = 3;
                        swipeRefreshLayout.setCanChildScrollUp(true);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture. A lift while still in mode 1, a tap without
                // movement past the slop, calls the activity's onBackPressed. After a pinch, the
                // remaining finger does nothing until a new down.
                case MotionEvent.ACTION_POINTER_UP:
                    if ( touchMode == 1 ) {
                        getActivity().onBackPressed();
                    }
                    touchMode = 0;
                    swipeRefreshLayout.setCanChildScrollUp(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The slop is 5 dp converted to pixels; once either axis exceeds it, the press
                    // becomes a pan and can no longer count as a tap.
                    float touchSlop = DisplayUtils.getPixelsFromDp(getActivity(), 5f);
                    if ( touchMode == 1 ) {
                        if (Math.abs(event.getX() - touchStart.x) > touchSlop ||
                            Math.abs(event.getY() - touchStart.y) > touchSlop)
                            touchMode = 2;
                    }
                    if ( touchMode == 2 ) {
                        // Rebuilding from savedMatrix means the translation is the total offset
                        // since the down, not the step since the last move.
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postTranslate(event.getX() - touchStart.x, event.getY() - touchStart.y);
                    }
                    else if ( touchMode == 3) {
                        float spacing = spacingOf(event);
                        if ( spacing > 5 ) {
                            currentMatrix.set(savedMatrix);
                            // Example: savedMatrix scale 1.0, initialScale 1.0 and maxScale 2.0.
                            // Fingers moving from 100 to 300 pixels apart give 3.0, which is cut
                            // to 2.0 / 1.0 = 2.0; pinching to 50 pixels gives 0.5, which is raised
                            // to 1.0.
                            float scale = (spacing / pinchStartSpacing);
                            float[] matrixValues = new float[9];
                            currentMatrix.getValues(matrixValues);
                            if ( scale * matrixValues[0] > maxScale ) {
                                scale = maxScale / matrixValues[0];
                            }
                            else if ( scale * matrixValues[0] < initialScale ) {
                                scale = initialScale / matrixValues[0];
                            }
                            currentMatrix.postScale(scale, scale, pinchMidPoint.x, pinchMidPoint.y);
                        }
                    }
                    break;
                }

                // Runs after every event, not only moves: the translation is clamped so a larger
                // image cannot be pulled off the view edges and a smaller image stays centered.
                float[] values = new float[9];
                currentMatrix.getValues(values);

                float viewW = mapImageView.getWidth();
                float viewH = mapImageView.getHeight();
                float drawableW = mapImageView.getDrawable().getIntrinsicWidth();
                float drawableH = mapImageView.getDrawable().getIntrinsicHeight();
                float actualW = drawableW * values[0];
                float actualH = drawableH * values[0];
                float dX = viewW - actualW;
                float dY = viewH - actualH;
                // Example: in a view 1000 wide, an image drawn 500 wide gives dX = 500 and an
                // upper bound of max(250, 0) = 250, so x is forced to 250 and the image is
                // centered. An image drawn 2000 wide gives dX = -1000, so x stays within [-1000,
                // 0] and both image edges stay at or beyond the view edges.
                values[2] = Math.min(Math.max(values[2], dX), Math.max(dX / 2, 0));
                values[5] = Math.min(Math.max(values[5], dY), Math.max(dY / 2, 0));
                currentMatrix.setValues(values);

                view.setImageMatrix(currentMatrix);
                // The container holding the placed buttons is laid out again after every matrix
                // change.
                mapContainer.requestLayout();
                return true;
            }
        });

        // The map is the drop target for buttons dragged from the row or from the map itself.
        mapImageView.setOnDragListener(new View.OnDragListener() {
            @Override public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    // A drag released outside any drop target changed nothing, so the button
                    // taken off the map or hidden in the row is shown again.
                    if (!event.getResult()) {
                        refreshItems();
                    }
                } else if (event.getAction() == DragEvent.ACTION_DROP) {
                    // The clip carries the container name as item 0 and the index as item 1, as
                    // built by startSiteObjectDrag.
                    String container = event.getClipData().getItemAt(0).getText().toString();
                    String index = event.getClipData().getItemAt(1).getText().toString();
                    SiteModel model = AppModel.getInstance().getCurrentModel();
                    Map object = model.getObjectWithContainerAndIndex(container, Integer.parseInt(index));

                    SiteObjectButton button = createSiteObjectButton(object);
                    mapContainer.addView(button);

                    Matrix invertedCurrentMatrix = new Matrix();
                    // Inverting the image matrix maps the drop point from view pixels into
                    // drawable pixels. Example: scale 2 and x translation -100 map a drop at view
                    // x 300 to drawable x 200.
                    mapImageView.getImageMatrix().invert(invertedCurrentMatrix);
                    float [] position = { event.getX(), event.getY() };
                    invertedCurrentMatrix.mapPoints(position);
                    button.setX(position[0]);
                    button.setY(position[1]);

                    int intrinsicWidth = mapImageView.getDrawable().getIntrinsicWidth();
                    int intrinsicHeight = mapImageView.getDrawable().getIntrinsicHeight();
                    // Relative coordinates are clamped to [0.04, 0.96]; for example, a drop at
                    // drawable x 20 on an image 1000 pixels wide gives 0.02, which is stored as
                    // 0.04.
                    float relativeX = position[0] / intrinsicWidth;
                    float relativeY = position[1] / intrinsicHeight;
                    float minimumInset = 0.04f;
                    relativeX = Math.max(minimumInset, Math.min(1-minimumInset, relativeX));
                    relativeY = Math.max(minimumInset, Math.min(1-minimumInset, relativeY));
                    String key;
                    // These key formats must match findPlacedFloor, refreshItems and the row's
                    // drop handler, which read and remove the same entries; the values are stored
                    // as strings.
                    key = String.format("mapX-%s-%s", container, index);
                    floor.put(key, String.valueOf(relativeX));
                    key = String.format("mapY-%s-%s", container, index);
                    floor.put(key, String.valueOf(relativeY));

                    button.setRelativeX(relativeX);
                    button.setRelativeY(relativeY);

                    // store new values
                    SiteModel siteModel = AppModel.getInstance().getCurrentModel();
                    // floor is part of siteSettings, so handing siteSettings back to the model
                    // carries the new entries with it.
                    siteModel.setSiteSettings(siteSettings);
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                }
                // Returning true, including for ACTION_DRAG_STARTED, keeps the map receiving the
                // later events of every drag.
                return true;
            }
        });
    }

    /**
     * Installs the row's touch and drag listeners; during a drag, the row keeps a hidden button at
     * the slot under the finger, which opens a gap there.
     */
    public final void setupUnplacedItems(View view) {
        final HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(R.id.unplaced_items_scrollview);

        // Disables pull-to-refresh while a finger is in the row; returning false leaves horizontal
        // scrolling to the scroll view.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    swipeRefreshLayout.setCanChildScrollUp(false);
                }
                else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
                    swipeRefreshLayout.setCanChildScrollUp(true);
                }
                return false;
            }
        });

        scrollView.setOnDragListener(new View.OnDragListener() {
            @Override public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                } else if (event.getAction() == DragEvent.ACTION_DROP) {
                    String container = event.getClipData().getItemAt(0).getText().toString();
                    String index = event.getClipData().getItemAt(1).getText().toString();

                    // Without both entries, findPlacedFloor returns null for this object, so the
                    // next refresh puts it in the row.
                    floor.remove(String.format("mapX-%s-%s", container, index));
                    floor.remove(String.format("mapY-%s-%s", container, index));
                    SiteModel siteModel = AppModel.getInstance().getCurrentModel();
                    siteModel.setSiteSettings(siteSettings);

                    // The hidden button in the row becomes visible in the slot the drag reached.
                    // It is either the original, when the drag began in the row, or the
                    // placeholder added on entry.
                    if (draggedButton != null) {
                        draggedButton.setRelativeX(0);
                        draggedButton.setRelativeY(0);
                        draggedButton.setVisibility(View.VISIBLE);
                        draggedButton = null;
                    }
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                    // draggedButton is null here only when the drag began on the map; a drag from
                    // the row already has its own hidden button, so no second one is added.
                    if ( (draggedObject != null) && (draggedButton == null) ) {
                        draggedButton = createSiteObjectButton(draggedObject);
                        draggedButton.setVisibility(View.INVISIBLE);
                        // Adding half a button width rounds to the nearest slot. Example: with
                        // preferred width 100, a drag at x 130 with no scroll gives 180 / 100 =
                        // slot 1. The slot is capped at the child count so the button can be
                        // appended.
                        float offsetIntoButton = event.getX() + scrollView.getScrollX() + draggedButton.getPreferredWidth()/2;
                        int index = Math.min((int)(offsetIntoButton / draggedButton.getPreferredWidth()), unplacedItemsContainer.getChildCount());
                        unplacedItemsContainer.addView(draggedButton, index);
                    }
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                    // Leaving the row takes the hidden button out, even when it is the original
                    // from a drag that began in the row. If the drag is then released outside
                    // every target, refreshItems rebuilds the row on ACTION_DRAG_ENDED in the map
                    // listener.
                    if ( draggedButton != null && draggedButton.getParent() != null ) {
                        ((ViewGroup)draggedButton.getParent()).removeView(draggedButton);
                        draggedButton = null;
                    }
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    // A zero width means the button has not been laid out yet, so repositioning
                    // waits for a later location event.
                    if ( draggedButton != null && draggedButton.getWidth() != 0 ) {
                        float offsetIntoButton = event.getX() + scrollView.getScrollX() + draggedButton.getPreferredWidth()/2;
                        int index = (int)(offsetIntoButton / draggedButton.getPreferredWidth());
                        // Only a change of slot moves the button, so the row is not relaid out on
                        // every location event; the target index is capped before insertion.
                        if ( unplacedItemsContainer.indexOfChild(draggedButton) != index ) {
                            ((ViewGroup)draggedButton.getParent()).removeView(draggedButton);
                            index = Math.min(index, unplacedItemsContainer.getChildCount());
                            unplacedItemsContainer.addView(draggedButton, index);
                        }
                    }
                }
                return true;
            }
        });
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // update sets floorTitle through updateFloorInfo, so it has to run before setupActionBar
        // reads it.
        update();
        setupActionBar();
    }

    public void onDestroy() {
        Activity activity = getActivity();
        // Pairs with the registration in onCreate.
        activity.unregisterReceiver(mapChangedReceiver);
        super.onDestroy();
    }

    /**
     * Reads the x scale entry of the matrix; map zoom applies the same factor on both axes, so
     * this stands for the zoom level.
     */
    public static float extractScale(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values[0];
    }

    /**
     * Drag shadow that draws the dragged button itself, centered under the finger.
     */
    public class SiteObjectShadowBuilder extends View.DragShadowBuilder {
        public Paint textPaint;
        public int textSize;

        public SiteObjectShadowBuilder(View dragView, String text) {
            super(dragView);

            textPaint = new Paint();
            textSize = DisplayUtils.getPixelsFromDp(getActivity(), 18f);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(CommonApplication.getPlainTypeface());
            textPaint.setAntiAlias(true);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            View v = getView();
            if ( v != null ) {
                // Drawing between save and restore leaves the canvas state as the framework handed
                // it over.
                canvas.save();
                v.draw(canvas);
                canvas.restore();
            }
            else {
                Log.e("SPC", "Asked to draw drag shadow but no view");
            }
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            View v = getView();
            if (v != null) {
                outShadowSize.set(v.getWidth(), v.getHeight());
                // A touch point at half the size keeps the shadow's center under the finger; for
                // example, a 120 by 80 button gives the touch point (60, 40).
                outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
            }
            else {
                Log.e("SPC", "Asked for drag thumb metrics but no view");
            }
        }
    };

    /**
     * Entries 2 and 5 are the x and y translation of the 3x3 matrix.
     */
    public final PointF matrixTranslation(Matrix m) {
        float[] matrixValues = new float[9];
        m.getValues(matrixValues);
        return new PointF(matrixValues[2], matrixValues[5]);
    }

    public final SiteObjectButton createSiteObjectButton(final Map siteObject) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with the row as parent only for layout parameters; the caller adds the button
        // to the row or to the map.
        SiteObjectButton button = (SiteObjectButton)inflater.inflate(R.layout.button_site_object, unplacedItemsContainer, false);
        button.setSiteObject(siteObject);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // A press starts a drag after 150 ms unless it moves past the slop first; a
                    // release before then, without moving, opens the object's options.
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        moved = false;
                        longPressRunnable = new Runnable() {
                            public void run() {
                                startSiteObjectDrag(button, siteObject);
                            }
                        };
                        // The handler posts on the thread that is handling the touch.
                        longPressHandler = new Handler();
                        longPressHandler.postDelayed(longPressRunnable, 150);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int touchSlop = DisplayUtils.getPixelsFromDp(getContext(), 5f);
                        if ( Math.abs(event.getX() - touchDownX) > touchSlop || Math.abs(event.getY() - touchDownY) > touchSlop) {
                            longPressHandler.removeCallbacks(longPressRunnable);
                            moved = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        if ( !moved ) {
                            showObjectOptions(siteObject);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        break;
                }
                return true;
            }
        });
        return button;
    }

    /**
     * Starts a platform drag whose clip holds the object's container and index, the only data the
     * drop handlers use to find and store the object.
     */
    public final void startSiteObjectDrag(SiteObjectButton button, Map object) {
        ClipData.Item containerItem = new ClipData.Item((String)object.get("container"));
        ClipData.Item indexItem = new ClipData.Item((String)object.get("index"));
        String[] mimetypes = { "application/com.siemens.spcconnect.siteobject" };
        ClipData data = new ClipData(new ClipDescription("SiteObject", mimetypes), containerItem);
        data.addItem(indexItem);
        String buttonText = (String)object.get("text");
        SiteObjectShadowBuilder shadow = new SiteObjectShadowBuilder(button, buttonText);
        button.startDrag(data, shadow, null, 0);
        draggedObject = object;
        // A drag from the row keeps the original button as a hidden placeholder in its slot. A
        // drag from the map removes the button from the map and leaves draggedButton null, so the
        // row builds a placeholder when the drag enters it.
        if ( button.getParent() == unplacedItemsContainer ) {
            button.setVisibility(View.INVISIBLE);
            draggedButton = button;
        }
        else {
            ((ViewGroup)button.getParent()).removeView(button);
            draggedButton = null;
        }
    }

    /**
     * Returns the first floor in the settings list that holds both coordinates for this object, or
     * null when the settings, the floors or the entries are missing; callers compare the result by
     * identity with the shown floor.
     */
    public final Map findPlacedFloor(String itemType, String itemIndex) {
        if ( siteSettings == null )
            return null;

        List<Map> floors = (List<Map>)siteSettings.get("floors");
        if ( floors == null )
            return null;

        for (Map floor : floors) {
            String keyX = String.format("mapX-%s-%s", itemType, itemIndex);
            String keyY = String.format("mapY-%s-%s", itemType, itemIndex);
            String x = (String)floor.get(keyX);
            String y = (String)floor.get(keyY);
            if ( (x != null) && (y != null) ) {
                return floor;
            }
        }
        return null;
    }

    /**
     * Any "MapChangedNotification" broadcast rebuilds the shown buttons.
     */
    public BroadcastReceiver mapChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    /*
    Updates the current floor
     */
    public void update() {
        refreshItems();
    }

    /**
     * Rebuilds both button sets from the stored entries: every SiteObjectButton is removed from
     * the map and the row is emptied, then each visible object gets a new button.
     */
    public void refreshItems() {
        updateFloorInfo();

        List<View> children = DisplayUtils.getSubViews(mapContainer);
        for (View child : children) {
            if ( child instanceof SiteObjectButton ) {
                mapContainer.removeView(child);
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String floorplanString = settings.getString("floorplan", "{}");
        Map floorplan = JsonUtils.stringToMap(floorplanString);

        SiteModel model = AppModel.getInstance().getCurrentModel();

        // Types come in a fixed order of areas, zones, doors, outputs and cams, each only when the
        // model reports having them; row buttons appear in that order.
        List<String> types = new ArrayList<>(4);
        if ( model.hasAreas )
            types.add("areas");
        if ( model.hasZones )
            types.add("zones");
        if ( model.hasDoors )
            types.add("doors");
        if ( model.hasOutputs )
            types.add("outputs");
        if ( model.hasCams )
            types.add("cams");

        unplacedItemsContainer.removeAllViews();

        for (String type : types) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String mapPreferences = sharedPreferences.getString("mapSettings", "{}");
            Map mapSettings = JsonUtils.stringToMap(mapPreferences);

            // A type is shown unless the "mapSettings" preference holds "<type>Visible" set to
            // false; that value must be a Boolean for the cast.
            boolean objectsVisible = true;
            String key = String.format("%sVisible", type);
            if (mapSettings.containsKey(key))
                objectsVisible = (boolean) mapSettings.get(key);
            List<Map> objects = (List<Map>) model.get(type);
            if (!objectsVisible || objects == null) {
                continue;
            }

            for (Map object : objects) {
                String container = (String)object.get("container");
                String index = (String)object.get("index");
                Map placedFloor = findPlacedFloor(container, index);

                SiteObjectButton button = createSiteObjectButton(object);
                // Objects not placed anywhere go to the row; objects placed on another floor
                // appear nowhere on this page.
                if ( placedFloor == null ) {
                    unplacedItemsContainer.addView(button);
                }
                else if ( placedFloor != floor ) {
                    continue;
                }
                else {
                    String x = (String)floor.get(String.format("mapX-%s-%s", container, index));
                    String y = (String)floor.get(String.format("mapY-%s-%s", container, index));

                    if ((x != null) && (y != null)) {
                        // Stored values are clamped to [0, 1], so "1.3" becomes 1; a non-numeric
                        // value makes parseFloat throw.
                        float relativeX = Float.parseFloat(x);
                        relativeX = Math.max(relativeX, 0);
                        relativeX = Math.min(relativeX, 1);
                        button.setRelativeX(relativeX);

                        float relativeY = Float.parseFloat(y);
                        relativeY = Math.max(relativeY, 0);
                        relativeY = Math.min(relativeY, 1);
                        button.setRelativeY(relativeY);

                        mapContainer.addView(button);
                    }
                }
            }
        }
    }

    /**
     * Sets floorTitle and the map drawable from the current floor; does nothing without site
     * settings or with an empty floors list.
     */
    public final void updateFloorInfo() {
        // settings
        if ( siteSettings == null ) {
            return;
        }

        // floor info
        final List<Map> floors = (List<Map>) siteSettings.get("floors");

        if ( floors != null && floors.size() > 0 ) {
            floorTitle = (String) floor.get("mapTitle");
            if ( floorTitle == null || floorTitle.length() == 0 ) {
                // Untitled floors are numbered from the end of the list: with 3 floors, index 0
                // becomes floor 3 and index 2 becomes floor 1.
                floorTitle = String.format("%s %d", getString(R.string.str_floor), floors.size() - floorIndex);
            }

            String mapImageSpec = (String) floor.get("mapImage");
            Drawable drawable = null;
            if ( mapImageSpec != null ) {
                // Content and file URIs are read through FileUtils; any other value is taken as a
                // drawable resource name.
                if (mapImageSpec.startsWith("content://") || mapImageSpec.startsWith("file://")) {
                    Uri uri = Uri.parse(mapImageSpec);
                    drawable = FileUtils.readDrawableFromUri(getActivity(), uri, 0, 0);
                } else {
                    // built-in resources
                    drawable = StringUtils.getDrawableResourceByName(mapImageSpec, getActivity());
                }
            }

            // nonexistent drawables fall back to a default drawable
            if ( drawable == null ) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.no_map);
            }
            mapImageView.setImageDrawable(drawable);
        }
    }

    /**
     * Opens the options page for the tapped object according to its container: areas, zones, doors
     * and outputs get their options page, and cams get a single-camera page with camIndex parsed
     * from the index.
     */
    public final void showObjectOptions(Map object) {
        String container = (String)object.get("container");
        String index = (String)object.get("index");

        String fragmentIdentifier = null;
        Bundle bundle = new Bundle();
        bundle.putString("title", (String)object.get("text"));
        bundle.putString("container", container);
        bundle.putString("index", index);

        if ( container.equals("areas") ) {
            fragmentIdentifier = "showAreaOptions";
        }
        if ( container.equals("zones") ) {
            fragmentIdentifier = "showZoneOptions";
        }
        if ( container.equals("doors") ) {
            fragmentIdentifier = "showDoorOptions";
        }
        if ( container.equals("outputs") ) {
            fragmentIdentifier = "showOutputOptions";
        }
        if ( container.equals("cams") ) {
            bundle.putInt("camIndex", Integer.parseInt(index));
            fragmentIdentifier = "showSingleCam";
        }

        // Any other container leaves the identifier null; nothing is shown unless FragmentUtils
        // returns a fragment. The activity must be a MainActivity.
        Fragment fragment = FragmentUtils.fragmentForIdentifier(fragmentIdentifier, bundle, getActivity());
        if ( fragment != null ) {
            ((MainActivity)getActivity()).showFragment(fragment, fragmentIdentifier);
        }
    }

    public void setupActionBar() {
        if ( floorTitle != null ) {
            // floorTitle is passed through StringUtils.getStringResourceByName before it becomes
            // the activity title.
            String title = StringUtils.getStringResourceByName(floorTitle, getActivity());
            getActivity().setTitle(title);
        }
    }

    /**
     * Distance between the first two pointers; for example, (0, 0) and (3, 4) give 5. The event
     * needs at least two pointers.
     */
    public final float spacingOf(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers into point; for example, (100, 200) and (300,
     * 400) give (200, 300).
     */
    public final void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
