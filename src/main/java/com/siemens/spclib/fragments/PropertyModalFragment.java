/*
 * Shows a modal screen of editable properties for one configured view. onCreate reads the fragment
 * arguments and uses the identifier to look up a configuration map. onCreateView has an
 * ExtendedPropertyListAdapter build every row and adds the rows straight into a scroll container.
 * The options menu holds one apply entry, which calls a configured method on that adapter by name.
 * As the editor action listener, the fragment closes the screen on the keyboard's Done action; it
 * shows the keyboard on resume and hides it on pause.
 */
package com.siemens.spclib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.siemens.spclib.R;
import com.siemens.spclib.adapters.ExtendedPropertyListAdapter;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.Map;

public class PropertyModalFragment extends Fragment implements TextView.OnEditorActionListener {
    /**
     * Configuration map for this identifier, read in onCreate for the property list and the apply
     * settings.
     */
    public Map<String, Map> viewIdentifier;
    public String identifier;
    public String title;
    public String container;
    public String index;
    public String propertyList;
    public ExtendedPropertyListAdapter propertyListAdapter;
    public String applyTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set before the fragment is created, or this throws.
        identifier = this.getArguments().getString("identifier");
        viewIdentifier = JsonUtils.getViewIdentifierForIdentifier(identifier);
        propertyList = MapUtils.getStringProperty(viewIdentifier, "propertyList");
        title = this.getArguments().getString("title");
        container = this.getArguments().getString("container");
        index = this.getArguments().getString("index");
        applyTitle = MapUtils.getStringProperty(viewIdentifier, "applyTitle");
        // The configuration has no apply title, so the generic save text is used.
        if (null == applyTitle) {
            applyTitle = this.getString(R.string.str_save);
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Handles options menu for modals (creates and handles the apply entry).
     *
     * @param menu Menu to create the options menu for.
     * @param inflater Inflater for the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so that only the modal's own entries are shown.
        menu.clear();
        inflater.inflate(R.menu.modal, menu);
        // applyTitle is passed as a resource name, and StringUtils looks up the text for it.
        menu.findItem(R.id.menu_apply).setTitle(StringUtils.getStringResourceByName(applyTitle, getActivity()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The adapter is created only here, so the apply handler needs the view to have been
        // created first.
        propertyListAdapter = new ExtendedPropertyListAdapter(this, propertyList, title, container, index);

        View view = inflater.inflate(R.layout.fragment_dialog, parent, false);

        LinearLayout scrollContainer = (LinearLayout) view.findViewById(R.id.scroll_container);
        // Every row is built at once, each with a null convertView, so no row view is reused.
        for (int i = 0; i < propertyListAdapter.getCount(); i++) {
            scrollContainer.addView(propertyListAdapter.getView(i, null, scrollContainer));
        }

        return view;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only Done is handled, and it acts like Back. Returning false for other actions leaves
        // them to the default handling.
        if (EditorInfo.IME_ACTION_DONE == i) {
            Activity activity = getActivity();
            activity.onBackPressed();

            return true;
        }

        return false;
    }

    /**
     * Handles the press of a options menu entry.
     *
     * @param item That has been pressed.
     * @return The result of the superclass implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_apply) {
            // The configured name must match a public method with no parameters on the adapter's
            // class.
            String callbackName = MapUtils.getStringProperty(viewIdentifier, "applySelector");
            try {
                Method method = propertyListAdapter.getClass().getMethod(callbackName);
                method.invoke(propertyListAdapter);
            } catch (Exception e) {
                Log.e("SPC", "Exception in applySelector method " + callbackName + ": " + e.toString());
            }
        }

        // The superclass result is returned even when the apply entry was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        View rootView = getView();
        Activity activity = getActivity();
        DisplayUtils.hideKeyboard(rootView, activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        Window window = activity.getWindow();
        // The keyboard is requested visible, and the window resizes so the fields can stay above
        // it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public interface PropertyListDialogListener {
        void onFinishPropertyListDialog();
    }
}
