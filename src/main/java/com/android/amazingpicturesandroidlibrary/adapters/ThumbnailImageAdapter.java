/*
 * Each bind decodes the item's cached file at full size with no sampling; a path with no decodable
 * file yields null and an empty cell.
 */
package com.android.amazingpicturesandroidlibrary.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;

import java.util.ArrayList;

/**
 * Grid adapter for the album: one square cell per item, showing the thumbnail that
 * ThumbnailsService cached at the item's cache location (an empty cell when there is none).
 */
public class ThumbnailImageAdapter extends BaseAdapter {

    private Context mContext = null;
    private ArrayList<AmazingPicturesItem> mList = null;

    public ThumbnailImageAdapter(Context c, ArrayList<AmazingPicturesItem> list) {
        this.mContext = c;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A 1080x1920 screen gives 360 px cells; recycled cells keep the size set when they were
        // built.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            int height = mContext.getResources().getDisplayMetrics().heightPixels;
            // three cells across the shorter screen side
            int size = (width < height ? width : height) / 3;
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageBitmap(BitmapFactory.decodeFile(mList.get(position).getCacheLocation()));
        return imageView;
    }
}
