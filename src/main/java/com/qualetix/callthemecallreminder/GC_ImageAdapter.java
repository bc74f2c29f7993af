/*
 * Supplies grid cells for a list of asset file names. Each cell shows an image decoded from the
 * folder named in GC_Utils.assets_frame. Cells are recycled through ViewHolder tags, so only a
 * fresh cell inflates the layout and looks up its ImageView.
 */
package com.qualetix.callthemecallreminder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GC_ImageAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> listItem;
    Bitmap bm;
    LayoutInflater inflater;
    int width;
    int height;

    public GC_ImageAdapter(Context c, List<String> list) {
        mContext = c;
        this.listItem = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The position is both the item id and the index into listItem, so the list must not change
     * while the grid is using it.
     */
    public int getCount() {
        return listItem.size();
    }

    public Object getItem(int position) {
        return listItem.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View child;
        ViewHolder viewHolder = null;
        if (convertView == null) {
            child = inflater.inflate(R.layout.gc_adapter_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = child.findViewById(R.id.img_gif);
            child.setTag(viewHolder);

        } else {
            child = convertView;
            viewHolder = (ViewHolder) child.getTag();
        }


        // The asset is decoded again on every call, with no caching. If opening fails, bm still
        // holds the previously decoded bitmap, and that image is shown instead.
        try {
            InputStream ims = mContext.getAssets().open(GC_Utils.assets_frame + "/" + listItem.get(position));
            bm = BitmapFactory.decodeStream(ims);
            ims.close();
        } catch (IOException e) {
        }

        viewHolder.imageView.setImageBitmap(bm);
        viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Each cell is half the screen wide and half of (height - 200) tall; on 1080x1920 that is
        // 540 by 860 pixels.
        int temp = height - 200;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width / 2, temp / 2);
        child.setLayoutParams(params);

        return child;
    }

    static class ViewHolder {
        private ImageView imageView;
    }
}
