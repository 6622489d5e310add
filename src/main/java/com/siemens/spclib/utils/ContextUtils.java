package com.siemens.spclib.utils;

import android.content.Context;
import android.content.Intent;

import com.siemens.spclib.R;

public class ContextUtils {
    /**
     * Both methods send the ModelErrorNotification broadcast, with text in the title extra and
     * infoTitle in the message extra. This one adds only an OK button.
     */
    public static void showInfo(String text, String infoTitle, Context context) {
        Intent intent = new Intent("ModelErrorNotification");
        intent.putExtra("ModelErrorTitle", text);
        intent.putExtra("ModelErrorMessage", infoTitle);
        intent.putExtra("ModelPositiveButtonTitle", context.getString(R.string.str_ok));
        context.sendBroadcast(intent);
    }

    /**
     * The caller supplies both button titles.
     */
    public static void showInfoQuery(Context context, String text, String infoTitle, String positiveTitle, String negativeTitle) {
        Intent intent = new Intent("ModelErrorNotification");
        intent.putExtra("ModelErrorTitle", text);
        intent.putExtra("ModelErrorMessage", infoTitle);
        intent.putExtra("ModelPositiveButtonTitle", positiveTitle);
        intent.putExtra("ModelNegativeButtonTitle", negativeTitle);
        context.sendBroadcast(intent);
    }
}
