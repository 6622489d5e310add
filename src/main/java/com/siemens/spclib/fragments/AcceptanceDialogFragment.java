/*
 * Shows the dialog that asks the user to accept the licence. "View" closes it, asks the
 * application for the next acceptance identifier and opens the fragment FragmentUtils builds for
 * it in MainActivity; "Cancel" only closes it.
 */
package com.siemens.spclib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.utils.FragmentUtils;

public class AcceptanceDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_eula_acceptance_title)
                .setMessage(R.string.str_eula_acceptance_procedure)
                .setPositiveButton(R.string.str_view, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The identifier decides which acceptance screen comes next and is also
                        // passed as the fragment's tag.
                        String identifier = CommonApplication.getInstance().nextAcceptanceIdentifier();
                        Fragment fragment = FragmentUtils.fragmentForIdentifier(identifier, null, getActivity());
                        // If no fragment matches the identifier, nothing is shown after dismissal.
                        // The host activity must be a MainActivity.
                        if (fragment != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, identifier);
                        }
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
