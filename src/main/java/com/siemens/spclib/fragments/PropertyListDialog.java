/*
 * Shows a property list as a modal alert dialog instead of a list screen. onCreate reads
 * identifier, title, container and index from the arguments and looks up the property-list name,
 * then onCreateDialog builds an ExtendedPropertyListAdapter and lays out all of its rows once
 * inside a scroll container. Save calls the adapter's save and Cancel calls its cancel, while the
 * keyboard's Done action dismisses the dialog without calling either.
 */
package com.siemens.spclib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.siemens.spclib.R;
import com.siemens.spclib.adapters.ExtendedPropertyListAdapter;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.Map;

public class PropertyListDialog extends DialogFragment implements TextView.OnEditorActionListener {

    public String identifier;
    public String title;
    public String container;
    public String index;
    public String propertyListName;
    public Map<String, Map> viewIdentifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        identifier = arguments.getString("identifier");
        viewIdentifier = JsonUtils.getViewIdentifierForIdentifier(identifier);
        propertyListName = MapUtils.getStringProperty(viewIdentifier, "propertyList");
        title = arguments.getString("title");
        container = arguments.getString("container");
        index = arguments.getString("index");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new adapter is built each time the dialog is created; it is final so both button
        // listeners use the same instance.
        final ExtendedPropertyListAdapter adapter = new ExtendedPropertyListAdapter(this, propertyListName, title, container, index);

        View v = View.inflate(getActivity(), R.layout.fragment_dialog, null);
        LinearLayout scrollContainer = (LinearLayout) v.findViewById(R.id.scroll_container);
        // Every row is created up front and added in adapter order, with no view recycling.
        for (int i = 0; i < adapter.getCount(); i++) {
            scrollContainer.addView(adapter.getView(i, null, scrollContainer));
        }

        // The title argument is a resource name resolved to display text.
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringUtils.getStringResourceByName(title, getActivity()))
                .setView(v)

                // add buttons
                .setPositiveButton(R.string.str_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                adapter.save();
                            }
                        }
                )
                .setNegativeButton(R.string.str_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                adapter.cancel();
                            }
                        }
                )
                .create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed: it dismisses the dialog without calling save or cancel
        // on the adapter, and other actions return false so the editor handles them.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dismiss();
            return true;
        }
        return false;
    }

    public interface PropertyListDialogListener {
        public void onFinishPropertyListDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown on every resume, not only when the dialog first opens.
        DisplayUtils.showKeyboard(getActivity());
    }
}
