/*
 * Lets the user rotate and crop the bitmap held in GC_Utils.send_bitmap and saves the result as
 * the app background. onCreate scales that bitmap and sizes the frame and CropImageView to it. The
 * bitmap and an aspect ratio are posted to the crop view 200 ms later. The rotate buttons feed the
 * crop view a rotated copy of the scaled bitmap. Skip saves the uncropped scaled bitmap and done
 * saves the crop, both as a Base64 PNG under the "img_bmp" preference key. Every exit goes through
 * onBackPressed, which restarts GC_MainActivity in a fresh task.
 */
package com.qualetix.callthemecallreminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GC_Image_crop extends Activity {

    private File photo_art_mFileTemp;
    /**
     * Current rotation in degrees. The rotate handlers keep it a multiple of 90 from 0 to 360.
     */
    int photo_art_i = 0;
    /**
     * photo_art_bmp is the scaled source that every rotation and the skip button start from; it is
     * never rotated itself.
     */
    Bitmap photo_art_bmp, photo_art_bmp1;
    String photo_art_ImagePath;
    CropImageView photo_art_cropImageView;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Uri photo_art_selectedImageUri;
    ImageView photo_art_skipe, photo_art_btnDone, photo_art_backdone, photo_art_imgdummy;
    ImageView photo_art_btn_rotate_right, photo_art_btn_rotate_left;
    int photo_art_screenWidth;
    int photo_art_screenHeight;
    Boolean photo_art_isFromMain = false;
    FrameLayout frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.gc_image_crop);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pref = PreferenceManager.getDefaultSharedPreferences(GC_Image_crop.this);
        editor = pref.edit();

        // findById must run before setlayout, which sets layout params on the views that findById
        // looks up.
        findById();
        frame = findViewById(R.id.flIImgEditor);
        setlayout();
        // The runnable posted in findById reads these screen sizes. It runs 200 ms later, by which
        // time these lines have filled them.
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        photo_art_screenWidth = metrics.widthPixels;
        photo_art_screenHeight = metrics.heightPixels;

        // Throws if GC_Utils.send_bitmap is null, so a bitmap must be stored there before this
        // activity starts. Passing the bitmap's own width as maxSize keeps landscape images at
        // full size and shrinks portrait ones.
        photo_art_bmp = getResizedBitmap(GC_Utils.send_bitmap, GC_Utils.send_bitmap.getWidth());

        int width = photo_art_bmp.getWidth();
        int height = photo_art_bmp.getHeight();

        // The frame and the crop view both get exactly the scaled bitmap's pixel size, and the
        // frame is centered in its parent.
        RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(width, height);

        lpp.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.setLayoutParams(lpp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        photo_art_cropImageView.setLayoutParams(layoutParams);
        // The bitmap goes to the crop view 200 ms after the layout params above are set.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                photo_art_cropImageView.setImageBitmap(photo_art_bmp);
            }
        }, 200);
        photo_art_btn_rotate_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Left rotation runs 0 → 360 → 270 → 180 → 90 → 0. A zero is first raised to 360,
                // so subtracting 90 yields 270 instead of -90.
                if (photo_art_i == 0) {
                    photo_art_i = 360;
                }

                int width = photo_art_bmp.getWidth();

                int height = photo_art_bmp.getHeight();

                Matrix matrix = new Matrix();

                photo_art_i = photo_art_i - 90;
                matrix.preRotate(photo_art_i);

                // Each press rotates the scaled original by the absolute angle, not the bitmap
                // last shown, so turns never compound.
                Bitmap resizedBitmap = Bitmap.createBitmap(
                        photo_art_bmp, 0, 0, width, height,
                        matrix, true);


                photo_art_cropImageView.setImageBitmap(resizedBitmap);

            }
        });

        photo_art_btn_rotate_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mirrors the left rotation: 360 is reset to 0 first, so the angle runs 90, 180,
                // 270, 360 and then wraps back to 90.
                if (photo_art_i == 360) {
                    photo_art_i = 0;
                }

                int width = photo_art_bmp.getWidth();

                int height = photo_art_bmp.getHeight();

                Matrix matrix = new Matrix();

                photo_art_i = photo_art_i + 90;
                matrix.preRotate(photo_art_i);

                Bitmap resizedBitmap = Bitmap.createBitmap(
                        photo_art_bmp, 0, 0, width, height,
                        matrix, true);


                photo_art_cropImageView.setImageBitmap(resizedBitmap);

            }

        });
        super.onCreate(savedInstanceState);

    }

    /**
     * Loads the full bitmap behind a content Uri through the content resolver. It passes
     * FileNotFoundException or IOException on to the caller rather than handling them.
     */
    public Bitmap photo_art_useImage(Uri photo_art_selectedImage)
            throws FileNotFoundException, IOException {

        return MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                photo_art_selectedImage);

    }

    /**
     * Both paths start GC_MainActivity in a cleared task (NEW_TASK with CLEAR_TASK) rather than just
     * closing.
     * Skip and done also end here.
     */
    public void onBackPressed() {
        if (photo_art_isFromMain == true) {
            Intent photo_art_intent = new Intent(getApplicationContext(), GC_MainActivity.class);
            photo_art_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(photo_art_intent);
            finish();
        } else {
            Intent photo_art_intent = new Intent(getApplicationContext(), GC_MainActivity.class);
            photo_art_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(photo_art_intent);
            finish();
        }

    }

    void findById() {

        // Initialize components of the app

        photo_art_cropImageView = findViewById(R.id.cropImageView);
        photo_art_imgdummy = findViewById(R.id.mydumy);

        // Cropping starts free-form; the screen-shaped ratio is passed in by the delayed runnable
        // below.
        photo_art_cropImageView.setFixedAspectRatio(false);

        photo_art_skipe = findViewById(R.id.skip);

        photo_art_btn_rotate_left = findViewById(R.id.btn_rotate_left);
        photo_art_btn_rotate_right = findViewById(R.id.btn_rotate_right);

        // Runs 200 ms later, so onCreate has filled photo_art_screenWidth and
        // photo_art_screenHeight by then. Run at once, both would still be 0.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                photo_art_cropImageView.setAspectRatio(photo_art_screenWidth, photo_art_screenHeight);


            }
        }, 200);


        photo_art_btnDone = findViewById(R.id.img_ok);
        photo_art_backdone = findViewById(R.id.btnback);
        photo_art_backdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        photo_art_skipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skip saves the scaled, unrotated bitmap, so any rotation shown in the crop view
                // is left out.
                GC_Utils.bits = photo_art_bmp;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GC_Utils.bits.compress(Bitmap.CompressFormat.PNG, 100, baos);
                String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                editor.putString("img_bmp", temp);
                editor.commit();


                Toast.makeText(getApplicationContext(), "Image is set to background", Toast.LENGTH_SHORT).show();


                onBackPressed();
            }
        });

        photo_art_btnDone.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Done saves the region selected in the crop view, taken from whichever bitmap it
                // currently shows, rotated or not.
                GC_Utils.bits = photo_art_cropImageView.getCroppedImage();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GC_Utils.bits.compress(Bitmap.CompressFormat.PNG, 100, baos);
                String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                editor.putString("img_bmp", temp);
                // Uses the same Base64 PNG format and key as GC_GridActivity, so a choice made on
                // either screen replaces the other.
                editor.commit();


                Toast.makeText(getApplicationContext(), "Image is set to background", Toast.LENGTH_SHORT).show();

                onBackPressed();


            }
        });

    }

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag that onCreate added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Scales the image so that its longer side equals maxSize and keeps the aspect ratio. onCreate
     * passes the image's own width: 1200x800 (ratio 1.5) stays 1200x800, while 800x1200 (ratio
     * 0.667) gets height 800 and width (int)(800*0.667) = 533. A square image takes the else
     * branch and becomes maxSize on both sides.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
    void setlayout() {

        // Back and done buttons: 90x60 px on a 1080x1920 reference, pinned left and right with 10
        // px margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 90) / 1080,
                (getResources().getDisplayMetrics().heightPixels) * 60 / 1920);

        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        lp.leftMargin = 10;
        photo_art_backdone.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 90) / 1080,
                (getResources().getDisplayMetrics().heightPixels) * 60 / 1920);

        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lp2.rightMargin = 10;
        photo_art_btnDone.setLayoutParams(lp2);

        // Rotate and skip buttons are 155/1080 of the screen width by 155/1920 of its height,
        // which is 155x155 on a 1080x1920 screen.
        LinearLayout.LayoutParams lp_origin = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 155) / 1080,
                (getResources().getDisplayMetrics().heightPixels * 155) / 1920);

        photo_art_btn_rotate_right.setLayoutParams(lp_origin);
        lp_origin.rightMargin = 30;
        photo_art_btn_rotate_left.setLayoutParams(lp_origin);
        lp_origin.leftMargin = 30;
        photo_art_skipe.setLayoutParams(lp_origin);


    }

}
