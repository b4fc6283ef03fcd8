/*
 * Binds one square ImageView per category. It uses icon bytes looked up in the local database by
 * the icon URL, and otherwise loads that URL with Picasso. A tap reports the item's current
 * adapter position to an optional listener. The database is opened once here and serves every
 * bind.
 */
package com.evnonex.stickerlib.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnonex.bodystyleforman.R;
import com.evnonex.stickerlib.db.DbDataSource;
import com.evnonex.stickerlib.model.MasterCategory;
import com.squareup.picasso.Picasso;

/**
 * The row of category icons of the Beard and Hair tools: the icon bytes stored by
 * StoreIconBannerService, else the icon URL. A tap reports the category's index.
 */
public class BallCatagoryIconsAdapter extends RecyclerView.Adapter<BallCatagoryIconsAdapter.IconHolder> {

    public interface CatagoryIconsClickListner {
        void catagoryIconClicked(int position);
    }

    private final MasterCategory[] categories;
    private final Context context;
    private final DbDataSource dbDataSource;
    private CatagoryIconsClickListner listner;

    public BallCatagoryIconsAdapter(MasterCategory[] categories, Context context) {
        this.categories = categories;
        this.context = context;
        // Opened once in the constructor and kept; every bind looks icons up through it on the UI
        // thread.
        dbDataSource = new DbDataSource(context);
        dbDataSource.openDatabase();
    }

    /**
     * The listener can be set or changed after binding, because clicks read the field only when
     * they happen.
     */
    public void setOnClickListner(CatagoryIconsClickListner listner) {
        this.listner = listner;
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        int size = context.getResources().getDimensionPixelSize(R.dimen.sticker_category_icon);
        // Width and height both come from the sticker_category_icon dimension, so each icon cell
        // is square.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new IconHolder(imageView);
    }

    @Override
    public void onBindViewHolder(final IconHolder holder, int position) {
        MasterCategory category = categories[position];
        ImageView imageView = (ImageView) holder.itemView;
        // The icon URL itself is the lookup key for stored bytes.
        byte[] icon = dbDataSource.getImageByUrl(category.getIcon_Image());
        if (icon != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        } else {
            // Unlike the sticker grid, Picasso's default cache policy applies here.
            Picasso.with(context).load(category.getIcon_Image()).placeholder(R.drawable.progress_animation)
                    .error(R.drawable.error).into(imageView);
        }
        imageView.setContentDescription(category.getName());
        imageView.setOnClickListener(v -> {
            // getAdapterPosition is read at click time, so a moved item reports its current index.
            // RecyclerView returns NO_POSITION (-1) while an item is being removed.
            if (listner != null) listner.catagoryIconClicked(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero items.
        return categories == null ? 0 : categories.length;
    }

    /**
     * The holder keeps only the ImageView, which is reached through itemView.
     */
    static class IconHolder extends RecyclerView.ViewHolder {
        IconHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
