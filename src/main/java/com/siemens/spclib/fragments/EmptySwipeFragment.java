/*
 * Shows a single message page among swipe pages: onCreate reads the text from the "emptyText"
 * argument, onCreateView inflates the layout without attaching it, and onResume writes the text
 * into the emptyText view. update() does nothing because the page has no data to reload.
 */
package com.siemens.spclib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.siemens.spclib.R;

public class EmptySwipeFragment extends SwipeFragment {

    public String emptyText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        emptyText = getArguments().getString("emptyText");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_empty_swipe, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();
        ((TextView) getView().findViewById(R.id.emptyText)).setText(emptyText);
    }

    @Override
    public void update() {}
}
