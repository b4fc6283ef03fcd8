package com.evnonex.bodystyleforman.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evnonex.bodystyleforman.fragments.BlurFragment;
import com.evnonex.bodystyleforman.view.LineView;
import com.evnonex.bodystyleforman.view.LinearBlurView;
import com.evnonex.bodystyleforman.view.RoundBlurView;
import com.evnonex.bodystyleforman.view.RoundView;

/**
 * A helper class that manages the overlays that can appear on the BlurFragmnent.
 */
public class BlurOverlayManager {
    private Fragment fragment;
    private Context context;
    private RelativeLayout layout;
    private LinearBlurView linearBlurView;
    private LineView lineView;
    private RoundBlurView roundBlurView;
    private RoundView roundView;
    private LinearBlurTouchHandler linearController;
    private RoundBlurTouchHandler roundController;
    /**
     * Screen width divided by the 800 px base. Example: a 1080 px screen gives 1.35.
     */
    private double scaleFactor;
    /**
     * 0 shows no overlay, 1 the linear blur and 2 the round blur. onTouch only routes events for 1
     * and 2.
     */
    private int mode;
    private int baseSize;
    private int viewSize;
    private Bitmap sourceBitmap;
    private Bitmap overlayBitmap;

    /**
     * Default constructor.
     * @param fragment Parent fragment.
     * @param layout Layout on which the views should be added.
     */
    public BlurOverlayManager(BlurFragment fragment, RelativeLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
        loadContext();
    }

    private void loadContext() {
        // getActivity is null until the fragment is attached, so build this manager after
        // attachment.
        context = fragment.getActivity();
        initControllers();
    }

    private void initControllers() {
        // Initialize the controllers
        roundController = new RoundBlurTouchHandler(context);
        linearController = new LinearBlurTouchHandler(context);

        mode = 0;
        // Every overlay is a square as wide as the screen.
        viewSize = DisplayUtils.getScreenWidth(context);
        baseSize = 800;
        scaleFactor = (DisplayUtils.getScreenWidth(context)+0.0)/(baseSize + 0.0);
    }

    /**
     * Later children draw on top, so each line or round outline sits above the blur view added
     * just before it.
     */
    private void addAllViews() {
        addLinearBlurView();
        addLineView();
        addRoundBlurView();
        addRoundView();
    }

    /**
     * Adds the LinearBlurView to the layout.
     */
    private void addLinearBlurView() {
        linearBlurView = new LinearBlurView(context, baseSize, scaleFactor);
        linearBlurView.setLayoutParams(new RelativeLayout.LayoutParams(viewSize,viewSize));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)linearBlurView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearBlurView.setLayoutParams(params);
        // Starts centered in the square. 0.1875 of the width is 150 at the 800 px base. Example:
        // 202.5 on a 1080 px screen.
        linearBlurView.setData(1, viewSize / 2, viewSize / 2, 0,
                (float)(0.1875*viewSize), sourceBitmap, overlayBitmap);

        // Make the view gone by default
        linearBlurView.setVisibility(View.GONE);


        // Add the view to the layout
        layout.addView(linearBlurView);
    }

    /**
     * Adds the LineView to the layout.
     */
    private void addLineView() {
        // Create the view overlay
        lineView = new LineView(context, baseSize, scaleFactor);

        // Set the layout params
        lineView.setLayoutParams(new RelativeLayout.LayoutParams(viewSize, viewSize));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lineView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lineView.setLayoutParams(params);

        // Set the initial data
        lineView.setData(viewSize / 2, viewSize / 2, 0, (float)(0.1875*viewSize));

        // Make the view gone by default
        lineView.setVisibility(View.GONE);

        // Add the view to the layout
        layout.addView(lineView);
    }

    /**
     * Adds the RoundBlurView to the layout.
     */
    private void addRoundBlurView() {
        roundBlurView = new RoundBlurView(context, baseSize, scaleFactor);
        roundBlurView.setLayoutParams(new RelativeLayout.LayoutParams(viewSize,viewSize));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)roundBlurView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        roundBlurView.setLayoutParams(params);
        roundBlurView.setData(1, viewSize / 2, viewSize / 2,
                (float)(0.1875*viewSize), sourceBitmap, overlayBitmap);

        // Make the view gone by default
        roundBlurView.setVisibility(View.GONE);

        // Add the view to the layout
        layout.addView(roundBlurView);
    }

    /**
     * Adds the RoundView to the layout.
     */
    private void addRoundView() {
        // Create the view overlay
        roundView = new RoundView(context, baseSize, scaleFactor);

        // Setup the layout params
        roundView.setLayoutParams(new RelativeLayout.LayoutParams(viewSize, viewSize));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)roundView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        roundView.setLayoutParams(params);

        // Set initial data
        roundView.setData(viewSize / 2, viewSize / 2, (float)(0.1875*viewSize));

        // Make the view gone by default
        roundView.setVisibility(View.GONE);

        // Add the view to the layout
        layout.addView(roundView);
    }

    /**
     * Links up each touch view and corresponding line/round view pair.
     */
    public void applyBlurs() {
        // Apply the views to the controllers
        linearController.setup(linearBlurView, lineView, overlayBitmap,
                sourceBitmap);
        // This must run after addAllViews, or the controllers receive null views.
        roundController.setup(roundBlurView, roundView, overlayBitmap,
                sourceBitmap);
    }

    /**
     * Sets the overlay mode.
     * @param mode Selected overlay mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // The null checks skip view changes until setImages(false, ...) has created the views. The
        // mode value is still stored.
        switch(mode) {
            case 0:

                // Toggle the visibility
                if (roundBlurView != null && linearBlurView != null) {
                    // Mode 0 hides only the two blur views. The line and round outline views are
                    // not touched here.
                    roundBlurView.setVisibility(View.GONE);
                    linearBlurView.setVisibility(View.GONE);
                }
                break;
            case 1:
                // linearController is set in the constructor, so in practice only roundBlurView is
                // checked here.
                if (roundBlurView != null && linearController != null) {
                    // Deactivate the other views
                    roundBlurView.setVisibility(View.GONE);

                    // Activate the current view
                    linearController.show();
                }
                break;
            case 2:
                if (linearBlurView != null && roundController != null) {
                    // Deactivate the other views
                    linearBlurView.setVisibility(View.GONE);

                    // Activate the current view
                    roundController.show();
                }
                break;
        }
    }

    /**
     * Sets the images used by the blur tools.
     * @param redraw Whether the views need to be recreated.
     * @param overlay Overlay bitmap.
     * @param source Source bitmap.
     */
    public void setImages(boolean redraw, Bitmap overlay, Bitmap source) {
        // The bitmaps are stored before the views are built, because the views read them when they
        // are created.
        overlayBitmap = overlay;
        sourceBitmap = source;

        // If it is the first time setting the bitmaps, add all the views and apply the blur
        if (!redraw) {
            addAllViews();
            applyBlurs();
        }
    }

    /**
     * Touch event handler for the blur overlays.
     * @param event User touch input.
     * @return Success or failure flag.
     */
    public boolean onTouch(MotionEvent event) {
		if(mode == 1)
			return linearController.onTouchEvent(event);
		else if (mode == 2)
			return roundController.onTouchEvent(event);
        // Any other mode consumes the event without acting on it.
        return true;
    }
}
