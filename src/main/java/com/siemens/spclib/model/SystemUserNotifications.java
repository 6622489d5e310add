/*
 * Draws the title-bar notification icon: the menu drawable and, when count is positive, a red
 * rounded badge at the top right holding an abbreviated count in bold white text, returned as a
 * BitmapDrawable.
 */
package com.siemens.spclib.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.utils.DisplayUtils;

public class SystemUserNotifications {

    public static Drawable titleBarIconForCount(int count) {
        Context context = CommonApplication.getInstance().getApplicationContext();

        // width is used for both sides of the bitmap, and height sizes the square icon drawn
        // inside it.
        final int width = DisplayUtils.getPixelsFromDp(context, 32);
        final int height = DisplayUtils.getPixelsFromDp(context, 24);

        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        paint.setColor(Color.RED);
        Drawable bg = ContextCompat.getDrawable(context, R.drawable.user_notifications_menu);
        // Shifts the icon down 4dp and keeps it to the left, leaving the top-right corner for the
        // badge.
        bg.setBounds(0, DisplayUtils.getPixelsFromDp(context, 4), height, height + DisplayUtils.getPixelsFromDp(context, 4));
        bg.draw(canvas);

        if (count > 0) {
            String countString;
            // The thresholds are strict: 1000 stays "1000", 1500 gives "1.5k", 10000 gives
            // "10.0k", 25000 gives "25k", 2500000 gives "2.5M" and 50000000 gives "50M". The
            // default locale sets the decimal separator.
            if (count > 10000000) countString = String.format("%dM", count / 1000000);
            else if (count > 1000000) countString = String.format("%.1fM", count / 1000000.);
            else if (count > 10000) countString = String.format("%dk", count / 1000);
            else if (count > 1000) countString = String.format("%.1fk", count / 1000.);
            else countString = String.valueOf(count);
            int countFontSize = DisplayUtils.getPixelsFromDp(context, 10);
            // The text is measured in the font it is drawn in, in pixels.
            paint.setTextSize(countFontSize);
            paint.setTypeface(CommonApplication.getBoldTypeface());

            float countWidth = paint.measureText(countString);
            int countHeight = DisplayUtils.getPixelsFromDp(context, 14);
            // At least 14dp wide, so one digit sits in a circle; otherwise the text width plus 4dp
            // of padding, capped at the bitmap width below.
            countWidth = Math.max(DisplayUtils.getPixelsFromDp(context, 14), countWidth + DisplayUtils.getPixelsFromDp(context, 4));

            countWidth = Math.min(countWidth, width);

            RectF r = new RectF(width - countWidth, 0, width, countHeight);
            canvas.drawRoundRect(r, countHeight / 2, countHeight / 2, paint);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);

            // The baseline is set at the badge's middle minus half of (descent + ascent), which
            // centers the glyphs vertically.
            canvas.drawText(countString, width - (int) countWidth / 2, countHeight / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }


        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
