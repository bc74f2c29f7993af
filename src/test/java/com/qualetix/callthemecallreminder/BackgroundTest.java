/*
 * Follows a background or video choice from the main screen to storage. A gallery pick on
 * GC_MainActivity puts a sampled, upright bitmap in the static GC_Utils.send_bitmap and starts
 * GC_Image_crop. The crop screen turns that bitmap, stores it as Base64 PNG under "img_bmp" and
 * restarts the main screen. The frame grid and video grid write "img_bmp" and "uri_path" the same
 * way. Every test shares the default preferences, the static bitmap and the application's queue of
 * started intents, which open drains in order.
 */
package com.qualetix.callthemecallreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences that the app's screens read and write, so values
     * stored there are what the assertions check.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A picture of width by height, red on its left half and blue on its right. */
    static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // Clipping limits the blue fill to the right half, so with width 1280 the colours change
        // at x = 640.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        return bitmap;
    }

    /**
     * The bounds are loose because the picture goes through lossy JPEG before it is read back.
     */
    static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    static boolean blue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    /** Opens the screen of the given type that the app started, passing over the others. */
    <T extends Activity> T open(Class<T> type) {
        Intent next;
        do {
            // Intents for other screens, or with no component, are popped and skipped. If the
            // queue runs out, next is null and the loop condition throws instead of failing an
            // assertion.
            next = shadowOf(app).getNextStartedActivity();
        } while (!type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        // Building from the found intent passes its extras to the screen.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    Bitmap storedBackground() {
        // With nothing stored under "img_bmp", the null string makes Base64.decode throw.
        byte[] png = Base64.decode(prefs.getString("img_bmp", null), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Picks a JPEG of the given picture, with the given EXIF orientation, on the main screen. */
    void pick(Bitmap picture, int orientation) throws Exception {
        File file = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG writes no orientation tag, so the orientation is added afterwards.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file in place, so the next decode sees the tag.
        exif.saveAttributes();
        pick(file);
    }

    /** Picks the given file on the main screen. */
    void pick(File file) {
        // Each pick uses a new main screen, so no result from an earlier pick is still pending.
        GC_MainActivity main = Robolectric.buildActivity(GC_MainActivity.class).setup().get();
        main.findViewById(R.id.btn_gallary).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // Delivering RESULT_OK with the file's Uri runs the main screen's result handling, as a
        // gallery app's answer would.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void galleryPickReachesTheCropScreenSampledAndUpright() throws Exception {
        // The window is 320x470: a 1280x960 picture is sampled by 2.
        pick(halves(1280, 960), ExifInterface.ORIENTATION_NORMAL);
        open(GC_Image_crop.class);
        // Sampling stops at 2 because 960 / 4 = 240 is below 470, while 960 / 2 = 480 still
        // reaches it.
        assertEquals(640, GC_Utils.send_bitmap.getWidth());
        assertEquals(480, GC_Utils.send_bitmap.getHeight());

        // Turned a quarter clockwise, the left half stands on top.
        pick(halves(1280, 960), ExifInterface.ORIENTATION_ROTATE_90);
        open(GC_Image_crop.class);
        Bitmap upright = GC_Utils.send_bitmap;
        // A quarter turn swaps the sides: the 640x480 sample becomes 480x640.
        assertEquals(480, upright.getWidth());
        assertEquals(640, upright.getHeight());
        // The samples lie on the middle column: y = 20 is near the top and y = 620 is near the
        // bottom.
        assertTrue(red(upright.getPixel(240, 20)) && blue(upright.getPixel(240, 620)));
    }

    @Test
    public void aPickThatCannotBeReadOpensNoCropScreen() throws Exception {
        pick(halves(1280, 960), ExifInterface.ORIENTATION_NORMAL);
        // Clearing the bitmap first means any non-null value afterwards could only come from the
        // failed pick.
        GC_Utils.send_bitmap = null;
        pick(new File(app.getCacheDir(), "gone.jpg"));
        assertNull(GC_Utils.send_bitmap);

        File text = new File(app.getCacheDir(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        // A file whose bytes are not an image is picked to check that it does not reach the crop
        // screen either.
        pick(text);
        assertNull(GC_Utils.send_bitmap);
    }

    @Test
    public void cropScreenTurnsTheImageAndStoresIt() {
        // The crop screen takes its picture from this static field when it is created, so it must
        // be set before the build.
        GC_Utils.send_bitmap = halves(400, 200);
        GC_Image_crop crop = Robolectric.buildActivity(GC_Image_crop.class).setup().get();
        // This runs the work that the crop screen schedules in its first 250 ms, so the image view
        // holds the bitmap before it is read.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        ImageView view = (ImageView) crop.photo_art_cropImageView.getChildAt(0);

        // A left turn makes the 400x200 picture 200 wide and moves its red half to the bottom, so
        // y = 390 is red and y = 10 is blue.
        crop.findViewById(R.id.btn_rotate_left).performClick();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertTrue(red(shown.getPixel(100, 390)) && blue(shown.getPixel(100, 10)));
        crop.findViewById(R.id.btn_rotate_right).performClick();
        // Two right turns after one left leave a single net right turn, so red is now on top.
        crop.findViewById(R.id.btn_rotate_right).performClick();
        shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(red(shown.getPixel(100, 10)) && blue(shown.getPixel(100, 390)));

        crop.findViewById(R.id.skip).performClick();
        // Skip stores the picture at its 400x200 size even though the view shows it turned.
        assertEquals(400, storedBackground().getWidth());
        assertEquals(200, storedBackground().getHeight());
        assertTrue(crop.isFinishing());
        assertEquals(GC_MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No new bitmap is set here, so this second crop screen is built from whatever
        // GC_Utils.send_bitmap still holds.
        crop = Robolectric.buildActivity(GC_Image_crop.class).setup().get();
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        crop.findViewById(R.id.img_ok).performClick();
        // sameAs compares size and every pixel, and the PNG round trip is lossless, so OK must
        // store exactly the cropped image.
        assertTrue(crop.photo_art_cropImageView.getCroppedImage().sameAs(storedBackground()));
        assertTrue(crop.isFinishing());
        assertEquals(GC_MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundCollectionStoresTheTappedFrame() throws Exception {
        GC_MainActivity main = Robolectric.buildActivity(GC_MainActivity.class).setup().get();
        main.findViewById(R.id.btn_collection).performClick();
        GC_GridActivity grid = open(GC_GridActivity.class);
        String[] frames = app.getAssets().list("frame");
        // The grid has one cell for each file under the "frame" assets.
        assertEquals(frames.length, grid.gv.getAdapter().getCount());
        // A child count above zero shows the grid was laid out.
        assertTrue(grid.gv.getChildCount() > 0);

        // The view is null and the position and id are both 1. The stored picture must match
        // frames[1], so the grid's order follows the asset listing.
        grid.gv.performItemClick(null, 1, 1);
        Bitmap frame = BitmapFactory.decodeStream(app.getAssets().open("frame/" + frames[1]));
        assertTrue(frame.sameAs(storedBackground()));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void videoCollectionStoresTheChosenVideo() throws Exception {
        GC_MainActivity main = Robolectric.buildActivity(GC_MainActivity.class).setup().get();
        main.findViewById(R.id.pick_video).performClick();
        GC_Video_collection videos = open(GC_Video_collection.class);
        // The video grid has one cell for each file under the "img" assets.
        assertEquals(app.getAssets().list("img").length, videos.grid.getAdapter().getCount());
        assertTrue(videos.grid.getChildCount() > 0);

        videos.grid.performItemClick(null, 2, 2);
        // Positions 2 and 3 store android.resource URIs of bundled raw videos, and a later pick
        // overwrites the earlier one.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.theme_2, prefs.getString("uri_path", null));
        videos.grid.performItemClick(null, 3, 3);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.theme_default, prefs.getString("uri_path", null));

        videos.grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(videos).getNextStartedActivityForResult();
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", picker.getType());
        shadowOf(videos).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/video/7")));
        assertEquals("content://media/video/7", prefs.getString("uri_path", null));
        // The chosen content URI is stored and also kept as a persisted permission, so the app can
        // still read it after a restart.
        assertEquals(Uri.parse("content://media/video/7"), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }
}
