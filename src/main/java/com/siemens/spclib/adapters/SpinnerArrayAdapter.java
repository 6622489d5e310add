/*
 * Adapts an array for a spinner and applies the application's plain typeface to every row it
 * builds. The closed spinner and its opened dropdown share one code path, so both show the same
 * font.
 */
package com.siemens.spclib.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.utils.FontModifier;

public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> implements SpinnerAdapter {

    public SpinnerArrayAdapter(Context context, int layoutId, int id, T[] objects) {
        super(context, layoutId, id, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = super.getView(position, convertView, parent);
        // Applied after the superclass binds the text, and on recycled views too, so reused rows
        // keep the font.
        FontModifier.setFont(customView, CommonApplication.getPlainTypeface());
        return customView;
    }

}
