package com.siemens.spclib.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets a typeface on every TextView (Button, EditText, CheckBox, ...) in a view tree. A null
 * typeface (no font path configured) leaves the views unchanged. The style already set on a view,
 * such as bold, is kept.
 */
public class FontModifier {

    public static void setFont(View view, Typeface typeface) {
        if (typeface == null)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            textView.setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            setViewGroupFont((ViewGroup) view, typeface);
        }
    }

    public static void setViewGroupFont(ViewGroup viewGroup, Typeface typeface) {
        if (typeface == null)
            return;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            setFont(viewGroup.getChildAt(i), typeface);
        }
    }
}
