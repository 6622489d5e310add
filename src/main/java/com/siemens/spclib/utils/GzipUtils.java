/*
 * Gzip-compresses and decompresses whole byte arrays in memory, logging any IOException and
 * returning null instead of throwing.
 */
package com.siemens.spclib.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close must come before toByteArray because it finishes the deflate stream and writes
            // the gzip trailer; reading earlier would give truncated output.
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("SPC", "Exception while compressing xml data " + e.toString());
        }
        return null;
    }

    public static byte[] decompress(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            GZIPInputStream gzip = new GZIPInputStream(in);
            byte[] buffer = new byte[128];

            int c = 0;
            // Reads 128-byte chunks until read returns -1 at the end of the stream.
            do {
                c = gzip.read(buffer, 0, buffer.length);
                if (c > 0) {
                    out.write(buffer, 0, c);
                }
            } while (c > 0);
            gzip.close();

            return out.toByteArray();
        } catch (IOException e) {
            // Input that is not valid gzip, such as a bad header or a truncated stream, ends here
            // and yields null.
            Log.e("SPC", "Exception when decompressing xml data " + e.toString());
        }
        return null;
    }

}
