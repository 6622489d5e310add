package com.siemens.spclib.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.siemens.spclib.R;

/**
 * Holds the map ImageView (R.id.mapImageView) and the SiteObjectButtons placed on the map. Each
 * layout centres every button on its relative position on the map image, as the ImageView's
 * image matrix currently shows it (after pan and zoom).
 */
public class MapContainer extends FrameLayout {

    public MapContainer(Context context) {
        super(context);
    }

    public MapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        ImageView mapImageView = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == R.id.mapImageView) {
                mapImageView = (ImageView) getChildAt(i);
            }
        }
        if (mapImageView == null || mapImageView.getDrawable() == null) {
            return;
        }
        Drawable drawable = mapImageView.getDrawable();
        Matrix matrix = mapImageView.getImageMatrix();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof SiteObjectButton)) {
                continue;
            }
            SiteObjectButton button = (SiteObjectButton) child;
            float[] point = { button.getRelativeX() * drawable.getIntrinsicWidth(),
                    button.getRelativeY() * drawable.getIntrinsicHeight() };
            matrix.mapPoints(point);
            int x = Math.round(mapImageView.getLeft() + point[0] - button.getMeasuredWidth() / 2f);
            int y = Math.round(mapImageView.getTop() + point[1] - button.getMeasuredHeight() / 2f);
            // The drop handler moves a new button with setX/setY; the position is set by layout.
            button.setTranslationX(0);
            button.setTranslationY(0);
            button.layout(x, y, x + button.getMeasuredWidth(), y + button.getMeasuredHeight());
        }
    }
}
