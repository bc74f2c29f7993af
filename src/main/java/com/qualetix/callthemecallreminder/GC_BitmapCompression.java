package com.qualetix.callthemecallreminder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes a picked image file no larger than the screen needs, and turns it upright by its EXIF
 * orientation.
 */
public class GC_BitmapCompression {

    /**
     * Decodes f with the largest power-of-two inSampleSize that keeps both sides at least height by
     * width. For example, a 4000x3000 file against height 1000 and width 1500 is sampled by 2 to
     * 2000x1500.
     */
    public static Bitmap decodeFile(File f, int height, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);

        int scale = 1;
        while (bounds.outHeight / (scale * 2) >= height && bounds.outWidth / (scale * 2) >= width) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * Returns the bitmap turned by the file's EXIF orientation (90, 180 or 270 degrees), or the
     * bitmap itself when the file gives none or cannot be read.
     */
    public static Bitmap adjustImageOrientation(File f, Bitmap bitmap) {
        int degrees;
        try {
            switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
