package com.siemens.spclib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.siemens.spclib.CommonApplication;

import java.lang.ref.WeakReference;

public class BitmapUtils {
    /**
     * Gives the largest power of two that keeps both halved sides above the request. Example:
     * 2000x1500 asked for 500x500 gives halves 1000x750 and a result of 2 (750/2=375 stops it), so
     * it decodes at 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Stays 1 when the image already fits on either side. Only outWidth and outHeight are
        // read, so options must come from a bounds-only decode.
        if (height > reqH || width > reqW) {

            // Half of the raw height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqH
                    && (halfWidth / inSampleSize) > reqW) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqW, int reqH) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqW, reqH);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds must be false here, or this pass also returns no bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Draws topImage over bottomImage on a new bitmap the size of bottom. Top is stretched to that
     * size. Both intrinsic sizes of bottom must be positive, or createBitmap throws.
     */
    public static Drawable imageByAddingImages(Drawable bottomImage, Drawable topImage) {
        Context context = CommonApplication.getInstance().getApplicationContext();
        Bitmap bitmap = Bitmap.createBitmap(bottomImage.getIntrinsicWidth(), bottomImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bottomImage.setBounds(0, 0, bottomImage.getIntrinsicWidth(), bottomImage.getIntrinsicHeight());
        bottomImage.draw(canvas);

        topImage.setBounds(0, 0, bottomImage.getIntrinsicWidth(), bottomImage.getIntrinsicHeight());
        topImage.draw(canvas);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Utility to asynchronously load a drawable resource into an ImageView using the setImageBitmap method on the UI thread
     *
     **/

    public static void loadBitmap(String imageName, ImageView imageView, int dimW, int dimH, Context context) {
        // The name is looked up among drawable resources. Task parameters go in the order id,
        // width, height.
        int imageResourceId = StringUtils.getResourceIdByName("drawable", imageName, context);
        BitmapLoadTask task = new BitmapLoadTask(imageView, context);
        task.execute(imageResourceId, dimW, dimH);
    }

    /**
     * Task to fetch a bitmap for a given id in background, asynchronously
     */
    public static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * The view is held weakly so a pending decode does not keep a closed screen's view alive.
         * If the view is gone, the result is dropped.
         */
        public final WeakReference<ImageView> imageViewRef;
        public Context context;

        public BitmapLoadTask(ImageView imageView, Context context) {
            imageViewRef = new WeakReference<>(imageView);
            this.context = context;
        }

        @Override
        public Bitmap doInBackground(Integer... params) {

            // Order must match loadBitmap: resource id, then width, then height.
            final int imageResId = params[0];
            final int dimW = params[1];
            final int dimH = params[2];

            return BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), imageResId, dimW, dimH);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {

            // A failed decode (null bitmap) leaves the view as it was.
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
