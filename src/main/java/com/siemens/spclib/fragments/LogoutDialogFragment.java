/*
 * Shows a logout confirmation dialog. Confirming dismisses it, broadcasts an account state change,
 * refreshes the portal model with the logout key and deletes stored credentials. Cancel only
 * dismisses.
 */
package com.siemens.spclib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;

public class LogoutDialogFragment extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_logout)
                .setPositiveButton(R.string.str_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // getActivity() is read inside the click, so the fragment must still be
                        // attached when the button is tapped.
                        getActivity().sendBroadcast(new Intent("AccountStateChangedNotification"));
                        AppModel.getInstance().getPortalModel().refresh("logout");
                        AppModel.getInstance().getPortalModel().deleteCredentials(true);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
