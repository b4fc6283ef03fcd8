/*
 * Binds an array of sticker previews into RecyclerView rows and keeps at most one row marked as
 * selected. Each row shows a preview decoded from bytes the item carries, or loaded from its
 * thumbnail URL, plus an overlay that is visible only on the selected row. A row click updates
 * selectedPosition and refreshes the old and new rows so that their overlays change.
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class HairStickerAdapter extends RecyclerView.Adapter {
    private StickerItem[] items;
    private Context context;
    /**
     * -1 means nothing is selected yet; bindHolder shows the overlay only where position equals
     * this value.
     */
    private int selectedPosition = -1;

    public HairStickerAdapter(StickerItem[] items, Context context) {
        this.items = items;
        this.context = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HairViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.hair_adapter_view, parent, false);
        return new HairViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HairViewHolder) holder, position);
    }

    /**
     * When the item reports stored image bytes, the preview comes from its preview bytes.
     * Otherwise Picasso loads the thumbnail URL, bypassing its memory cache. Any exception during
     * binding is only printed.
     */
    public void bindHolder(HairViewHolder holder, final int position) {
        final StickerItem item = items[position];
        try {
            if (item.getImageBytes() != null) {
                Bitmap b = BitmapFactory.decodeByteArray(item.getPreviewimageBytes(), 0, item.getPreviewimageBytes().length);
                holder.previewImage.setImageBitmap(b);
            } else {
                Picasso
                        .with(context)
                        .load(item.getPreviewthumb_url())
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.error)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(holder.previewImage);
            }
            if (position == selectedPosition) {
                holder.selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.selectedOverlay.setVisibility(View.INVISIBLE);
            }
            // A click on the already selected row does nothing. For example, selecting row 2 and
            // then row 5 sets selectedPosition to 5 and rebinds rows 2 and 5, so the overlay moves
            // from 2 to 5.
            holder.rootView.setOnClickListener((v) -> {
                if (selectedPosition == position) {
                    return;
                }
                int oldPosition = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(oldPosition);
                notifyItemChanged(position);

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public class HairViewHolder extends RecyclerView.ViewHolder {
        private ImageView previewImage;
        private FrameLayout selectedOverlay;
        private RelativeLayout rootView;

        public HairViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.hair_sticker_view_item);
            selectedOverlay = itemView.findViewById(R.id.hair_adapder_view_secondary);
            rootView = itemView.findViewById(R.id.hair_adapter_root_view);
        }
    }
}
