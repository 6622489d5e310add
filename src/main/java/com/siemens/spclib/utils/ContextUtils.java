/*
 * Posts "ModelErrorNotification" broadcasts whose extras carry a title, a message and button
 * labels for whichever receiver shows them.
 */
package com.siemens.spclib.utils;

import android.content.Context;
import android.content.Intent;

import com.siemens.spclib.R;

public class ContextUtils {
    /**
     * Both methods send the ModelErrorNotification broadcast. This one adds only an OK button.
     */
    public static void showInfo(String title, String message, Context context) {
        Intent intent = new Intent("ModelErrorNotification");
        intent.putExtra("ModelErrorTitle", title);
        intent.putExtra("ModelErrorMessage", message);
        intent.putExtra("ModelPositiveButtonTitle", context.getString(R.string.str_ok));
        context.sendBroadcast(intent);
    }

    /**
     * Both button labels come from the caller, so unlike showInfo the receiver also gets a
     * negative button title.
     */
    public static void showInfoQuery(Context context, String title, String message, String positiveTitle, String negativeTitle) {
        Intent intent = new Intent("ModelErrorNotification");
        intent.putExtra("ModelErrorTitle", title);
        intent.putExtra("ModelErrorMessage", message);
        intent.putExtra("ModelPositiveButtonTitle", positiveTitle);
        intent.putExtra("ModelNegativeButtonTitle", negativeTitle);
        context.sendBroadcast(intent);
    }
}
