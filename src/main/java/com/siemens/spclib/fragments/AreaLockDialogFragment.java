/*
 * Pops up a choice of four arm states (unset, partset A, partset B, fullset) for one area. The
 * area is looked up by the "itemId" argument in the current AppModel. An option is enabled when it
 * is the area's current status or appears among the area's "options" values; disabled options are
 * shown at half opacity and ignore taps. The icon of the current status is tinted with its status
 * colour. A tap submits that option's string together with the area map to the model and closes
 * the dialog. Optional "posX"/"posY" arguments place the window from the top-left.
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

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;

import java.util.ArrayList;
import java.util.Map;

public class AreaLockDialogFragment extends DialogFragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Called before super so the dialog it builds has no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_area_dialog, null, false);
        // Arguments must be set. Without "itemId", or when no area has that index, the layout is
        // returned with its default content.
        if (getArguments().containsKey("itemId")) {
            int areaIndex = getArguments().getInt("itemId");
            final Map area = AppModel.getInstance().getCurrentModel().areaWithIndex(areaIndex);
            if (area != null) {
                String areaStatus = (String) area.get("status");

                // The current status counts as enabled even if it is not listed as an option;
                // "status" must be present or equals throws.
                boolean unsetEnabled = area.get("status").equals("STR_UNSET");
                boolean fullsetEnabled = area.get("status").equals("STR_FULLSET");
                boolean partsetAEnabled = area.get("status").equals("STR_PARTSET_A");
                boolean partsetBEnabled = area.get("status").equals("STR_PARTSET_B");

                // Example: status "STR_PARTSET_A" with options [{value: "STR_UNSET"}] enables
                // unset and partset A, while partset B and fullset stay dimmed and disabled.
                // Unknown values are ignored; "options" must be present for the loop to run.
                ArrayList<Map> changeOptions = (ArrayList<Map>) area.get("options");

                for (Map changeOption : changeOptions) {
                    if (changeOption.get("value").equals("STR_UNSET")) {
                        unsetEnabled = true;
                    } else if (changeOption.get("value").equals("STR_FULLSET")) {
                        fullsetEnabled = true;
                    } else if (changeOption.get("value").equals("STR_PARTSET_A")) {
                        partsetAEnabled = true;
                    } else if (changeOption.get("value").equals("STR_PARTSET_B")) {
                        partsetBEnabled = true;
                    }
                }

                ViewGroup container;

                container = v.findViewById(R.id.unsetContainer);
                container.setAlpha(unsetEnabled ? 1f : 0.5f);
                ((TextView) container.findViewById(R.id.statusLabel)).setText(R.string.str_unset);
                ImageButton button = container.findViewById(R.id.framedIconButton);
                // mutate gives this button its own copy, so the tint does not spread to other uses
                // of the icon.
                Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.lock_unset_large).mutate());
                if (areaStatus.equals("STR_UNSET")) {
                    DrawableCompat.setTint(d, ContextCompat.getColor(getContext(), R.color.siteUnsetColor));
                } else {
                    // Clearing the tint list shows the icon in its own colours when it is not the
                    // current status.
                    DrawableCompat.setTintList(d, null);
                }
                button.setImageDrawable(d);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Submits the fixed status string; area is captured as final so the
                        // listener can use it later.
                        AppModel.getInstance().getCurrentModel().submitOption("STR_UNSET", area);
                        dismiss();
                    }
                });
                button.setEnabled(unsetEnabled);

                container = v.findViewById(R.id.partsetAContainer);
                container.setAlpha(partsetAEnabled ? 1f : 0.5f);
                ((TextView) container.findViewById(R.id.statusLabel)).setText(area.containsKey("PARTSETA_NAME") ? (String) area.get("PARTSETA_NAME") : getString(R.string.str_partset_a));
                button = container.findViewById(R.id.framedIconButton);
                d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.lock_partset_a_large).mutate());
                if (areaStatus.equals("STR_PARTSET_A")) {
                    DrawableCompat.setTint(d, ContextCompat.getColor(getContext(), R.color.sitePartsetColor));
                } else {
                    DrawableCompat.setTintList(d, null);
                }
                button.setImageDrawable(d);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppModel.getInstance().getCurrentModel().submitOption("STR_PARTSET_A", area);
                        dismiss();
                    }
                });
                button.setEnabled(partsetAEnabled);

                container = v.findViewById(R.id.partsetBContainer);
                container.setAlpha(partsetBEnabled ? 1f : 0.5f);
                ((TextView) container.findViewById(R.id.statusLabel)).setText(area.containsKey("PARTSETB_NAME") ? (String) area.get("PARTSETB_NAME") : getString(R.string.str_partset_b));
                button = container.findViewById(R.id.framedIconButton);
                d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.lock_partset_b_large).mutate());
                if (areaStatus.equals("STR_PARTSET_B")) {
                    DrawableCompat.setTint(d, ContextCompat.getColor(getContext(), R.color.sitePartsetColor));
                } else {
                    DrawableCompat.setTintList(d, null);
                }
                button.setImageDrawable(d);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppModel.getInstance().getCurrentModel().submitOption("STR_PARTSET_B", area);
                        dismiss();
                    }
                });
                button.setEnabled(partsetBEnabled);

                container = v.findViewById(R.id.fullsetContainer);
                container.setAlpha(fullsetEnabled ? 1f : 0.5f);
                ((TextView) container.findViewById(R.id.statusLabel)).setText(R.string.str_fullset);
                button = container.findViewById(R.id.framedIconButton);
                d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.lock_fullset_large).mutate());
                if (areaStatus.equals("STR_FULLSET")) {
                    DrawableCompat.setTint(d, ContextCompat.getColor(getContext(), R.color.siteFullsetColor));
                } else {
                    DrawableCompat.setTintList(d, null);
                }
                button.setImageDrawable(d);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppModel.getInstance().getCurrentModel().submitOption("STR_FULLSET", area);
                        dismiss();
                    }
                });
                button.setEnabled(fullsetEnabled);
            }
        }

        // Either key alone repositions the window; a missing one reads as 0 through
        // Bundle.getInt's default.
        if (getArguments().containsKey("posX") || getArguments().containsKey("posY")) {
            Window window = getDialog().getWindow();
            // With TOP|LEFT gravity, x and y become offsets from the top-left corner rather than
            // from the centre.
            window.setGravity(Gravity.TOP|Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = getArguments().getInt("posX");
            params.y = getArguments().getInt("posY");
            window.setAttributes(params);
        }

        return v;
    }
}
