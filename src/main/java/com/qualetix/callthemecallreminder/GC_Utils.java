/*
 * Holds process-wide static values shared between screens, plus one helper that scales a bitmap to
 * fit a box while keeping its aspect ratio.
 */
package com.qualetix.callthemecallreminder;

import android.graphics.Bitmap;

public class GC_Utils {

    public static Bitmap bits;
    public static String assets_frame;
    public static boolean call_flag;
    public static boolean permission_flag;
    public static final String TEMP_PHOTO_FILE_NAME = "temp.jpg";
    public static  boolean flag_over;
    public static Bitmap send_bitmap;

    /**
     * Fits the bitmap inside bitmap_width x bitmap_height using integer division: 2000x1000 into
     * 500x500 gives 500x250, and 1000x2000 gives 250x500. A side that truncates to 0, such as
     * 1000x1 into 500x500, makes createScaledBitmap throw.
     */
    public static Bitmap bitmapResize(Bitmap PassedBmp, int bitmap_width, int bitmap_height)
    {
        int new_height;
        int width = PassedBmp.getWidth();
        int height = PassedBmp.getHeight();
        if (width >= height) {
            new_height = (bitmap_width * height) / width;
            if (new_height > bitmap_height) {
                int new_width = (bitmap_width * bitmap_height) / new_height;
                new_height = bitmap_height;
                bitmap_width = new_width;
            }
        } else {
            int new_width = (bitmap_height * width) / height;
            if (new_width > bitmap_width) {
                new_height = (bitmap_height * bitmap_width) / new_width;
            } else {
                new_height = bitmap_height;
                bitmap_width = new_width;
            }
        }
        return Bitmap.createScaledBitmap(PassedBmp, bitmap_width, new_height, true);
    }

}
