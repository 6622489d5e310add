package com.siemens.spclib.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A simple dialog fragment that shows a message, title and up to three buttons (positive, 
 * neutral and negative). The caller is notified which button was pressed.
 */
public class SimpleDialogFragment extends DialogFragment {
    /**
     * Argument keys read back in onCreateDialog. A key that is not set reads as null, and that
     * button is left out.
     */
    public static final String BUNDLE_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    public static final String BUNDLE_NEUTRAL_BUTTON_TITLE  = "neutralButtonTitle";
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String BUNDLE_TITLE                 = "title";
    public static final String BUNDLE_MESSAGE               = "message";

    /**
     * Callback interface for callers that want to be notified about a pressed button.
     */
    public interface OnDialogDismissedListener {
        void onDialogDismissed(Fragment fragment, int requestCode, int result);
    }

    /**
     * Notifies the caller about a pressed button.
     * 
     * @param dialogFragment The dialog fragment that notifies the caller.
     * @param setResult The button that was pressed.
     */
    public static void notifyDismissed(SimpleDialogFragment dialogFragment, int setResult) {
        // Static entry point that forwards to the instance method for the given fragment.
        dialogFragment.dispatchDismissResult(setResult);
    }
    
    /**
     * Creates a new instance of {@link SimpleDialogFragment} with the given title, message
     * and positive button title. 
     * 
     * @param dlgTitle The title of the dialog.
     * @param message The message of the dialog (message string is parsed by html parser).
     * @param positiveButtonTitle The Title of the positive button. 
     * @return A new instance of {@link SimpleDialogFragment} with a positive button.
     */
    public static SimpleDialogFragment newInstance(String dlgTitle, String message, 
            String positiveButtonTitle) {
        // Negative and neutral titles are never set here, so the dialog shows only the positive
        // button.
        SimpleDialogFragment editTextDialog = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, dlgTitle);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        editTextDialog.setArguments(args);
        return editTextDialog;
    }
    
    /**
     * Creates a new instance of {@link SimpleDialogFragment} with the given title and message. 
     * 
     * @param dlgTitle The title of the dialog.
     * @param message The message of the dialog (message string is parsed by html parser).
     * @param negativeButtonTitle The Title of the negative button.
     * @param neutralButtonTitle The Title of the neutral button.
     * @param positiveButtonTitle The Title of the positive button.
     * @return A new instance of {@link SimpleDialogFragment} with one, two or three buttons.
     */
    public static SimpleDialogFragment newInstance(String dlgTitle, String message, 
            String negativeButtonTitle, String neutralButtonTitle, String positiveButtonTitle) {
        // Pass null for any title whose button should not appear.
        SimpleDialogFragment messageDialog = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, dlgTitle);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        args.putString(BUNDLE_NEUTRAL_BUTTON_TITLE, neutralButtonTitle);
        args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        messageDialog.setArguments(args);
        return messageDialog;
    }
    
    /**
     * Notifies the caller about a clicked button.
     * 
     * @param result The button that was pressed.
     */
    public final void dispatchDismissResult(int result) {
        // A target fragment takes precedence over the activity. If a target is set but is not a
        // listener, nobody is notified, even when the activity is one. Both paths pass
        // getTargetRequestCode(), which is 0 when no target was set.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof OnDialogDismissedListener) {
                OnDialogDismissedListener listener = (OnDialogDismissedListener) getTargetFragment();
                listener.onDialogDismissed(this, getTargetRequestCode(), result);
            }
        } else if (getActivity() instanceof OnDialogDismissedListener) {
            OnDialogDismissedListener listener = (OnDialogDismissedListener) getActivity();
            listener.onDialogDismissed(this, getTargetRequestCode(), result);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String negativeButtonTitle = getArguments().getString(BUNDLE_NEGATIVE_BUTTON_TITLE);
        String neutralButtonTitle  = getArguments().getString(BUNDLE_NEUTRAL_BUTTON_TITLE);
        String positiveButtonTitle = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);
        Spanned message = null;
        // The message is parsed as HTML. A null message leaves the dialog with no body text.
        if (null != getArguments().getString(BUNDLE_MESSAGE)) {
            // On API 24 and above, the flag form is used. FROM_HTML_MODE_LEGACY matches the
            // behaviour of the one-argument form used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                message = Html.fromHtml(getArguments().getString(BUNDLE_MESSAGE), Html.FROM_HTML_MODE_LEGACY);
            }else{
                message = Html.fromHtml(getArguments().getString(BUNDLE_MESSAGE));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(BUNDLE_TITLE))
                .setMessage(message);

        if (null != negativeButtonTitle) {
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The result is dispatched before dismissing, so the target fragment or
                    // activity is looked up while the dialog is still attached. The results are
                    // the platform button constants: positive -1, negative -2, neutral -3.
                    SimpleDialogFragment.notifyDismissed(SimpleDialogFragment.this, 
                            DialogInterface.BUTTON_NEGATIVE);
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }

        if (null != neutralButtonTitle) {
            builder.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SimpleDialogFragment.notifyDismissed(SimpleDialogFragment.this, 
                            DialogInterface.BUTTON_NEUTRAL);
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }

        if (null != positiveButtonTitle) {
            builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SimpleDialogFragment.notifyDismissed(SimpleDialogFragment.this, 
                            DialogInterface.BUTTON_POSITIVE);
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }
        // Back presses and outside touches cannot close the dialog. It ends only through a button,
        // and each button reports its result.
        AlertDialog dialog = builder.create();
        // Makes the dialog not cancelable.
        setCancelable(false);
        return dialog;
    }

}
