/*
 * Drives the demo site's map tab under Robolectric with native graphics. Each test reaches a floor
 * list through openMaps, edits floors through the list's action mode, and then places objects on a
 * floor plan by replaying the drag events that a pressed SiteObjectButton starts. Results are read
 * both from the views and from the floor maps stored in the current model's site settings, so an
 * assertion covers what is stored as well as what is shown. openMaps must run first because it
 * sets controller and main, which top, width and picture read.
 */
package com.siemens.spclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.components.SiteObjectButton;
import com.siemens.spclib.fragments.FloorplanFragment;
import com.siemens.spclib.fragments.FloorplanListViewFragment;
import com.siemens.spclib.fragments.SiteTabPagerFragment;
import com.siemens.spclib.model.AppModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J9: the demo site's maps tab, its floor list in edit mode, and a floor plan's placed objects. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorplanTest extends AppTestCase {

    /**
     * Held so the test can pause and resume the activity around the gallery result; only openMaps
     * sets it.
     */
    ActivityController<MainActivity> controller;
    /**
     * Set by openMaps; the instance helpers read it, so none of them may run before openMaps.
     */
    MainActivity main;

    /**
     * Walks floors through add, rename, image import, image reset, reorder and delete, then places
     * one object and opens a placed zone's options.
     */
    @Test
    public void editFloorsAndPlaceObjects() throws Exception {
        FloorplanListViewFragment maps = openMaps();
        ListView floors = maps.getListView();
        assertEquals(Arrays.asList("Ground floor"), titles(floors));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // The toolbar's edit item has started the action mode that action() drives; the added
        // floor goes in before the existing one, so "Floor 2" is row 0.
        action(maps, R.id.menu_add);
        assertEquals(Arrays.asList("Floor 2", "Ground floor"), titles(floors));
        // In edit mode a row click ticks the row, so the rename applies to row 0.
        check(floors, 0);
        action(maps, R.id.menu_edit_name);
        // The rename prompt is the latest alert dialog, and its custom view is the name field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Cellar");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Arrays.asList("Cellar", "Ground floor"), titles(floors));

        // The picker covers the app, and its result arrives before the app resumes.
        action(maps, R.id.menu_gallery);
        // Robolectric records the picker intent instead of starting it; pausing before the result
        // and resuming after it mimics the picker covering the app.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        controller.pause();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture()));
        controller.resume();
        idle(0);
        // The 1600 px picture is stored 1400 px wide, and its preview at 700 px, half of that.
        assertEquals(1400, width(floor(0).get("mapImage")));
        assertEquals(700, width(floor(0).get("mapImagePreview")));
        // A fresh row view from the adapter shows the preview as it is now stored.
        ImageView preview = floors.getAdapter().getView(0, null, floors).findViewById(R.id.mapImageView);
        assertEquals(700, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // Leaving the app ended edit mode.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // Edit mode ended while the activity was paused, so the row is ticked again before the
        // image reset.
        check(floors, 0);
        action(maps, R.id.menu_default_image);
        // The default image leaves both image entries of the floor map null.
        assertNull(floor(0).get("mapImage"));
        assertNull(floor(0).get("mapImagePreview"));

        // A long press lifts the first row, and moving it down past the second swaps them.
        float x = floors.getWidth() / 2f, y = floors.getChildAt(0).getHeight() / 2f;
        // The touch starts at the middle of the first row; holding it for 1000 ms makes it a long
        // press that lifts the row.
        floors.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        idle(1000);
        // Moves in 20 px steps to twice the row height below the start; with a 100 px row the
        // finger passes 20, 40 and so on up to 200 px, beyond the whole second row.
        for (int dy = 20; dy <= floors.getChildAt(0).getHeight() * 2; dy += 20) {
            floors.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + dy));
            idle(10);
        }
        // The release is at the starting point; the swap was made during the moves.
        floors.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        idle(500);
        assertEquals(Arrays.asList("Ground floor", "Cellar"), titles(floors));
        // The tick stays on the first row; it is taken off there and put on the second.
        check(floors, 0);
        // After these two clicks only the second row, Cellar, is ticked, so the delete removes it.
        check(floors, 1);
        action(maps, R.id.menu_delete);
        assertEquals(Arrays.asList("Ground floor"), titles(floors));
        // Ending the action mode makes a row click open the floor instead of ticking it.
        maps.actionMode.finish();

        // The demo settings place area 1 and zone 1; the other eight objects wait in the row.
        FloorplanFragment plan = openFloor(floors);
        // placed counts only the SiteObjectButton children of mapContainer.
        assertEquals(2, placed(plan).size());
        assertEquals(8, plan.unplacedItemsContainer.getChildCount());
        press((SiteObjectButton) plan.unplacedItemsContainer.getChildAt(0));
        // The first waiting object is area 2, as the keys below show; a drop at the centre of the
        // image stores 0.5 on both axes.
        dragTo(plan, plan.mapImageView, plan.mapImageView.getWidth() / 2f, plan.mapImageView.getHeight() / 2f);
        assertEquals("0.5", floor(0).get("mapX-areas-2"));
        assertEquals("0.5", floor(0).get("mapY-areas-2"));

        // Back and reopen checks that the plan is rebuilt from the stored settings: 2 + 1 = 3
        // placed and 8 - 1 = 7 waiting.
        main.onBackPressed();
        idle(0);
        plan = openFloor(maps.getListView());
        assertEquals(3, placed(plan).size());
        assertEquals(7, plan.unplacedItemsContainer.getChildCount());

        // A tap on zone 1 opens its options.
        SiteObjectButton zone = placedAt(plan, 0.3f);
        // A down and an up with no wait between them stay under the hold that starts a drag, so
        // the button takes them as a tap.
        zone.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        zone.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        idle(0);
        // The options screen now on top carries its identifier and the zone index in its
        // arguments.
        assertEquals("showZoneOptions", top().getArguments().getString("identifier"));
        assertEquals("1", top().getArguments().getString("index"));
    }

    /**
     * A drop stores the point on the map image, kept 4 % inside its edges; a drop on the row of
     * unplaced objects removes the position and puts the object back in the row.
     */
    @Test
    public void dropStaysOnMapAndRowDropUnplaces() throws Exception {
        // Without a drop on any target, DRAG_ENDED with result false returns the pressed button to
        // the map, so two stay placed.
        FloorplanFragment plan = openFloor(openMaps().getListView());
        // Released outside any drop target, the object is back on the map.
        press(placedAt(plan, 0.3f));
        ClipDescription description = new ClipDescription("SiteObject", new String[0]);
        View root = plan.mapImageView.getRootView();
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, description, null));
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setClipDescription(description).setResult(false).build());
        idle(0);
        assertEquals(2, placed(plan).size());

        // The button is looked up again by its relative x before the second press.
        SiteObjectButton zone = placedAt(plan, 0.3f);
        press(zone);
        // Pressing takes the button off its parent while it is dragged.
        assertNull(zone.getParent());
        // A drop on the waiting row deletes both map keys; placed goes from 2 to 1 and waiting
        // from 8 to 9, with the returned object first and visible.
        dragTo(plan, plan.unplacedItemsContainer, 1, 1);
        assertFalse(floor(0).containsKey("mapX-zones-1"));
        assertFalse(floor(0).containsKey("mapY-zones-1"));
        assertEquals(1, placed(plan).size());
        assertEquals(9, plan.unplacedItemsContainer.getChildCount());
        assertEquals(View.VISIBLE, plan.unplacedItemsContainer.getChildAt(0).getVisibility());

        // The map view's top left corner is on the image's left edge, above the fitted image.
        press((SiteObjectButton) plan.unplacedItemsContainer.getChildAt(1));
        // A drop on the view's corner, 0 and 0, is kept 0.04 from the edges on both axes.
        dragTo(plan, plan.mapImageView, 0, 0);
        assertEquals("0.04", floor(0).get("mapX-areas-2"));
        assertEquals("0.04", floor(0).get("mapY-areas-2"));
    }

    /** As start(), keeping the controller; then opens the demo site's maps tab. */
    FloorplanListViewFragment openMaps() throws Exception {
        // The splash activity starts MainActivity after 1600 ms; its recorded intent is replayed
        // through an ActivityController so the test can pause and resume it.
        Activity splash = launch();
        idle(1600);
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        idle(0);
        ListView sites = top().getView().findViewById(android.R.id.list);
        // The demo site is the last row of the sites list; its position also serves as the item
        // id.
        int demo = sites.getCount() - 1;
        sites.performItemClick(sites.getAdapter().getView(demo, null, sites), demo, demo);
        idle(1100);
        SiteTabPagerFragment site = (SiteTabPagerFragment) top();
        // Tab 4 is the maps tab, and instantiateItem returns the pager's page for that position.
        site.tabStrip.getTabAt(4).view.performClick();
        idle(0);
        return (FloorplanListViewFragment) site.viewPager.getAdapter().instantiateItem(site.viewPager, 4);
    }

    /**
     * The fragment in the main container is the screen now shown.
     */
    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the first floor. */
    FloorplanFragment openFloor(ListView floors) {
        // getChildAt(0) is the laid-out first row, passed as the clicked view.
        floors.performItemClick(floors.getChildAt(0), 0, floors.getItemIdAtPosition(0));
        idle(0);
        return (FloorplanFragment) top();
    }

    static void action(FloorplanListViewFragment maps, int id) {
        // actionMode exists only while edit mode is on, so the toolbar's edit item must be tapped
        // first.
        maps.actionMode.getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    static void check(ListView floors, int position) {
        // In edit mode this toggles the row's tick instead of opening the floor.
        floors.performItemClick(floors.getChildAt(position), position, floors.getItemIdAtPosition(position));
        idle(0);
    }

    static List<String> titles(ListView floors) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < floors.getCount(); i++) {
            // getView with no view to reuse builds a row each time, so titles follow the adapter's
            // current order.
            titles.add(((TextView) floors.getAdapter().getView(i, null, floors).findViewById(R.id.titleField)).getText().toString());
        }
        return titles;
    }

    /** The floor as stored in the demo site settings. */
    static Map floor(int index) {
        // Each floor map holds its image URIs under mapImage and mapImagePreview and object
        // positions under keys such as mapX-areas-2.
        return (Map) ((List) AppModel.getInstance().getCurrentModel().siteSettings().get("floors")).get(index);
    }

    int width(Object uri) throws Exception {
        // Opens the stored URI through the content resolver and decodes it to read the pixel
        // width.
        return BitmapFactory.decodeStream(main.getContentResolver().openInputStream(Uri.parse((String) uri))).getWidth();
    }

    /** A picture in the gallery, larger than a map. */
    Uri picture() throws Exception {
        // A 1600 by 1600 blue PNG in the cache directory, wider than the 1400 px that a stored map
        // keeps.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static List<SiteObjectButton> placed(FloorplanFragment plan) {
        List<SiteObjectButton> buttons = new ArrayList<>();
        for (int i = 0; i < plan.mapContainer.getChildCount(); i++) {
            // Only SiteObjectButton children are placed objects; any other child is skipped.
            if (plan.mapContainer.getChildAt(i) instanceof SiteObjectButton) {
                buttons.add((SiteObjectButton) plan.mapContainer.getChildAt(i));
            }
        }
        return buttons;
    }

    static SiteObjectButton placedAt(FloorplanFragment plan, float relativeX) {
        for (SiteObjectButton button : placed(plan)) {
            // Exact float equality, so the caller must pass the stored value itself, such as 0.3f.
            if (button.getRelativeX() == relativeX) {
                return button;
            }
        }
        throw new AssertionError("nothing placed at " + relativeX);
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Holds a button until its drag starts. */
    static void press(SiteObjectButton button) {
        // A touch at 1 and 1, inside the button, held 200 ms, starts the drag and sets
        // plan.draggedObject.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        idle(200);
    }

    /**
     * The platform's part of the drag that the pressed button started: it carries the dragged
     * object's clip over the window to a point of the target view and drops it there.
     */
    static void dragTo(FloorplanFragment plan, View target, float x, float y) {
        // The clip carries the dragged object's container and then its index as two text items.
        Map object = plan.draggedObject;
        ClipData clip = new ClipData("SiteObject", new String[0], new ClipData.Item((String) object.get("container")));
        clip.addItem(new ClipData.Item((String) object.get("index")));
        int[] at = new int[2];
        // The target's place in the window is added, so x and y are relative to the target.
        target.getLocationInWindow(at);
        View root = target.getRootView();
        // All four events go to the root view so they reach the target through the view tree; only
        // the drop carries the clip data.
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, clip.getDescription(), null));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, at[0] + x, at[1] + y, clip.getDescription(), null));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DROP, at[0] + x, at[1] + y, clip.getDescription(), clip));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, clip.getDescription(), null));
        idle(0);
    }

    static DragEvent drag(int action, float x, float y, ClipDescription description, ClipData clip) {
        // Every event reports result true; a drag that ends without a drop needs its own ended
        // event with false.
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setClipDescription(description).setClipData(clip).setResult(true).build();
    }
}
