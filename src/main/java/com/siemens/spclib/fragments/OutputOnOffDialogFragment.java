/*
 * Shows a small untitled popup with an Off and an On button for one output, looked up in the
 * current model by the itemId argument. The output map supplies its current status and a list of
 * allowed options. Each button is enabled only when its value appears among the options, and the
 * button matching the current status gets a different tint. Tapping a button submits that option
 * for the output and closes the popup. Optional posX and posY arguments place the window relative
 * to the top-left corner.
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

public class OutputOnOffDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set before the dialog is built so that it has no title area.
		setStyle(STYLE_NO_TITLE, 0);
		return super.onCreateDialog(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
		View containerView = inflater.inflate(R.layout.popup_output_dialog, null, false);

		// getArguments() must be non-null. Without itemId, both buttons keep their layout
		// defaults.
		if (getArguments().containsKey("itemId")) {
			int itemId = getArguments().getInt("itemId");
			// A null result leaves both containers unconfigured.
			final Map<String, Object> output = AppModel.getInstance().getCurrentModel().outputWithIndex(itemId);

			if (output != null) {

				String status = (String)output.get("status");
				boolean offEnabled = false;
				boolean onEnabled = false;

				// Only option values STR_OFF and STR_ON matter here, and others are ignored. The
				// list and each option's value must be non-null for this loop.
				ArrayList<Map<String,String>> options = (ArrayList<Map<String,String>>)output.get("options");
				for (Map<String,String> option: options) {
					if (option.get("value").equals("STR_OFF")) {
						offEnabled = true;
					} else if (option.get("value").equals("STR_ON")) {
						onEnabled = true;
					}
				}


				// off
				ViewGroup offContainer = containerView.findViewById(R.id.offContainer);

				// Both containers use the same inner ids, so each lookup is scoped to its own
				// container.
				TextView statusView = offContainer.findViewById(R.id.statusLabel);
				statusView.setText(R.string.str_off);

				ImageButton offButton = offContainer.findViewById(R.id.framedIconButton);
				// mutate() gives this drawable its own state, so tinting it does not change other
				// uses of the same resource.
				Drawable offDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.output_off_large).mutate());

				// The icon for the current state gets siteUndefinedColor and the other gets
				// body_font_color. For example, status STR_OFF tints Off with the first color and
				// On below with the second.
				if (status.equals("STR_OFF")) {
					DrawableCompat.setTint(offDrawable, ContextCompat.getColor(getContext(), R.color.siteUndefinedColor));
				} else {
					DrawableCompat.setTint(offDrawable, ContextCompat.getColor(getContext(), R.color.body_font_color));
				}
				offButton.setImageDrawable(offDrawable);

				offButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppModel.getInstance().getCurrentModel().submitOption("STR_OFF", output);
						OutputOnOffDialogFragment.this.dismiss();
					}
				});
				// Disabled when STR_OFF is missing from the options, even if it is the current
				// status.
				offButton.setEnabled(offEnabled);

				// on
				ViewGroup onContainer = containerView.findViewById(R.id.onContainer);

				TextView statusOnView = onContainer.findViewById(R.id.statusLabel);
				statusOnView.setText(R.string.str_on);

				ImageButton onButton = onContainer.findViewById(R.id.framedIconButton);
				Drawable onDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.output_on_large).mutate());

				if (status.equals("STR_ON")) {
					DrawableCompat.setTint(onDrawable, ContextCompat.getColor(getContext(), R.color.siteUndefinedColor));
				} else {
					DrawableCompat.setTint(onDrawable, ContextCompat.getColor(getContext(), R.color.body_font_color));
				}
				onButton.setImageDrawable(onDrawable);
				onButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppModel.getInstance().getCurrentModel().submitOption("STR_ON", output);
						OutputOnOffDialogFragment.this.dismiss();
					}
				});
				// Enabled only if STR_ON was among the options.
				onButton.setEnabled(onEnabled);
			}
		}

		// set position
		if (getArguments().containsKey("posX") || getArguments().containsKey("posY")) {
			Window window = getDialog().getWindow();
			// With LEFT|TOP gravity, x and y are offsets from the top-left corner rather than from
			// the center.
			window.setGravity(Gravity.LEFT | Gravity.TOP);

			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.x = getArguments().getInt("posX");
			wlp.y = getArguments().getInt("posY");
			window.setAttributes(wlp);
		}

		return containerView;
	}
}
