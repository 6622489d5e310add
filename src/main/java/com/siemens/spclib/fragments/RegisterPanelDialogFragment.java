/*
 * Shows a login dialog for registering a panel. On the positive button, the settings map for the
 * "index" argument is fetched from the AppModel singleton. When both fields are filled, the
 * credentials are put into that map and passed to the portal model's refresh as "registerPanel".
 * An empty field shows an info message instead.
 */
package com.siemens.spclib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.utils.ContextUtils;
import com.siemens.spclib.utils.DisplayUtils;

import java.util.Map;

public class RegisterPanelDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_dialog_login, null);
        // Both fields are final so the anonymous click listener can read them.
        final EditText userNameField = view.findViewById(R.id.userNameTextField);
        final EditText passwordField = view.findViewById(R.id.passwordTextField);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_register_panel)
                .setView(view)
                .setPositiveButton(R.string.str_register_panel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The settings are fetched before validation, even when an empty field
                        // ends the flow.
                        Map panelSettings = AppModel.getInstance().getPanelSettingsForId(
                                getArguments().getString("index"));

                        String userName = userNameField.getText().toString();
                        String password = passwordField.getText().toString();

                        // The user name is checked first, so if both fields are empty only the
                        // user name message appears.
                        if (0 == userName.length()) {
                            ContextUtils.showInfo(
                                getActivity().getString(R.string.str_register_now),
                                getActivity().getString(R.string.str_illegal_value_user_name),
                                getActivity());
                        } else if (0 == password.length()) {
                            ContextUtils.showInfo(
                                getActivity().getString(R.string.str_register_now),
                                getActivity().getString(R.string.str_illegal_value_password),
                                getActivity());
                        } else {
                            // The credentials are written into the map that getPanelSettingsForId
                            // returned, and that same map is handed to refresh.
                            panelSettings.put("panelUserName", userName);
                            panelSettings.put("panelPassword", password);

                            AppModel.getInstance().getPortalModel().refresh("registerPanel", panelSettings);
                        }

                        // The dialog closes even after a validation message, so the user has to
                        // open it again to retry.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the keyboard reappears whenever the dialog returns to the
        // foreground.
        DisplayUtils.showKeyboard(getActivity());
    }
}
