package com.evnonex.bodystyleforman.beautylib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnonex.bodystyleforman.R;

/**
 * One round swatch per colour. Taps are reported by the RecyclerItemClickListener the screens add
 * to the list, the position being the colour's index.
 */
public class ColorOptionAdapter extends RecyclerView.Adapter<ColorOptionAdapter.SwatchHolder> {

    private Context context;
    private int[] colors;

    /**
     * Every caller passes false for the flag; nothing shows what true would do, so it is unused.
     */
    public ColorOptionAdapter(Context context, int[] colors, boolean flag) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SwatchHolder(LayoutInflater.from(context).inflate(R.layout.item_color_option, parent, false));
    }

    @Override
    public void onBindViewHolder(SwatchHolder holder, int position) {
        ((GradientDrawable) holder.swatch.getBackground().mutate()).setColor(colors[position]);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    static class SwatchHolder extends RecyclerView.ViewHolder {
        View swatch;

        SwatchHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.color_option_swatch);
        }
    }
}
