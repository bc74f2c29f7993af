/*
 * Runs the app's main screen. It restores three switches from integer flags in the default shared
 * preferences ("theme_on", "full_screen_on", "mute_on"), and each switch change commits its flag
 * back; the first and third switches also set the ringer mode. On creation it opens the
 * notification-access screen when needed, requests runtime permissions and records the display
 * size. A gallery pick is copied into mFileTemp, decoded, turned upright, made mutable and passed
 * through static fields to the crop screen. The more button opens a popup whose rows call back
 * into onClick to share, rate or open the more link.
 */
package com.qualetix.callthemecallreminder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GC_MainActivity extends AppCompatActivity implements OnClickListener {

    AudioManager am;
    /**
     * Copy of "mute_on" read once in onCreate; 1 means the sound switch starts checked.
     */
    int mute_flag;
    DisplayMetrics metrics;
    ImageView Gallary, Collection;
    /**
     * Holds the last bitmap prepared from a gallery pick; onActivityResult sets it together with
     * GC_Utils.send_bitmap just before the crop screen starts.
     */
    public static Bitmap imgebit;
    TextView pick_video;
    /**
     * Request code that onActivityResult matches to run the copy, decode and crop path.
     */
    private static final int PICK_GALLERY = 201;
    String more_link, share_link;
    /**
     * width and height come from the default display in onCreate and are passed to the decoder as
     * height then width; full_screen mirrors "full_screen_on".
     */
    int width, height, full_screen;
    /**
     * Request code whose successful result only stores the returned URI string under "uri_path".
     */
    int REQUEST_TAKE_GALLERY_VIDEO = 101;
    Bitmap bmp, bmp1;
    RelativeLayout Privacy;
    /**
     * Copy of "theme_on"; the phone-state receiver reads the same key and acts only when it is 1.
     */
    int switch_button;
    Switch btn_Video_Call, btn_fullscren, btn_sound;
    public static final int RESULT_FROM_CAMERA = 9;
    /**
     * Every gallery pick is copied into this one "temp.jpg", so each pick overwrites the
     * previous one.
     */
    public static File mFileTemp;

    /**
     * Replaced by a new PopupWindow on every click of the more button; onClick dismisses whichever
     * one is current.
     */
    PopupWindow pwindow;
    ImageView btn_more, pop_bg_img;
    int screenWidth;
    int screenHeight;

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String[] PERMISSIONS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_activity_main);
        this.getSupportActionBar().hide();
        // The screen stays on and is locked to portrait while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
        // Each key defaults to 0 when absent, so on first launch all three switches start
        // unchecked.
        switch_button = pref.getInt("theme_on", 0);
        full_screen = pref.getInt("full_screen_on", 0);
        mute_flag = pref.getInt("mute_on", 0);
        more_link = getResources().getString(R.string.more_link);
        share_link = getResources().getString(R.string.share_link);

        Privacy = findViewById(R.id.rl_view_policy);
        btn_Video_Call = findViewById(R.id.btn_video_call);
        btn_fullscren = findViewById(R.id.btn_fullscren);
        btn_sound = findViewById(R.id.btn_sound);
        pick_video = findViewById(R.id.pick_video);
        Gallary = findViewById(R.id.btn_gallary);
        Collection = findViewById(R.id.btn_collection);
        pop_bg_img = findViewById(R.id.pop_bg_img);
        btn_more = findViewById(R.id.btn_more);
        // setlayout sizes btn_more, so it has to run after btn_more is looked up above.
        setlayout();

        btn_more.setOnClickListener(OnClickMore);


        // The check is a plain substring test for this package name in the setting's text; a null
        // setting also opens the access screen.
        String notificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

        // Ask for notification access when this app is not yet an enabled listener
        if (notificationListeners == null || !notificationListeners.contains(getApplicationContext().getPackageName())) {
            Intent intent = new Intent(getApplicationContext(), GC_AllowActivity.class);
            startActivity(intent);
        }

        // The system shows these requests asynchronously and onCreate does not wait for them.
        // Every request in this class uses request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow

            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE
                                ,Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.CAMERA, Manifest.permission.GET_TASKS,
                                Manifest.permission.PACKAGE_USAGE_STATS

                        },
                        1);

            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS)
                    !=  PackageManager.PERMISSION_GRANTED)
            {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ANSWER_PHONE_CALLS ,Manifest.permission.INSTANT_APP_FOREGROUND_SERVICE},
                        1);
            }
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, 1);
        }




        // Used by the switch listeners to change the ringer mode.
        am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // screenWidth and screenHeight come from the resources' metrics, while width and height
        // below come from the window manager's default display.
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        // The temp file goes to the app's own folder on external storage when it is mounted, and
        // otherwise to the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(getExternalFilesDir(null), GC_Utils.TEMP_PHOTO_FILE_NAME);

        } else {
            mFileTemp = new File(getFilesDir(), GC_Utils.TEMP_PHOTO_FILE_NAME);
        }


        // The saved state is applied before any listener is attached, so restoring it neither
        // commits a preference nor changes the ringer mode.
        if (switch_button == 1) {
            btn_Video_Call.setChecked(true);
        } else {
            btn_Video_Call.setChecked(false);
        }

        btn_Video_Call.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked stores 1 and sets vibrate; unchecked stores 0 and sets normal. commit
                // writes synchronously, so the receiver sees the new value on the next broadcast.
                if (isChecked) {

                    editor.putInt("theme_on", 1);
                    editor.commit();
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

                    Toast.makeText(getApplicationContext(), "Switch is currently ON", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putInt("theme_on", 0);
                    editor.commit();

                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                    Toast.makeText(getApplicationContext(), "Switch is currently OFF", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Shows the restored state once each time the activity is created.
        if (btn_Video_Call.isChecked()) {
            Toast.makeText(getApplicationContext(), "Switch is currently ON", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Switch is currently OFF", Toast.LENGTH_SHORT).show();
        }

        if (full_screen == 1) {
            btn_fullscren.setChecked(true);
        } else {
            btn_fullscren.setChecked(false);
        }

        // This flag is only stored here; nothing in this class reads it back after onCreate.
        btn_fullscren.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    editor.putInt("full_screen_on", 1);
                    editor.commit();

                    Toast.makeText(getApplicationContext(), "Full Screen is  ON", Toast.LENGTH_SHORT).show();

                } else {
                    editor.putInt("full_screen_on", 0);
                    editor.commit();

                    Toast.makeText(getApplicationContext(), "Full Screen is OFF", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Restored before the listener is attached, like the switch above.
        if (mute_flag == 1) {
            btn_sound.setChecked(true);
        } else {
            btn_sound.setChecked(false);
        }
        RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        btn_sound.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means normal ringing and unchecked means vibrate. The receiver uses the
                // same mapping when it restores the ringer after a call.
                if (isChecked) {

                    editor.putInt("mute_on", 1);
                    editor.commit();
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    Toast.makeText(getApplicationContext(), "Mute Screen is  ON and normal", Toast.LENGTH_SHORT).show();

                } else {
                    editor.putInt("mute_on", 0);
                    editor.commit();
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    Toast.makeText(getApplicationContext(), "Mute Screen is OFF and Silent", Toast.LENGTH_SHORT).show();


                }
            }
        });


        pick_video.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i=new Intent(getApplicationContext(),GC_Video_collection.class);
                startActivity(i);
            }
        });
        Gallary.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The permission request does not block. The picker below is started whether or
                // not the permission has been granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission = ActivityCompat.checkSelfPermission(GC_MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (permission != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(GC_MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        , Manifest.permission.READ_EXTERNAL_STORAGE
                                        , Manifest.permission.CAMERA
                                },
                                1);

                    }
                }

                // The chosen image comes back to onActivityResult with request code PICK_GALLERY.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Filter to show only images, using the image MIME data type.
                intent.setType("image/*");

                startActivityForResult(intent, PICK_GALLERY);

            }
        });

        Collection.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent gc_intent = new Intent(getApplicationContext(), GC_GridActivity.class);
                startActivity(gc_intent);
            }
        });

        Privacy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent gc_intent = new Intent(getApplicationContext(), GC_Privacy_policy.class);
                startActivity(gc_intent);
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
                Uri selectedImageUri = data.getData();
                editor.putString("uri_path", selectedImageUri.toString());
                editor.commit();
                Toast.makeText(getApplicationContext(), "set video", Toast.LENGTH_SHORT).show();


            } else if (requestCode == PICK_GALLERY) {
                Uri imageUri = data.getData();
                // A read or write failure is logged and ends the pick, as does an image that
                // cannot be decoded, so no earlier temp file is shown.
                try {
                    // Copy the picked image into the temp file byte for byte, so that its EXIF
                    // orientation reaches adjustImageOrientation.
                    try (InputStream in = GC_MainActivity.this.getContentResolver().openInputStream(imageUri);
                         FileOutputStream out = new FileOutputStream(mFileTemp)) {
                        // read returns -1 at end of stream, which ends the loop; each pass copies
                        // at most 8192 bytes.
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Decodes the temp file using the screen height and width; a null result means the
                // file could not be decoded, and the pick ends here.
                bmp = GC_BitmapCompression.decodeFile(mFileTemp, height, width);
                if (bmp == null) {
                    return;
                }
                bmp = GC_BitmapCompression.adjustImageOrientation(mFileTemp, bmp);

                // Create a new Bitmap with a mutable config
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

                // The crop screen is started without extras, so the bitmap reaches it only through
                // these static fields.
                imgebit = bmp;
                GC_Utils.send_bitmap = imgebit;

                Intent i = new Intent(getApplicationContext(), GC_Image_crop.class);
                startActivity(i);

            }
        }
    }


    /**
     * Returns the DATA column of the first row, and closes the cursor. It returns null only when
     * the query itself returns null. An empty cursor makes getString throw.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } else
            return null;
    }

    /**
     * Returns true below API 23 or when context or permissions is null; otherwise returns false at
     * the first permission that is not granted. For example, one granted and one denied permission
     * gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT
                && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the DATA column of the first row of the query. The finally block closes the cursor
     * even when reading the column throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Builds a new popup on each click and makes the activity the click listener for its three
     * rows, so row taps arrive in onClick.
     */
    OnClickListener OnClickMore = new OnClickListener() {

        @Override
        public void onClick(View v) {
            pwindow = new PopupWindow(GC_MainActivity.this);
            // An empty drawable is set as the background, which PopupWindow needs so that an
            // outside touch can dismiss it along with setOutsideTouchable.
            pwindow.setBackgroundDrawable(new BitmapDrawable());
            LayoutInflater inflater = getLayoutInflater();
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.gc_pop_window,
                    null);
            pwindow.setContentView(layout);
            LinearLayout llSetting = layout.findViewById(R.id.llSetting);
            LinearLayout llRate = layout.findViewById(R.id.llRate);
            LinearLayout llMore = layout.findViewById(R.id.llMore);
            llSetting.setOnClickListener(GC_MainActivity.this);
            llRate.setOnClickListener(GC_MainActivity.this);
            llMore.setOnClickListener(GC_MainActivity.this);

            pwindow.setFocusable(true);
            pwindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            pwindow.setOutsideTouchable(true);
            // Drops the popup 20 pixels below the more button.
            pwindow.showAsDropDown(v, 0, 20);

            // pop_bg_img is visible only while the popup is open; the dismiss listener hides it
            // again.
            pop_bg_img.setVisibility(View.VISIBLE);
            pwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    pop_bg_img.setVisibility(View.GONE);

                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The row with id llSetting sends a share chooser with plain text that ends in
            // share_link followed by the package name.
            case R.id.llSetting:

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String text = "Try this awesome application "
                        + getResources().getString(R.string.app_name)
                        + " .click the link to download now"
                        + share_link + getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(shareIntent, "Share using"));
                // Dismissing fires the dismiss listener, which hides pop_bg_img.
                pwindow.dismiss();

                break;
            case R.id.llRate:
                pwindow.dismiss();
                // Opens share_link followed by the package name with whichever app handles the
                // view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(share_link + getPackageName())));
                break;
            case R.id.llMore:
                pwindow.dismiss();
                Uri uri = Uri.parse(more_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            default:
                break;
        }
        // Sets the dismiss listener again, with the same action that OnClickMore set when it
        // created the popup.
        pwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pop_bg_img.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Scales btn_more from a 70 by 70 size on a 1080 by 1920 reference screen. With integer
     * division, a 720 by 1280 screen gives 70*720/1080 = 46 and 70*1280/1920 = 46 pixels. The
     * button is centred vertically at the parent's right edge with a 10 pixel margin.
     */
    void setlayout() {
        RelativeLayout.LayoutParams alpha_param = new RelativeLayout.LayoutParams(
                70 * getResources().getDisplayMetrics().widthPixels / 1080, 70 * getResources().getDisplayMetrics().heightPixels / 1920);
        alpha_param.addRule(RelativeLayout.CENTER_VERTICAL);
        alpha_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        alpha_param.rightMargin = 10;
        btn_more.setLayoutParams(alpha_param);

    }

}
