/*
 * Lets the user pick a background frame from the images bundled in the assets folder "frame" and
 * saves the choice. onCreate sets GC_Utils.assets_frame to that folder before building
 * GC_ImageAdapter, so the adapter and the click handler read the same folder. Grid positions index
 * frame_list directly. A tap decodes the chosen asset and keeps it in GC_Utils.bits. It also
 * stores the image as a Base64 PNG string under the preference key "img_bmp" and closes the
 * screen.
 */
package com.qualetix.callthemecallreminder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GC_GridActivity extends Activity {
    ArrayList<String> listPath ;
    ImageView back;
    TextView Title;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    GridView gv;
    List<String> frame_list = new ArrayList<>();
    String frame_flag;
    public static Bitmap send_bitmap ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_grid_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pref = PreferenceManager.getDefaultSharedPreferences(GC_GridActivity.this);
        editor = pref.edit();
        frame_flag = getIntent().getStringExtra("frame_from_main_menu");
        back = findViewById(R.id.btnback);
        gv = findViewById(R.id.grid_view);
        Title = findViewById(R.id.textView1);
        setlayout();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Must be set before the adapter is created, because GC_ImageAdapter builds each asset
        // path from this field.
        GC_Utils.assets_frame = "frame";
        try {
            // If listing the assets fails, the catch leaves frame_list empty and no adapter is
            // set. The grid then stays blank and no item click can arrive.
            frame_list = Arrays.asList(getAssets().list(GC_Utils.assets_frame));
            GC_ImageAdapter adapter = new GC_ImageAdapter(GC_GridActivity.this, frame_list);
            gv.setAdapter(adapter);
        } catch (Exception e) {
        }
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Positions match frame_list order because the adapter was built from this
                    // same list.
                    InputStream ims = getAssets().open("frame/" + frame_list.get(position));
                    GC_Utils.bits = BitmapFactory.decodeStream(ims);
                    ims.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless and ignores the quality value of 100, so the saved string
                    // decodes back to the same pixels.
                    GC_Utils.bits.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    editor.putString("img_bmp", temp);
                    // commit writes synchronously, so the value is stored before this screen
                    // finishes.
                    editor.commit();

                    Toast.makeText(getApplicationContext(), "Image is set to background", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    void setlayout() {

        // Back button scaled from a 1080x1920 reference: 90x60 px on that screen, 60x40 px on
        // 720x1280.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 90) / 1080,
                (getResources().getDisplayMetrics().heightPixels) * 60 / 1920);

        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        lp.leftMargin = 10;
        back.setLayoutParams(lp);


    }
}
