/*
 * Reads and writes bytes and images. readData and readAssetsData copy a file or an asset into a
 * byte array in 1 KB chunks, readAssetsFile reads an asset as text, and writeData copies one
 * stream into another and closes both. The image helpers decode a content Uri or a URL into a
 * bitmap, shrink it to fixed bounds when it is larger in both directions, and return it as a
 * drawable or as a JPEG saved in the app's files directory. Failures are logged and turn into null
 * or partial results, except in writeData, which throws.
 */
package com.siemens.spclib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

public class FileUtils {
    /**
     * Read a file into a byte array
     *
     * @param file - File object
     * @return byte array
     */
    public static byte[] readData(File file) {
        byte[] data = null;

        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        // Any IOException, including a missing file, leaves data null, so callers must check for
        // null rather than for an empty array.
        try (FileInputStream fileReader = new FileInputStream(file)) {
            ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();
            while ((bytesRead = fileReader.read(buffer)) != -1) {
                byteArrayOutputstream.write(buffer, 0, bytesRead);
            }
            data = byteArrayOutputstream.toByteArray();
        } catch (IOException e) {
            Log.e("SPC", "FileUtils.readData could not read data due to error " + e);
            e.printStackTrace();
        }
        return data;
    }

    public static byte[] readAssetsData(Context ctx, String fileName) {
        byte[] data = null;

        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        // Same chunked copy as readData, but from the APK's assets; an asset that cannot be opened
        // gives null.
        try (InputStream inputStream = ctx.getAssets().open(fileName)) {
            ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputstream.write(buffer, 0, bytesRead);
            }
            data = byteArrayOutputstream.toByteArray();
        } catch (IOException e) {
            Log.e("SPC", "FileUtils.readAssetsData could not read data due to error " + e);
            e.printStackTrace();
        }
        return data;
    }

    public static String readAssetsFile(Context ctx, String fileName){
      StringBuilder out = new StringBuilder();

      try {
          InputStream inputStream = ctx.getAssets().open(fileName);
          BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
          String line;
          // readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes
          // "ab".
          while ((line = reader.readLine()) != null) {
              out.append(line);
          }
          reader.close();
      } catch (Exception e) {
          // return whatever was read so far
      }
      // On any exception the text read before the failure is returned, possibly an empty string.
      return out.toString();
    }

    public static void writeData(InputStream inputStream, OutputStream out) throws IOException {
        int bytesRead = 0;
        byte[] bytes = new byte[1024];

        // Copies until read reports end of stream; both streams are closed here, so the caller
        // must not use them afterwards.
        while ((bytesRead = inputStream.read(bytes)) > 0) {
            out.write(bytes, 0, bytesRead);
        }
        out.flush();
        out.close();
        inputStream.close();
    }

    public static Drawable readDrawableFromUri(@NonNull Context context, @NonNull Uri uri, int maxWidth, int maxHeight) {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                // Scaling happens only when the image is larger than both limits, and it is
                // stretched to exactly maxWidth by maxHeight regardless of aspect ratio: 4000x3000
                // with 1000x1000 becomes 1000x1000, while 4000x800 stays unscaled.
                if (maxWidth > 0 && maxHeight > 0 && (maxWidth<bitmap.getWidth()) && (maxHeight<bitmap.getHeight())) {
                        // Scale the image
                        Bitmap filteredImage = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
                        // The original is recycled only when a separate bitmap was made, freeing
                        // its memory right away.
                        if (filteredImage != bitmap) {
                            bitmap.recycle();
                        }
                        bitmap = filteredImage;
                }
                return new BitmapDrawable(context.getResources(),bitmap);
            }
        } catch (Throwable e) {
            // Catching Throwable means an OutOfMemoryError while decoding also ends here and
            // yields null.
            Log.e("SPC", "Error getting file from picker: "+e);
        }
        return null;
    }

    public static Uri uriForScaledImageFromUri(@NonNull Uri uri, int maxWidth, int maxHeight, Context context) {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                // Same scaling rule as readDrawableFromUri.
                if (maxWidth > 0 && maxHeight > 0 && (maxWidth<bitmap.getWidth()) && (maxHeight<bitmap.getHeight())) {
                    // Scale the image
                    Bitmap filteredImage = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
                    if (filteredImage != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = filteredImage;
                }
                // The file is named after the current time in milliseconds and stays in internal
                // storage until something deletes it.
                String fileName = "siteImage_"+ Calendar.getInstance().getTimeInMillis()+".jpg";
                File imageFile = new File(context.getFilesDir(), fileName);
                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                    // compress reports a failed write by returning false.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                        return null;
                    }
                    outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // Returns a file Uri into the app's private files directory.
                return Uri.fromFile(imageFile);
            }
        } catch (Exception e) {
            Log.e("SPC", "Error getting file from picker: "+e);
        }
        return null;
    }

    public static Drawable readDrawableFromUrl(@NonNull Context context, @NonNull String urlString) {
        // Opens a blocking network connection; on the main thread this throws, and the catch turns
        // it into null.
        try (InputStream inputStream = new URL(urlString).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(),bitmap);
            }
        } catch (Throwable e) {
            Log.e("SPC", "Error getting file from picker: "+e);
        }
        return null;
    }

}
