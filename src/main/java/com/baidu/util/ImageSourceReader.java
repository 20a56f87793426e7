package com.baidu.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads the image a picker or the camera returned for cropping.
public final class ImageSourceReader {
    public byte[] data;
    private final Uri uri;
    private final String path;

    // The gallery hands back a content uri; the camera writes to path.
    public ImageSourceReader(Intent result, String path) {
        uri = result == null ? null : result.getData();
        this.path = path;
    }

    // -2 when nothing could be read, -1 when it is no image, else the sample size that brings the
    // image within the screen's larger side, plus one. name is the file name part of path.
    public int resolve(String name, Context context) {
        try (InputStream in = uri != null ? context.getContentResolver().openInputStream(uri)
                : new FileInputStream(path)) {
            data = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            data = null;
        }
        if (data == null || data.length == 0) {
            return -2;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return -1;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screen = Math.max(dm.widthPixels, dm.heightPixels);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (side / sample > screen) {
            sample <<= 1;
        }
        return sample + 1;
    }

    public void close() {
        data = null;
    }
}
