/*
 * Fills a RecyclerView with sticker thumbnails from one of two sources, chosen by the constructor
 * used. If assetKey is set, each row loads a drawable resource id through Picasso. Otherwise each
 * row shows a StickerItem, decoded from its stored bytes or loaded from its preview URL. All rows
 * share selectedPosition: a click on an unselected row updates it and rebinds the old and new
 * rows, whose bind sets the overlay's visibility.
 */
package com.evnonex.bodystyleforman.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evnonex.bodystyleforman.R;
import com.evnonex.stickerlib.model.StickerItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;

// Adapter for beard sticker thumbnails.
public class StickerThumbAdapter extends RecyclerView.Adapter<StickerThumbAdapter.ItemViewHolder> {

    /**
     * A non-null assetKey selects resource-id mode. Otherwise the stickers array is used; the
     * unused array stays null.
     */
    private String assetKey = null;
    /**
     * Filled only by the resource-id constructor.
     */
    private int[] resourceIds;
    /**
     * -1 means no item is selected.
     */
    private int selectedPosition = -1;
    private Context context;
    private StickerItem[] stickers;

    /**
     * The key itself is only tested for null in the code shown, so any non-null value selects
     * resource-id mode.
     */
    public StickerThumbAdapter(int[] ids, String key, Context context) {
        assetKey = key;
        this.context = context;
        resourceIds = ids;
    }

    /**
     * Leaves assetKey null, which routes getItemCount and onBindViewHolder to the stickers array.
     */
    public StickerThumbAdapter(StickerItem[] stickers, Context context) {
        this.stickers = stickers;
        this.context = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every row uses the same layout, whichever mode is active.
        View view = LayoutInflater.from(context).inflate(R.layout.beard_adapter_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count comes from whichever array the constructor filled.
        if (assetKey != null) {
            return resourceIds.length;
        } else {
            return stickers.length;
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder vh, final int position) {
        // The position captured at bind time is the one the click listener uses.
        if (assetKey != null) {
            int id = resourceIds[position];
            // The NO_CACHE and NO_STORE policies keep Picasso from reading or filling its memory
            // cache. The placeholder shows while loading, and the error drawable shows if loading
            // fails.
            Picasso.with(context).load(id).placeholder(R.drawable.progress_animation).
                    error(R.drawable.error).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(vh.imageView);

            // Both branches are needed because holders are reused, and a reused view would
            // otherwise keep an overlay from another row.
            if (position == selectedPosition) {
                vh.selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                vh.selectedOverlay.setVisibility(View.INVISIBLE);
            }
            vh.rootView.setOnClickListener(view -> {
                // A click on the selected item does nothing. Otherwise the old and the new rows
                // are rebound, so only one overlay stays visible.
                if (selectedPosition == position) return;
                int previousSelectedPosition = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(previousSelectedPosition);
                notifyItemChanged(position);
            });
        } else {
            StickerItem sticker = stickers[position];
            try {
                // Stickers with stored bytes are decoded on the spot; the rest are fetched from
                // their preview URL.
                if (sticker.getImageBytes() != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(sticker.getPreviewimageBytes(), 0,
                            sticker.getPreviewimageBytes().length);
                    vh.imageView.setImageBitmap(bitmap);
                } else {
                    Picasso.with(context).load(sticker.getPreviewthumb_url()).
                            placeholder(R.drawable.progress_animation).
                            error(R.drawable.error).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(vh.imageView);
                }

                if (position == selectedPosition) {
                    vh.selectedOverlay.setVisibility(View.VISIBLE);
                } else {
                    vh.selectedOverlay.setVisibility(View.INVISIBLE);
                }
                // Same single-selection rule as in resource-id mode.
                vh.rootView.setOnClickListener(view -> {
                    if (selectedPosition == position) return;
                    int previousSelectedPosition = selectedPosition;
                    selectedPosition = position;
                    notifyItemChanged(previousSelectedPosition);
                    notifyItemChanged(position);
                });
            } catch (Exception e) {
                // A failure while binding a sticker is only printed, so that row may stay without
                // an image or a click listener.
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the row's three views once per inflated view so that binds can reuse them.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private FrameLayout selectedOverlay;
        private RelativeLayout rootView;

        public ItemViewHolder(View v) {

            super(v);
            imageView = v.findViewById(R.id.beard_sticker_view_item);
            selectedOverlay = v.findViewById(R.id.beard_adapder_view_secondary);
            rootView = v.findViewById(R.id.beard_adapter_root_view);
        }
    }
}
