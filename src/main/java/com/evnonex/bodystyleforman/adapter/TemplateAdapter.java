/*
 * Binds a TypedArray of images, with titles and subtitles for one type, to one of two card layouts
 * chosen by the templateType string: "apps_templates" or "advertise_templates". The same string
 * drives the layout choice in onCreateViewHolder, the view lookups in TemplateViewHolder and the
 * binding in onBindViewHolder, so all three switches must use the same cases. For the advertise
 * type, the item at position 2 also starts a BackgroundRotator on its image and text view.
 */
package com.evnonex.bodystyleforman.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.util.BackgroundRotator;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    private TypedArray images;
    private Context context;
    private String templateType;
    private BackgroundRotator backgroundRotator;
    /**
     * Both arrays are indexed by item position alongside images.
     */
    private String[] titles, subtitles;

    public TemplateAdapter(LaunchActivity context, TypedArray images, String[] titles, String[]
            subtitles, String templateType) {
        this.context = context;
        this.images = images;
        this.templateType = templateType;
        this.titles = titles;
        backgroundRotator = new BackgroundRotator(context);
        this.subtitles = subtitles;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A templateType matching neither case leaves this at 0.
        int layoutId = 0;
        switch (templateType) {
            case "apps_templates":
                layoutId = R.layout.appstemplate_adapter;
                break;
            case "advertise_templates":
                layoutId = R.layout.advertise_adapter;
                break;

        }
        // Inflating with the parent and attachToRoot false gives the card the RecyclerView's
        // layout params without adding it to the parent here.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TemplateViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // The item count comes from the images alone.
        return images.length();
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {

        switch (templateType) {
            case "apps_templates":
                // If the title or subtitle array is shorter than images, the index error is caught
                // and logged, and the image stays set. A null entry leaves whatever text a
                // recycled holder showed before.
                try {
                    holder.image.setBackgroundResource(images.getResourceId(position, 0));
                    if (titles[position] != null) {
                        holder.titleView.setText(titles[position]);

                    }
                    if (subtitles[position] != null) {
                        holder.bodyView.setText(subtitles[position]);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "advertise_templates":
                holder.image.setBackgroundResource(images.getResourceId(position, 0));
                break;

        }
        // The rotator is started only for the third item of the advertise list, using its image
        // and its advertise text view.
        if (position == 2 && templateType == "advertise_templates") {
            backgroundRotator.startRotation(holder.image, holder.advertiseTextView);
        }
        // Only the advertise layout has the "Ad" label.
        if (holder.adTextView != null) {
            holder.adTextView.setText("Ad");
        }
    }

    public class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        TextView advertiseTextView, titleView, bodyView;
        TextView adTextView;

        public TemplateViewHolder(View view) {
            super(view);
            // Only the views of the chosen layout are looked up, and the other type's fields stay
            // null, which is why the binder checks adTextView before using it.
            switch (templateType) {
                case "apps_templates":
                    image = view.findViewById(R.id.appstemplate_image);
                    titleView = view.findViewById(R.id.template_title);
                    bodyView = view.findViewById(R.id.template_body);
                    break;
                case "advertise_templates":
                    image = view.findViewById(R.id.advertise_image);
                    advertiseTextView = view.findViewById(R.id.advertise_textView);
                    adTextView = view.findViewById(R.id.ad_textView);
                    break;
            }
            // The whole card registers the holder as its click listener, and onClick is empty.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
