package com.siemens.spclib.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.siemens.spclib.R;
import com.siemens.spclib.utils.DisplayUtils;

import java.util.Map;

/**
 * A site object (area, zone, door, output, cam) as a draggable badge on the floor plan or in the
 * row of unplaced objects. relativeX/Y are its position as fractions (0..1) of the map drawable's
 * intrinsic size; MapContainer places it there.
 */
public class SiteObjectButton extends SiteObjectView {

    /** Size of the badge (medium draw size) and the margin on each side in the unplaced row. */
    public static final int BUTTON_SIZE_DP = 48;
    public static final int BUTTON_MARGIN_DP = 4;

    public float relativeX;
    public float relativeY;

    public SiteObjectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the badge up the way the property lists show the object: areas by their status,
     * other objects by their color ring and icon.
     */
    public void setSiteObject(Map siteObject) {
        setDrawSize(SiteObjectDrawSize.SiteObjectDrawSizeMedium);
        String color = (String) siteObject.get("color");
        if ("areas".equals(siteObject.get("container"))) {
            if (siteObject.get("status") != null) {
                setupForStatus((String) siteObject.get("status"));
            }
            if ("red".equals(color)) {
                setOverlaySymbol("status_alarm");
                startAnimating();
            } else if ("yellow".equals(color)) {
                setOverlaySymbol("status_warning");
                stopAnimating();
            } else {
                setOverlaySymbol(null);
                stopAnimating();
            }
        } else {
            if ("red".equals(color)) {
                setRingColor(ContextCompat.getColor(getContext(), R.color.alarmRingColor));
            } else if ("yellow".equals(color)) {
                setRingColor(ContextCompat.getColor(getContext(), R.color.sitePartsetColor));
            } else if ("green".equals(color)) {
                setRingColor(ContextCompat.getColor(getContext(), R.color.siteUnsetColor));
            } else if ("gray".equals(color)) {
                setRingColor(ContextCompat.getColor(getContext(), R.color.siteUndefinedColor));
            } else {
                setRingColor(Color.TRANSPARENT);
            }
            // Cams have no color, so the icon is set regardless.
            setSymbol((String) siteObject.get("icon"));
            setSymbolColor(Color.BLACK);
        }
        update();
    }

    public float getRelativeX() {
        return relativeX;
    }

    public void setRelativeX(float relativeX) {
        this.relativeX = relativeX;
    }

    public float getRelativeY() {
        return relativeY;
    }

    public void setRelativeY(float relativeY) {
        this.relativeY = relativeY;
    }

    /**
     * Width of one slot in the unplaced row (badge plus both margins). It comes from constants, so
     * it is known before the button has been laid out.
     */
    public int getPreferredWidth() {
        return DisplayUtils.getPixelsFromDp(getContext(), BUTTON_SIZE_DP + 2 * BUTTON_MARGIN_DP);
    }
}
