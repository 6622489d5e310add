/*
 * Builds the login dialog, which collects a user name, a password and, when the showPortalUrl
 * preference is set, a portal address, and hands them to the portal model held by AppModel. The
 * flag is read each time the dialog is created, so a change to it affects only the next dialog.
 * The login button checks the fields in order. On success it stores the credentials, makes the
 * portal model current and starts refresh requests. The cancel button also switches the portal
 * address preferences when the user name is url.
 */
package com.siemens.spclib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.model.PortalModel;
import com.siemens.spclib.utils.ContextUtils;
import com.siemens.spclib.utils.DisplayUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Copied from preferences in onCreateDialog. The login handler reads it to decide whether the
     * address is used and checked.
     */
    public boolean portalUrlVisible = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        portalUrlVisible = PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getBoolean("showPortalUrl", false);

        final View dialogView = View.inflate(getActivity(), R.layout.fragment_dialog_login, null);
        PortalModel model = AppModel.getInstance().getPortalModel();
        // Loads stored credentials into the model before they are copied into the fields.
        model.initCredentials();

        final EditText userNameField = (EditText) dialogView.findViewById(R.id.userNameTextField);
        userNameField.setText(model.getUserName());
        final EditText passwordField = (EditText) dialogView.findViewById(R.id.passwordTextField);
        String password = model.getPassword();
        passwordField.setText(password);

        final CheckBox rememberPasswordCheckBox = (CheckBox) dialogView.findViewById(R.id.rememberPasswordCheckBox);
        // The remember box starts checked only when getPassword returned a non-null password.
        rememberPasswordCheckBox.setChecked(password != null);
        // Below JELLY_BEAN_MR2, checking the box shows a message with "4.3" formatted into it, and
        // closing that message with OK unchecks the box again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            rememberPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked)
                        new AlertDialog.Builder(getContext())
                                .setMessage(String.format(getString(R.string.str_only_supported_in_android_higher), "4.3"))
                                .setNegativeButton(R.string.str_ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deactivate button
                                        button.setChecked(false);
                                        dialog.dismiss();
                                    }
                                }).show();
                }
            });

        final EditText portalAddressField = (EditText) dialogView.findViewById(R.id.portalAddressTextField);
        // The address field stays hidden unless the flag is on. When shown, it is filled with the
        // stored portal.url, or left empty if none is stored.
        if (portalUrlVisible) {
            portalAddressField.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("portal.url", ""));
            dialogView.findViewById(R.id.portalAddressContainer).setVisibility(View.VISIBLE);
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.str_login)
                .setView(dialogView)
                .setPositiveButton(R.string.str_login, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        DisplayUtils.hideKeyboard(dialogView, getContext());
                        String userName = userNameField.getText().toString();
                        String password = passwordField.getText().toString();
                        String portalAddress = portalAddressField.getText().toString();

                        if (portalUrlVisible) {
                            if (portalAddress.length() == 0)
                                portalAddress = getContext().getString(R.string.portal_address);
                            try {
                                new URI(portalAddress);
                            } catch (URISyntaxException e) {
                                portalAddress = "";
                            }
                        }

                        // Validate the user name
                        if (userName.length() == 0) {
                            ContextUtils.showInfo(getContext().getString(R.string.str_login),
                                    getContext().getString(R.string.str_illegal_value_user_name),
                                    getContext());
                        }
                        // Validate the password
                        else if (password.length() == 0) {
                            ContextUtils.showInfo(getContext().getString(R.string.str_login),
                                    getContext().getString(R.string.str_illegal_value_password),
                                    getContext());
                        }
                        // Validate the IP address
                        else if (portalAddress.length() == 0 && portalUrlVisible) {
                            ContextUtils.showInfo(getContext().getString(R.string.str_login),
                                    getContext().getString(R.string.str_illegal_value_ip_address),
                                    getContext());
                        }
                        // All values are checked and correct
                        else {
                            //Inform the application its state has been changed
                            getContext().sendBroadcast(new Intent("AccountStateChangedNotification"));

                            // The credentials are set on the model before storeCredentials runs,
                            // which receives the state of the remember checkbox.
                            PortalModel portalModel = AppModel.getInstance().getPortalModel();
                            portalModel.setUserName(userName);
                            portalModel.setPassword(password);
                            portalModel.storeCredentials(rememberPasswordCheckBox.isChecked());
                            if (portalUrlVisible) {
                                portalModel.setPortalAddress(portalAddress);
                                // The address is read back from the model after it is set, and
                                // written to preferences synchronously with commit().
                                PreferenceManager
                                        .getDefaultSharedPreferences(getContext())
                                        .edit().putString("portal.url", portalModel.getPortalAddress())
                                        .commit();
                            }
                            // The portal model becomes the current model before any refresh
                            // starts.
                            AppModel.getInstance().setCurrentModel(portalModel);

                            // Start the first request
                            if (portalModel != null && portalModel.getUserName() != null && portalModel.getPassword() != null) {
                                // Runs only when the model holds both credentials; the settings
                                // refresh below runs either way.
                                portalModel.refresh("panels");
                            }
                            //Update settings in background
                            portalModel.refresh("editNotificationSettingsForDeviceSilent");

                        }
                        // Runs after every branch, so the dialog closes even when a validation
                        // message was shown.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DisplayUtils.hideKeyboard(dialogView, getContext());
                        String userName = userNameField.getText().toString();
                        String password = passwordField.getText().toString();

                        // When the user name is "url" in any case, the password selects a
                        // preference action. "on" shows the address field. "off" removes the flag,
                        // so it reads as false again. "reset" sets portal.url back to the
                        // portal_address resource. Any other input just closes the dialog.
                        if (userName.compareToIgnoreCase("url") == 0 && password.compareToIgnoreCase("on") == 0) {
                            PreferenceManager
                                    .getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .putBoolean("showPortalUrl", true)
                                    .commit();
                        }
                        else if (userName.compareToIgnoreCase("url") == 0 && password.compareToIgnoreCase("off") == 0) {
                            PreferenceManager
                                    .getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .remove("showPortalUrl")
                                    .commit();
                        }
                        else if (userName.compareToIgnoreCase("url") == 0 && password.compareToIgnoreCase("reset") == 0) {
                            PreferenceManager
                                    .getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .putString("portal.url", getContext().getString(R.string.portal_address))
                                    .commit();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the soft keyboard each time the dialog resumes.
        DisplayUtils.showKeyboard(getContext());
    }
}
