/*
 * Wires AdjustFragment's view fields to views in an inflated layout and clears them again. The
 * constructor looks up each view by resource id in source and assigns it to the matching field.
 * unbind drops the fragment reference and nulls those same fields, and it can be called only once
 * per binding.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AdjustFragment_ViewBinding implements Unbinder {
    /**
     * Fragment whose fields get filled; it becomes null after unbind, which is how a second unbind
     * is detected.
     */
    private AdjustFragment target;

    public AdjustFragment_ViewBinding(AdjustFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from source or the view has a
        // different type, and the quoted text names the field in that error. The layout must
        // therefore contain all fifteen ids bound here.
        target.adjustSeekBar = Utils.findRequiredViewAsType(source, R.id.adjust_seekbar, "field 'adjustSeekBar'", AppCompatSeekBar.class);
        target.txtBrightness = Utils.findRequiredViewAsType(source, R.id.text_brightness, "field 'txtBrightness'", TextView.class);
        target.txtContrast = Utils.findRequiredViewAsType(source, R.id.text_contrast, "field 'txtContrast'", TextView.class);
        target.txtSaturation = Utils.findRequiredViewAsType(source, R.id.text_saturation, "field 'txtSaturation'", TextView.class);
        target.txtHue = Utils.findRequiredViewAsType(source, R.id.text_hue, "field 'txtHue'", TextView.class);
        target.txtSharpen = Utils.findRequiredViewAsType(source, R.id.text_sharpen, "field 'txtSharpen'", TextView.class);
        target.txtHighlights = Utils.findRequiredViewAsType(source, R.id.text_highlights, "field 'txtHighlights'", TextView.class);
        target.txtShadows = Utils.findRequiredViewAsType(source, R.id.text_shadows, "field 'txtShadows'", TextView.class);
        target.txtVignette = Utils.findRequiredViewAsType(source, R.id.text_vignette, "field 'txtVignette'", TextView.class);
        target.imgDone = Utils.findRequiredViewAsType(source, R.id.img_done, "field 'imgDone'", ImageView.class);
        target.imgClear = Utils.findRequiredViewAsType(source, R.id.img_clear, "field 'imgClear'", ImageView.class);
        target.imgAdjustDone = Utils.findRequiredViewAsType(source, R.id.img_adjust_done, "field 'imgAdjustDone'", ImageView.class);
        target.imgAdjustClear = Utils.findRequiredViewAsType(source, R.id.img_adjust_clear, "field 'imgAdjustClear'", ImageView.class);
        target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
        target.mGPUImageView = Utils.findRequiredViewAsType(source, R.id.gpuimage, "field 'mGPUImageView'", GPUImageView.class);
    }

    @Override
    public void unbind() {
        AdjustFragment target = this.target;
        // target is cleared before the fields, so a second call fails fast instead of nulling the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        // Nulling every bound view lets the fragment outlive its view hierarchy without still
        // holding the views.
        target.adjustSeekBar = null;
        target.txtBrightness = null;
        target.txtContrast = null;
        target.txtSaturation = null;
        target.txtHue = null;
        target.txtSharpen = null;
        target.txtHighlights = null;
        target.txtShadows = null;
        target.txtVignette = null;
        target.imgDone = null;
        target.imgClear = null;
        target.imgAdjustDone = null;
        target.imgAdjustClear = null;
        target.adjustLayout = null;
        target.mGPUImageView = null;
    }
}
