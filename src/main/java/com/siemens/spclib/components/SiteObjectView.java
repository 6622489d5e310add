/*
 * Draws a circular site-status badge, layer by layer in onDraw: an outer ring, an inner alarm
 * ring, a white disc, a tinted status symbol and an optional overlay drawable. The outer ring is
 * one full circle when ringColor is non-zero; otherwise it is a left half and a right half split
 * by a small gap top and bottom, with optional extra-colour arcs. setupForStatus turns a status
 * string into these colours and a symbol name, then redraws. startAnimating flips alarmOn once a
 * second on the main thread so the inner ring blinks, and stopAnimating ends this and leaves
 * alarmOn false.
 */
package com.siemens.spclib.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.siemens.spclib.R;
import com.siemens.spclib.utils.DisplayUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SiteObjectView extends View {

    /**
     * A null size is drawn with the small dimensions, because onDraw only tests for large and
     * medium.
     */
    public SiteObjectDrawSize drawSize;

    /**
     * Non-zero draws one full ring in this colour; zero switches onDraw to the split left/right
     * ring.
     */
    @ColorInt
    public int ringColor;
    @ColorInt
    public int selectColor;
    /**
     * Used only when ringColor is zero; paints the left half of the split ring.
     */
    @ColorInt
    public int ringLeftColor;
    /**
     * Used only when ringColor is zero; paints the right half of the split ring.
     */
    @ColorInt
    public int ringRightColor;
    /**
     * Inner ring colour while alarmOn is true; otherwise the defaultRingColor resource is used.
     */
    @ColorInt
    public int alarmColor;
    /**
     * Drawable resource name resolved through StringUtils; drawn only when symbolColor is also
     * non-zero.
     */
    public String symbol;
    @ColorInt
    public int symbolColor;
    /**
     * Drawable resource name drawn untinted on top of everything; skipped if it does not resolve.
     */
    public String overlaySymbol;
    /**
     * Zero means no extra arcs; only applies to the split ring.
     */
    @ColorInt
    public int extraColor;
    /**
     * Flipped by toggleAlarm; chooses the inner ring colour on the next draw.
     */
    public boolean alarmOn;
    /**
     * Non-null only while the blink timer runs; startAnimating uses it as a guard against starting
     * a second timer.
     */
    public Timer animationTimer;

    public int getAlarmColor() {
        return alarmColor;
    }

    public SiteObjectDrawSize getDrawSize() {
        return drawSize;
    }

    public int getExtraColor() {
        return extraColor;
    }

    public String getOverlaySymbol() {
        return overlaySymbol;
    }

    public int getRingColor() {
        return ringColor;
    }

    public int getRingLeftColor() {
        return ringLeftColor;
    }

    public int getRingRightColor() {
        return ringRightColor;
    }

    public int getSelectColor() {
        return selectColor;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getSymbolColor() {
        return symbolColor;
    }

    public enum SiteObjectDrawSize {
        SiteObjectDrawSizeSmall,
        SiteObjectDrawSizeMedium,
        SiteObjectDrawSizeLarge
    }

    public SiteObjectView(Context context) {
        super(context);
    }

    public SiteObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint p = new Paint();

        // Use anti-aliasing so it looks smooth
        p.setAntiAlias(true);

        // Sizes in dp for large/medium/small: diameter 72/48/40, image 72/48/44, ring 6/4/4, inner
        // ring 4/3/3, gap 3/2/2, each converted to pixels.
        boolean isLarge = drawSize == SiteObjectDrawSize.SiteObjectDrawSizeLarge;
        float diam = DisplayUtils.getPixelsFromDp(getContext(), isLarge ? 72 : drawSize == SiteObjectDrawSize.SiteObjectDrawSizeMedium ? 48 : 40);
        float imgSize = DisplayUtils.getPixelsFromDp(getContext(), isLarge ? 72 : drawSize == SiteObjectDrawSize.SiteObjectDrawSizeMedium ? 48 : 44);
        float ringWidth = DisplayUtils.getPixelsFromDp(getContext(), isLarge ? 6 : 4);
        float ringInner = DisplayUtils.getPixelsFromDp(getContext(), isLarge ? 4 : 3);
        float ringGap = DisplayUtils.getPixelsFromDp(getContext(), isLarge ? 3 : 2);
        float center = diam / 2;

        // Ring
        p.setStrokeWidth(ringWidth);
        p.setStyle(Paint.Style.STROKE);
        // A stroke is centred on its path, so insetting by half the ring width keeps the whole
        // ring inside the diameter: with medium, 4dp wide, the arc runs at 2..46 and covers 0..48.
        RectF rect = new RectF(ringWidth / 2, ringWidth / 2, diam - ringWidth / 2, diam - ringWidth / 2);
        if (ringColor != 0) {
            p.setColor(ringColor);
            canvas.drawArc(rect, 0, 360, false, p);
        } else {
            canvas.save();
            // DIFFERENCE clips away a vertical strip ringGap wide through the centre, leaving a
            // gap at the top and bottom of the ring where the two halves meet.
            canvas.clipRect(center - ringGap / 2, 0, center + ringGap / 2, diam, Region.Op.DIFFERENCE);
            p.setColor(ringRightColor);
            // Angles start at 3 o'clock and run clockwise, so -90 sweeping 180 covers the right
            // half and 90 sweeping 180 covers the left half.
            canvas.drawArc(rect, -90, 180, false, p);
            p.setColor(ringLeftColor);
            canvas.drawArc(rect, 90, 180, false, p);
            // Restoring before the extra arcs drops the gap clip; these arcs, centred on 0 and 180
            // degrees, stay clear of the gaps anyway.
            canvas.restore();

            if (extraColor != 0) {
                p.setColor(extraColor);
                // Two 90-degree arcs centred at 3 and 9 o'clock, painted over the middle of each
                // half.
                canvas.drawArc(rect, -45, 90, false, p);
                canvas.drawArc(rect, 135, 90, false, p);
            }
        }

        // Alarm ring
        float ringMargin = ringInner / 2 + ringWidth;
        // The inner ring's centre line sits half its width inside the outer ring, so the two
        // touch: medium gives margin 1.5+4=5.5dp, and the stroke covers 4..7dp.
        rect = new RectF(ringMargin, ringMargin, diam - ringMargin, diam - ringMargin);
        p.setStrokeWidth(ringInner);
        p.setColor(alarmOn ? alarmColor : ContextCompat.getColor(getContext(), R.color.defaultRingColor));
        canvas.drawArc(rect, 0, 360, true, p);

        // White button
        ringMargin = ringWidth + ringInner;
        rect = new RectF(ringMargin, ringMargin, diam - ringMargin, diam - ringMargin);
        p.setStrokeWidth(ringInner);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        canvas.drawArc(rect, 0, 360, true, p);

        // Symbol for the status
        if (symbol != null && symbolColor != 0) {
            // mutate lets the tint apply only to this copy, not to other users of the same
            // drawable resource.
            Drawable d = DrawableCompat.wrap(StringUtils.getDrawableResourceByName(symbol, getContext()).mutate());
            int size = DisplayUtils.getPixelsFromDp(getContext(), drawSize == SiteObjectDrawSize.SiteObjectDrawSizeLarge ? 28 : drawSize == SiteObjectDrawSize.SiteObjectDrawSizeMedium ? 18 : 15);
            // Width keeps the drawable's aspect ratio at the chosen height, in integer arithmetic:
            // an intrinsic 20x40 drawable at size 18 gets width 18*20/40=9.
            int newWidth = size * d.getIntrinsicWidth() / d.getIntrinsicHeight();
            // Centres the symbol in the diameter; with diam 48 and size 18, top is round(15)=15.
            int top = Math.round((diam - size) / 2);
            int left = Math.round((diam - newWidth) / 2);

            d.setBounds(left, top, left + newWidth, top + size);
            DrawableCompat.setTint(d, symbolColor);
            d.draw(canvas);
        }

        // Overlay symbol
        if (overlaySymbol != null) {
            Drawable si = StringUtils.getDrawableResourceByName(overlaySymbol, getContext());
            if (si != null) {
                // The overlay covers imgSize square, anchored at the bottom-right corner of the
                // diameter: small gives -4..40 in dp terms, reaching past the top-left. For medium
                // and large imgSize equals diam, so it fills 0..diam.
                si.setBounds(Math.round(-(imgSize - diam)), Math.round(-(imgSize - diam)), Math.round(diam), Math.round(diam));
                si.draw(canvas);
            }
        }
    }

    public void setAlarmColor(int alarmColor) {
        this.alarmColor = alarmColor;
    }

    public void setDrawSize(SiteObjectDrawSize drawSize) {
        this.drawSize = drawSize;
    }

    public void setExtraColor(int extraColor) {
        this.extraColor = extraColor;
    }

    public void setOverlaySymbol(String overlaySymbol) {
        this.overlaySymbol = overlaySymbol;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setRingLeftColor(int ringLeftColor) {
        this.ringLeftColor = ringLeftColor;
    }

    public void setRingRightColor(int ringRightColor) {
        this.ringRightColor = ringRightColor;
    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setSymbolColor(int symbolColor) {
        this.symbolColor = symbolColor;
    }

    /**
     * siteStatus must be non-null. Matching is case-insensitive substring and the first branch
     * that matches wins, so the order of the checks decides overlapping strings. For example,
     * "STR_PARTSET_B" reaches the partset_b branch: left ring undefined, right ring partset,
     * symbol lock_partset_b. Unmatched statuses get undefined colours and a null symbol, so no
     * symbol is drawn.
     */
    public void setupForStatus(String siteStatus) {
        int ringLeftColor;
        int ringRightColor;
        int symbolColor;
        String imageName;
        boolean isLarge = drawSize == SiteObjectDrawSize.SiteObjectDrawSizeLarge;
        // Always zero here, so a status always uses the split-ring path in onDraw.
        int ringColor = 0;
        // Only the part_arm branch sets extra arcs; every other status clears them.
        int extraColor = 0;
        int alarmColor = ContextCompat.getColor(getContext(), R.color.alarmRingColor);

        if (siteStatus.toLowerCase().contains("fullset")) {
            ringLeftColor = ContextCompat.getColor(getContext(), R.color.siteFullsetColor);
            ringRightColor = ContextCompat.getColor(getContext(), R.color.siteFullsetColor);
            symbolColor = ContextCompat.getColor(getContext(), R.color.siteFullsetColor);
            imageName = isLarge ? "lock_fullset_large" : "lock_fullset";
        } else if (siteStatus.toLowerCase().contains("unset")) {
            ringLeftColor = ContextCompat.getColor(getContext(), R.color.siteUnsetColor);
            ringRightColor = ContextCompat.getColor(getContext(), R.color.siteUnsetColor);
            symbolColor = Color.BLACK;
            imageName = isLarge ? "lock_unset_large" : "lock_unset";
        } else if (siteStatus.toLowerCase().contains("partset_a")) {
            ringLeftColor = ContextCompat.getColor(getContext(), R.color.sitePartsetColor);
            ringRightColor = ContextCompat.getColor(getContext(), R.color.siteUndefinedColor);
            symbolColor = ContextCompat.getColor(getContext(), R.color.sitePartsetColor);
            imageName = isLarge ? "lock_partset_a_large" : "lock_partset_a";
        } else if (siteStatus.toLowerCase().contains("partset_b")) {
            ringLeftColor = ContextCompat.getColor(getContext(), R.color.siteUndefinedColor);
            ringRightColor = ContextCompat.getColor(getContext(), R.color.sitePartsetColor);
            symbolColor = ContextCompat.getColor(getContext(), R.color.sitePartsetColor);
            imageName = isLarge ? "lock_partset_b_large" : "lock_partset_b";
        } else if (siteStatus.toLowerCase().contains("part_arm")) {
            ringLeftColor = ContextCompat.getColor(getContext(), R.color.siteUndefinedColor);
            ringRightColor = ContextCompat.getColor(getContext(), R.color.siteUndefinedColor);
            extraColor = ContextCompat.getColor(getContext(), R.color.sitePartsetColor);
            symbolColor = ContextCompat.getColor(getContext(), R.color.sitePartsetColor);
            imageName = isLarge ? "lock_partset_large" : "lock_partset";
        } else {
            ringLeftColor = ContextCompat.getColor(getContext(), R.color.siteUndefinedColor);
            ringRightColor = ContextCompat.getColor(getContext(), R.color.siteUndefinedColor);
            symbolColor = 0;
            imageName = null;
        }

        this.ringColor = ringColor;
        setRingLeftColor(ringLeftColor);
        setRingRightColor(ringRightColor);
        setSymbolColor(symbolColor);
        setSymbol(imageName);
        setExtraColor(extraColor);
        setAlarmColor(alarmColor);
        update();
    }

    /**
     * The first toggle comes after one second and then every second. The timer thread posts to the
     * main looper because a view may only be invalidated from the UI thread. Calls while a timer
     * exists do nothing.
     */
    public void startAnimating() {
        if (animationTimer == null) {
            animationTimer = new Timer();
            animationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        public void run()
                        {
                            toggleAlarm();
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    public void stopAnimating() {
        if (animationTimer != null) {
            animationTimer.cancel();
            // purge removes the cancelled task from the queue; nulling the field lets
            // startAnimating create a new timer later.
            animationTimer.purge();
            animationTimer = null;
        }

        // Leaves the inner ring in its default colour, and redraws if the view is attached.
        if (alarmOn) {
            toggleAlarm();
        }
    }

    public void toggleAlarm() {
        alarmOn = !alarmOn;
        // While detached, a tick stops the timer itself so it does not keep firing; alarmOn has
        // already been flipped.
        if (ViewCompat.isAttachedToWindow(this)) {
            update();
        } else if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer.purge();
            animationTimer = null;
        }
    }

    /**
     * Schedules onDraw; every setter leaves redrawing to the caller, and setupForStatus calls
     * this.
     */
    public void update() {
        invalidate();
    }
}
