/*
 * Shows a small popup with two play buttons that open either the stored or the live verification
 * view for the zone of an alarm. The alarm index comes from the "itemId" argument, and
 * "posX"/"posY" may place the popup. A click looks up the alarm, then its zone, and builds a
 * fragment with the zone's title, container and index. MainActivity then shows that fragment, and
 * the dialog is dismissed.
 */
package com.siemens.spclib.fragments;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.utils.FragmentUtils;

import java.util.Map;

public class VerificationDialogFragment extends DialogFragment {

    /**
     * Helper method to call the showItemFragment method from
     * inner class clicked listener.
     *
     * @param fragmentIdentifier identifier which specifies the destination fragment
     */
    static public void showItemFragmentFor(VerificationDialogFragment fragment, String fragmentIdentifier) {
        // Takes the dialog explicitly so the anonymous click listeners can reach the instance
        // method.
        fragment.showItemFragment(fragmentIdentifier);
    }

    /**
     * The method shows a sub fragment for the zone of the alarm given by the "itemId" argument.
     * The sub fragment gets the title, the container and the index of that zone as arguments.
     *
     * @param fragmentIdentifier identifier which specifies the destination fragment
     */
    public final void showItemFragment(String fragmentIdentifier) {

        // Without "itemId" nothing is opened, yet the click handlers still dismiss the dialog.
        if (getArguments().containsKey("itemId")) {
            int alarmIndex = getArguments().getInt("itemId");

            // Get the whole alarm entry.
            Map alarmItem = AppModel.getInstance().getCurrentModel().alarmWithIndex(alarmIndex);
            // The alarm's "VZONE" value is a String parsed as the zone index, so a missing or
            // non-numeric value throws NumberFormatException.
            if (alarmItem != null) {

                // Find a zone which has the index.
                Map zoneForItem = AppModel.getInstance().getCurrentModel().vzoneWithIndex(Integer.valueOf((String) alarmItem.get("VZONE")));

                if (zoneForItem != null) {
                    // For a zone whose index is "3", the new fragment gets the zone's text as
                    // title, container "vzones" and index "3".
                    Bundle extras = new Bundle();
                    extras.putString("title", (String)zoneForItem.get("text"));
                    extras.putString("container", "vzones");
                    extras.putString("index", (String)zoneForItem.get("index"));

                    // Generate the fragment.
                    Fragment frag = FragmentUtils.fragmentForIdentifier(fragmentIdentifier, extras, getActivity());
                    // If no fragment is produced for the identifier, the click only dismisses the
                    // dialog.
                    if (frag != null) {
                        ((MainActivity)getActivity()).showFragment(frag, fragmentIdentifier);
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog builds the dialog, so that it has no
        // title bar; theme 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent because the dialog window hosts the view.
        View view = inflater.inflate(R.layout.popup_output_dialog, null, false);

        // --- Off

        ViewGroup offContainer = (ViewGroup)view.findViewById(R.id.offContainer);

        // Both containers use the same ids, so each lookup is scoped to its own container rather
        // than the whole view, which would return the first match twice.
        TextView statusLabel = (TextView) offContainer.findViewById(R.id.statusLabel);
        statusLabel.setText(R.string.str_view_data);

        ImageButton offImage = (ImageButton) offContainer.findViewById(R.id.framedIconButton);

        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of large_play.
        Drawable imgIconPlay = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.large_play).mutate());
        DrawableCompat.setTint(imgIconPlay,ContextCompat.getColor(getContext(), R.color.body_font_color));
        offImage.setImageDrawable((imgIconPlay));
        offImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zone view is opened before dismiss, while getActivity() still returns the
                // host activity.
                showItemFragmentFor(VerificationDialogFragment.this, "showVerificationData");
                dismiss();
            }
        });

        // --- On

        ViewGroup onContainer = (ViewGroup)view.findViewById(R.id.onContainer);

        TextView statusOnLabel = (TextView) onContainer.findViewById(R.id.statusLabel);
        statusOnLabel.setText(R.string.str_view_live);

        ImageButton onImage = (ImageButton) onContainer.findViewById(R.id.framedIconButton);

        // Built separately from the first icon so each button has its own mutated, tinted
        // drawable.
        Drawable imgIconPlayOn = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.large_play).mutate());
        DrawableCompat.setTint(imgIconPlayOn,ContextCompat.getColor(getContext(), R.color.body_font_color));
        onImage.setImageDrawable((imgIconPlayOn));
        onImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemFragmentFor(VerificationDialogFragment.this, "showVerificationLive");
                dismiss();
            }
        });

        // Initialize with given position parameter to place the popup window.
        if (getArguments().containsKey("posX") || getArguments().containsKey("posY")) {
            // The dialog already exists here because DialogFragment creates it before
            // onCreateView.
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.TOP | Gravity.LEFT);

            WindowManager.LayoutParams params = window.getAttributes();
            // A key that is missing reads as 0, so posX=120 alone places the popup at (120, 0)
            // from the top-left corner.
            params.x = getArguments().getInt("posX");
            params.y = getArguments().getInt("posY");
            window.setAttributes(params);
        }

        return view;
    }
}
