/*
 * Supplies grid cells whose images are frames taken from bundled raw videos, one per name in
 * listItem. getView reuses recycled cells through ViewHolder. It extracts a frame with
 * MediaMetadataRetriever on every call, with no caching, and sizes each cell from the screen
 * metrics.
 */
package com.qualetix.callthemecallreminder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class GC_videoAdapter extends BaseAdapter {
    private List<String> listItem;
    private Context mContext;
    LayoutInflater inflater;
    int width, height;
    Bitmap bm;

    public GC_videoAdapter(Context context, List<String> listItem)
    {
        this.mContext = context;
        this.listItem = listItem;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return listItem.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listItem.get(position);
    }




    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so ids stay stable only while the list does not change.
        return i;
    }


    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {

        ViewHolder holder;

        String VideoPath;
        // Inflation and findViewById run only for new cells; recycled cells reuse their tagged
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gc_adapter_list, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.img_gif);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Each item names a raw video. If reading its frame throws, a recycled view keeps its
        // previous image. A null result clears it.
        VideoPath = "android.resource://" + mContext.getPackageName() + "/raw/" + listItem.get(position);
       try
        {
           MediaMetadataRetriever retriever = new MediaMetadataRetriever();
           retriever.setDataSource(mContext, Uri.parse(VideoPath));
           // getFrameAtTime with no time argument lets the retriever choose a representative
           // frame.
           Bitmap bitmap= retriever.getFrameAtTime();
           retriever.release();
            holder.imageView.setImageBitmap(bitmap);
        }
       catch (Exception e)
       {

       }
        // FIT_XY stretches the frame to fill the cell, whatever its aspect ratio.
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        DisplayMetrics displaymetrics=mContext.getResources().getDisplayMetrics();

        width =displaymetrics.widthPixels;
        height=displaymetrics.heightPixels;
        // Cells take half the width and half of the height less 200 px, so a 1080x1920 screen
        // gives 540x860.
        int h=height-200;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width / 2, h / 2);
        convertView.setLayoutParams(params);
        return convertView;
    }

    static class ViewHolder
    {
        private ImageView imageView;
    }

}
