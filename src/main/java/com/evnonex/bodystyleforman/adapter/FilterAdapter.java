/*
 * Lists images loaded with Glide from an array of resource ids and tracks a single selected item,
 * whose overlay is shown while every other row hides its own. A tap moves the selection and
 * rebinds only the old and the new rows.
 */
package com.evnonex.bodystyleforman.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.evnonex.bodystyleforman.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private int[] resourceIds;
    /**
     * -1 means no item is selected yet.
     */
    private int selectedPosition = -1;
    private Context context;

    public FilterAdapter(FragmentActivity context, int[] resourceIds) {
        this.context = context;
        this.resourceIds = resourceIds;
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private FrameLayout selectedOverlay;
        private RelativeLayout rootView;

        public FilterViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.filter_view_item);
            rootView = v.findViewById(R.id.filterImage);
            selectedOverlay = v.findViewById(R.id.filter_view_secondary);
        }
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.filters_adapter_view, null);
        return new FilterViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return resourceIds.length;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder vh, final int position) {
        Integer id = resourceIds[position];
        Glide.with(context).load(id).into(vh.imageView);
        // Visibility is set on every bind because holders are recycled and would otherwise keep
        // the overlay state of the row they showed before.
        if (position == selectedPosition) {
            vh.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            vh.selectedOverlay.setVisibility(View.INVISIBLE);
        }
        // The handler captures this bind's position. Tapping the selected item again does nothing.
        // Otherwise the previous and new positions are both rebound, so only one overlay shows;
        // for example, with 2 selected, tapping 5 notifies rows 2 and 5.
        vh.rootView.setOnClickListener(view -> {
            if (selectedPosition == position) return;
            int previousSelectedPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(previousSelectedPosition);
            notifyItemChanged(position);
        });
    }
}
