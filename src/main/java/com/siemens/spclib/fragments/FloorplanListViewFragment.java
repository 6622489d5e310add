/*
 * Lists the floors of the current site's settings, each as a preview image and a title, and lets
 * the user edit them in a contextual action mode. The floors are a List of Maps under the "floors"
 * key of siteSettings, which refreshItems fetches from AppModel's current model. Every edit
 * changes that list in place, writes the whole map back with setSiteSettings and then notifies the
 * adapter. The edit menu item calls startEditMode, which switches the DynamicListView to multiple
 * choice and movable rows, and clearSelection reverses that. Outside edit mode, clicking a row
 * opens the floorplan for that index.
 */
package com.siemens.spclib.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.components.DynamicListView;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.FileUtils;
import com.siemens.spclib.utils.FragmentUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloorplanListViewFragment extends ListFragment {

    public static final int MAP_IMAGE_SIDE_LENGTH = 1400;
    /**
     * In this class only the half value, 700, is used, as the width and height passed when
     * decoding preview images from URIs.
     */
    public static final int MAP_PREVIEW_IMAGE_SIDE_LENGTH = MAP_IMAGE_SIDE_LENGTH / 2;
    /**
     * Holds the same object as getListView(), cast. It is set in onActivityCreated and nulled in
     * onDestroyView, so the methods that check it for null may run while no view exists.
     */
    public DynamicListView dynamicListView;
    /**
     * Raw map shared with the adapter. It is null when the current model has no site settings, and
     * in that case the adapter reports zero rows.
     */
    public Map siteSettings;
    /**
     * Non-null only while the contextual mode is shown; onDestroyActionMode resets it.
     */
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            getActivity().getMenuInflater().inflate(R.menu.floorplan_contextual, menu);
            return true;
        }

        // Called to refresh the action mode boxes in case the selected items change
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            boolean ret = false;
            // Actions on one floor (default image, gallery, rename) show only when exactly one row
            // is checked, while delete shows for one or more. For example, with two rows checked
            // only delete remains. The method runs again through invalidate() after each row click
            // in edit mode.
            int itemsChecked = dynamicListView.getCheckedItemCount();

            if (menu.findItem(R.id.menu_default_image) != null) {
                menu.findItem(R.id.menu_default_image).setVisible(itemsChecked == 1);
                ret = true;
            }

            if (menu.findItem(R.id.menu_gallery) != null) {
                menu.findItem(R.id.menu_gallery).setVisible(itemsChecked == 1);
                ret = true;
            }

            if (menu.findItem(R.id.menu_edit_name) != null) {
                menu.findItem(R.id.menu_edit_name).setVisible(itemsChecked == 1);
                ret = true;
            }

            if (menu.findItem(R.id.menu_delete) != null) {
                menu.findItem(R.id.menu_delete).setVisible(itemsChecked >= 1);
                ret = true;
            }

            // Return false if nothing is done
            return ret;
        }

        // Called when the user selects a contextual menu boxes
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int id = item.getItemId();

            if (id == R.id.menu_delete) {
                deleteFloors();
                // Invalidating makes onPrepareActionMode recompute visibility. After deleteFloors
                // clears the choices the count is zero, so delete is hidden.
                mode.invalidate();
                return true;
            }

            if (id == R.id.menu_add) {
                addFloor();
                return true;
            }

            if (id == R.id.menu_gallery) {
                pickImageForFloor();
                return true;
            }

            if (id == R.id.menu_default_image) {
                clearFloorMapImages();
                return true;
            }

            if (id == R.id.menu_edit_name) {
                editFloorTitle();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Cleared before clearSelection runs, so that clearSelection's actionMode check does
            // not finish this mode a second time.
            actionMode = null;

            clearSelection();
        }
    };

    /**
     * Leaves edit mode: finishes the action mode if there is one, then puts the list back into
     * no-choice mode with fixed rows. onDestroyActionMode nulls actionMode before calling back
     * here, so the nested call skips finish() and only resets the list again.
     */
    public final void clearSelection() {
        if(actionMode != null) {
            actionMode.finish();
        }
        if(dynamicListView!=null) {
            dynamicListView.clearChoices();
            dynamicListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            dynamicListView.setMovable(false);
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Inserts an empty floor Map at the first checked row, or at the top when no row is checked.
     * Example: with rows 2 and 4 checked, the first true entry has key 2, so the new floor becomes
     * row 2 and the old row 2 moves to 3. Default titles count down from the list size, so the
     * default name of each row above the insertion point rises by one.
     */
    public final void addFloor() {

        if (siteSettings != null) {
            int index = 0;

            SparseBooleanArray positions = dynamicListView.getCheckedItemPositions();
            if (dynamicListView.getCheckedItemCount() > 0) {
                // The positions array can hold false entries for unchecked rows, so the code looks
                // up the first true value instead of taking keyAt(0).
                index = positions.keyAt(positions.indexOfValue(true));
            }
            List floors = (List) siteSettings.get("floors");
            floors.add(index, new HashMap());
            siteSettings.put("floors", floors);

            // Save data
            AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);

            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Removes both image keys of the checked floor, so getView falls back to the no_map drawable.
     * Nothing happens when no row is checked.
     */
    public final void clearFloorMapImages() {

        SparseBooleanArray positions = dynamicListView.getCheckedItemPositions();
        int valueIndex = positions.indexOfValue(true);

        if (valueIndex >= 0) {

            int index = positions.keyAt(valueIndex);

            List floors = (List) siteSettings.get("floors");
            Map floor = (Map) floors.get(index);
            floor.remove("mapImage");
            floor.remove("mapImagePreview");

            // Save data
            AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);

            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    public final void deleteFloors() {

        List floors = (List) siteSettings.get("floors");
        int size = floors.size();

        // Walks from the end so that removing an entry does not shift the indices still to be
        // tested. For example, with rows 1 and 3 of five checked, row 3 is removed first and row 1
        // is still at index 1.
        for (int i = size - 1; i >= 0; i--) {
            if (dynamicListView.isItemChecked(i)) {
                floors.remove(i);
            }
        }

        // Save data
        AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);

        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

        // After removal the old checked positions would point at different floors, so they are
        // dropped.
        dynamicListView.clearChoices();
    }

    /**
     * Clears old choices, starts the contextual action bar with actionModeCallback, then turns on
     * multiple choice and row dragging in DynamicListView.
     */
    public final void startEditMode() {
        // Start the CAB using the ActionMode.Callback defined above
        dynamicListView.clearChoices();
        actionMode = getActivity().startActionMode(actionModeCallback);
        dynamicListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        dynamicListView.setMovable(true);
    }

    /**
     * Opens a rename dialog for the first checked floor. The dialog is not cancelable, so only its
     * two buttons close it.
     */
    public final void editFloorTitle() {

        SparseBooleanArray positions = dynamicListView.getCheckedItemPositions();
        int valueIndex = positions.indexOfValue(true);

        if (valueIndex >= 0) {

            int index = positions.keyAt(valueIndex);
            List floors = (List) siteSettings.get("floors");
            final Map floor = (Map) floors.get(index);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set up the input
            final EditText input = new EditText(getActivity());
            String title = (String) floor.get("mapTitle");
            // The default name counts down from the top. With three floors, index 0 gets str_floor
            // followed by 3 and index 2 gets it followed by 1. It is shown as the hint whenever no
            // custom title is stored.
            String floorName = getString(R.string.str_floor) + " " + ((floors.size()) - index);
            input.setText(title);
            input.setHint(floorName);
            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            builder.setView(input);

            // Set up the buttons
            builder.setCancelable(false);
            builder.setTitle(R.string.str_change_name);
            builder.setPositiveButton(R.string.str_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String floorTitle = input.getText().toString();

                    // An empty entry removes the custom title, so the row shows its counted
                    // default name again.
                    if (floorTitle.length() == 0) {
                        floor.remove("mapTitle");
                    } else {
                        floor.put("mapTitle", floorTitle);
                    }

                    AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.create().show();

            DisplayUtils.showKeyboard(getActivity());
        }
    }

    /**
     * Starts the system image picker for the first checked floor. Nothing happens when no row is
     * checked.
     */
    public final void pickImageForFloor() {

        SparseBooleanArray positions = dynamicListView.getCheckedItemPositions();
        int valueIndex = positions.indexOfValue(true);

        if (valueIndex >= 0) {

            final int index = positions.keyAt(valueIndex);

            // Switch off Time Out Timer during image selection
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonApplication.getInstance().stopActivityTransitionTimer();
                }
            }, 500);

            Bundle resultBundle = new Bundle();
            // The floor index is passed to the activity as "itemId", because the picker result
            // comes back to the activity under ACTIVITY_RESULT_PICK_IMAGE_FOR_MAP and not to this
            // fragment.
            resultBundle.putInt("itemId", index);
            ((MainActivity) getActivity()).setResultBundle(resultBundle);

            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            pickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            try {
                getActivity().startActivityForResult(pickIntent, MainActivity.ACTIVITY_RESULT_PICK_IMAGE_FOR_MAP);
            } catch (ActivityNotFoundException e) {
                // On a device with no picker, the failure is only logged and the selection stays
                // as it was.
                Log.e("SPC","Device does not provide image picker");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The layout must supply a DynamicListView as its list, or this cast fails.
        dynamicListView = (DynamicListView) getListView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loads site settings before the adapter exists; refreshItems skips the notification while
        // no adapter is set.
        refreshItems();
        setListAdapter(new FloorplanListAdapter());

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Add this menu only if it has never been added
        if (menu.findItem(R.id.menu_edit) == null) {
            inflater.inflate(R.menu.floorplan, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_floorplan_list, container, false);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        dynamicListView = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Outside edit mode a click opens the floorplan at that position. In edit mode the click
        // toggles the row's check, and invalidating the action mode updates which actions are
        // visible.
        if (l.getChoiceMode() == ListView.CHOICE_MODE_NONE) {

            Bundle bundle = new Bundle();
            bundle.putInt("floorIndex", position);
            Fragment fr = FragmentUtils.fragmentForIdentifier("showFloorplan", bundle, getActivity());

            if (fr != null) {
                ((MainActivity) getActivity()).showFragment(fr, "showFloorplan");
            }
        }
        else if(actionMode!=null) {
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_edit) {
            startEditMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Leaving the screen always ends edit mode and drops the selection.
        clearSelection();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads siteSettings from the current model on every resume. It then sets the activity
        // title from the string resource named by the "title" argument, when that argument is
        // present.
        refreshItems();
        String titleString = getArguments().getString("title");
        if (titleString != null) {
            getActivity().setTitle(StringUtils.getStringResourceByName(titleString, getActivity()));
        }
    }

    public final void refreshItems() {

        // The reference is replaced, so any map held before is no longer used by this fragment or
        // its adapter.
        siteSettings = AppModel.getInstance().getCurrentModel().siteSettings();

        if (siteSettings != null) {
            // A floors value that is not a List, such as a String, is removed so that the null
            // check below replaces it. A valid list, even an empty one, is kept.
            if (!(siteSettings.get("floors") instanceof List)) {
                siteSettings.remove("floors");
            }
            // If site settings does not contain a non-null floors list,
            // create a floors list holding one empty floor
            if (siteSettings.get("floors") == null) {
                Map dictionary = new HashMap();
                List list = new ArrayList();

                list.add(dictionary);
                siteSettings.put("floors", list);

                // Saved at once so the model also holds the one-floor default.
                AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);
            }
        }

        if (getListAdapter() != null) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page ends edit mode. The null check keeps this from touching a view that has
        // already been destroyed.
        if(!isVisibleToUser && dynamicListView!=null) {
            clearSelection();
        }
    }

    /**
     * Serves rows straight from the enclosing fragment's floors list, and implements Swappable so
     * that dragging rows reorders that same list.
     */
    public class FloorplanListAdapter extends BaseAdapter implements DynamicListView.Swappable {

        /**
         * Maps each image string to its loaded drawable, with "" as the key for the no_map
         * fallback. Entries are never removed while the adapter exists.
         */
        public Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();

        @Override
        public int getCount() {
            // Returns zero rows while no site settings are loaded. Otherwise it relies on
            // refreshItems having left a List under floors.
            if(siteSettings!=null) return ((List)siteSettings.get("floors")).size();
            else return 0;
        }

        @Override
        public Object getItem(int position) {
            return ((List)siteSettings.get("floors")).get(position);
        }

        /**
         * The identity hash of the floor object serves as the item id.
         */
        @Override
        public long getItemId(int position) {

            // Returns -1 for any position outside the list.
            if(position >= 0 && position < getCount()) {
                return System.identityHashCode(getItem(position));
            }
            return -1L;
        }

        @Override
        public boolean hasStableIds() {

            return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row only if it is a floor layer row. Its activated state is reset
            // because a recycled row can still carry that state from another position.
            if (convertView == null || convertView.findViewById(R.id.mapImageView) == null) {

                convertView = View.inflate(getActivity(), R.layout.listitem_floorlayer, null);

            } else {
                convertView.setActivated(false);
            }

            List floors = (List) siteSettings.get("floors");
            final Map floor = (Map) floors.get(position);

            // resId is either an URL or a resource name
            String resId = (String) floor.get("mapImagePreview");

            // The preview image comes first; the full image is used only when no preview is
            // stored.
            if (resId == null) resId = (String) floor.get("mapImage");

            Drawable drawable = null;
            // All floors without any image share the "" key.
            String cacheKey = (resId != null ? resId : "");

            // if there is no caching entry for the current resource
            if ((drawable = this.drawableCache.get(cacheKey)) == null) {

                // if executed the first time, determine the drawable
                if (resId != null) {
                    if (resId.startsWith("content://") || resId.startsWith("file://")) {
                        drawable = FileUtils.readDrawableFromUri(getActivity(),
                                Uri.parse(resId),
                                MAP_PREVIEW_IMAGE_SIDE_LENGTH,
                                MAP_PREVIEW_IMAGE_SIDE_LENGTH);
                    } else {
                        drawable = StringUtils.getDrawableResourceByName(resId, getActivity());
                    }
                }

                // if none available: use the no-image
                if (drawable == null) {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.no_map);
                    // A failed load is stored under "" instead of its own key. That image string
                    // therefore misses the cache and is tried again on the next getView.
                    cacheKey = "";
                }

                this.drawableCache.put(cacheKey,drawable);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.mapImageView);
            imageView.setImageDrawable(drawable);

            String title = (String) floor.get("mapTitle");

            if (title == null) {
                // Same countdown as in the rename dialog: the last row is number 1.
                title = getString(R.string.str_floor) + " " + ((floors.size()) - position);
            }

            TextView textField = (TextView) convertView.findViewById(R.id.titleField);
            textField.setText(title);

            return convertView;
        }

        /**
         * DynamicListView method to swap items
         */
        @Override
        public void swapElements(int indexOne, int indexTwo) {

            // Swaps two entries in place and saves at once; the adapter is not notified here.
            List floors = (List) siteSettings.get("floors");
            Object o = floors.get(indexOne);
            floors.set(indexOne, floors.get(indexTwo));
            floors.set(indexTwo, o);

            AppModel.getInstance().getCurrentModel().setSiteSettings(siteSettings);
        }
    }
}
