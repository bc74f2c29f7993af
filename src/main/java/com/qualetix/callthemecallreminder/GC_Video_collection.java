/*
 * Lets the user choose the video for the call screen from a grid. The grid shows the files in the
 * "img" assets folder. The first cell opens the system document picker, and any other cell stores
 * one of the bundled raw video URIs. Both paths save the choice under the "uri_path" preference
 * that GC_Play_video reads. list() fills raw_uris in onCreate before any cell can be clicked,
 * which the click handler relies on when it indexes into that list.
 */
package com.qualetix.callthemecallreminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GC_Video_collection extends Activity {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Holds android.resource URIs, one per field of R.raw, in the order getFields returns them.
     */
    ArrayList<String> raw_uris=new ArrayList<>();
    List<String>frame_list=new ArrayList<>();
    ImageView back;
    GridView grid;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    int REQUEST_TAKE_GALLERY_VIDEO = 101;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_video_collection);
        grid=findViewById(R.id.grid_view);
        back=findViewById(R.id.back);
        setlayout();

        pref= PreferenceManager.getDefaultSharedPreferences(this);
        editor=pref.edit();
        list();
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Set to the same folder name that is listed just below; it is a shared static in
        // GC_Utils.
        GC_Utils.assets_frame="img";
        try
        {
            // If listing the assets fails, the exception is swallowed and the grid is left without
            // an adapter.
            frame_list=Arrays.asList(getAssets().list("img"));
            GC_ImageAdapter adapter=new GC_ImageAdapter(getApplicationContext(), frame_list);
            grid.setAdapter(adapter);
        }
        catch (Exception e)
        {

        }


        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // First cell picks a video from the device, the rest map to bundled raw videos
                if(i==0)
                {
                    Intent intent = new Intent();
                    // ACTION_OPEN_DOCUMENT is used because its URIs can carry a persistable read
                    // grant, which onActivityResult takes.
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "set video as Ringtone", Toast.LENGTH_SHORT).show();
                    // Cell i maps to raw_uris index i-1, so grid cells after the first must line up
                    // with the raw URIs. Class.getFields promises no particular order.
                    editor.putString("uri_path", raw_uris.get(i-1));
                    editor.commit();
                }
            }
        });


    }
    public void list()
    {

        // Reads every public field of the generated R.raw class; each field holds a raw resource
        // id.
        Field[] r_video=R.raw.class.getFields();

        for (int count=0; count < r_video.length; count++)
        {
            Log.i("Raw Asset: ", r_video[count].getName());
            try
            {
                Field f = r_video[count];
                String uri="android.resource://" + getPackageName() + "/" + f.getInt(f);
                raw_uris.add(uri);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker returns a different result code, so nothing is saved.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_TAKE_GALLERY_VIDEO)
            {
                // The URI returned by ACTION_OPEN_DOCUMENT is stored as a string, unchanged. Its
                // read grant is persisted, so the call screen can still play it after a restart.
                Uri selectedImageUri = data.getData();
                getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                editor.putString("uri_path",selectedImageUri.toString() );
                editor.commit();
                Toast.makeText(getApplicationContext(), "set video as Ringtone", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    void setlayout()
    {
        // The back button size scales from 90x60 px on a 1080x1920 reference, so a 720x1280 screen
        // gives 60x40.
        RelativeLayout.LayoutParams l=new RelativeLayout.LayoutParams(90*getResources().getDisplayMetrics().widthPixels/1080 , 60*getResources().getDisplayMetrics().heightPixels/1920);
        l.addRule(RelativeLayout.CENTER_VERTICAL);
        l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        l.leftMargin=10;
        back.setLayoutParams(l);
    }
}
