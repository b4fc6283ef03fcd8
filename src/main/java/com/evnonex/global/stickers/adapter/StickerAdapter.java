/*
 * Fills a GridView with one ImageView per sticker. It decodes an item's preview bytes when it has
 * them, and otherwise loads its preview thumbnail URL with Picasso. A null array is treated as
 * empty.
 */
package com.evnonex.global.stickers.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evnonex.bodystyleforman.R;
import com.evnonex.stickerlib.model.StickerItem;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * GridView adapter of a category's stickers: the stored preview bytes, else the preview URL.
 * The cells take no clicks, so the GridView's item click gets them.
 */
public class StickerAdapter extends BaseAdapter {
    private final StickerItem[] items;
    private final Context context;

    public StickerAdapter(StickerItem[] items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Null counts as zero items, so the grid shows nothing instead of failing.
        return items == null ? 0 : items.length;
    }

    @Override
    public StickerItem getItem(int position) {
        // No bounds check; the grid asks only for positions below getCount.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if a new array is given.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is always one of this adapter's own cells, so the cast holds; a cell is
        // built only when none is offered for reuse.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            int size = context.getResources().getDimensionPixelSize(R.dimen.sticker_grid_cell);
            // Each cell fills its column width and takes a fixed height from the sticker_grid_cell
            // dimension.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        StickerItem item = items[position];
        // Stored bytes are decoded again on every bind, on the UI thread.
        if (item.getPreviewimageBytes() != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(item.getPreviewimageBytes(), 0, item.getPreviewimageBytes().length));
        } else {
            // NO_CACHE and NO_STORE stop Picasso from reading or writing its memory cache for
            // these thumbnails.
            Picasso.with(context)
                    .load(item.getPreviewthumb_url())
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.error)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imageView);
        }
        return imageView;
    }
}
