/*
 * Connects the fragment's view fields to views in an inflated layout and later disconnects them.
 * The constructor looks up each listed id under the source view and assigns the result. If a view
 * is missing or has the wrong type, ButterKnife's findRequiredViewAsType fails and names the
 * quoted field. unbind sets every bound field and the target to null.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.glowlabels.android.ImageViewTouch;
import com.evnonex.bodystyleforman.R;

public class SmoothFragment_ViewBinding implements Unbinder {
  private SmoothFragment target;

  /**
   * Must run after the layout is inflated; onCreateView binds right after inflating, before it
   * touches any of these fields.
   */
  public SmoothFragment_ViewBinding(SmoothFragment target, View source) {
    this.target = target;

    target.textAutoSmooth = Utils.findRequiredViewAsType(source, R.id.text_smooth_auto, "field 'textAutoSmooth'", TextView.class);
    target.textManualSmooth = Utils.findRequiredViewAsType(source, R.id.text_smooth_manual, "field 'textManualSmooth'", TextView.class);
    target.closesmooth = Utils.findRequiredViewAsType(source, R.id.img_smooth_clear, "field 'closesmooth'", ImageView.class);
    target.savesmooth = Utils.findRequiredViewAsType(source, R.id.img_smooth_done, "field 'savesmooth'", ImageView.class);
    target.imgClear = Utils.findRequiredViewAsType(source, R.id.img_clear, "field 'imgClear'", ImageView.class);
    target.brushCursor = Utils.findRequiredViewAsType(source, R.id.smooth_fingerpoint, "field 'brushCursor'", ImageView.class);
    target.compareSmooth = Utils.findRequiredViewAsType(source, R.id.compare_smooth, "field 'compareSmooth'", ImageView.class);
    target.backgroundImage = Utils.findRequiredViewAsType(source, R.id.smooth_imageview_background, "field 'backgroundImage'", ImageViewTouch.class);
    target.foregroundImage = Utils.findRequiredViewAsType(source, R.id.smooth_imageview_foreground, "field 'foregroundImage'", ImageViewTouch.class);
    target.compareView = Utils.findRequiredViewAsType(source, R.id.smooth_imageview_compare, "field 'compareView'", ImageViewTouch.class);
    target.mBrushSizeSeekBar = Utils.findRequiredViewAsType(source, R.id.smooth_intensity_seekbar, "field 'mBrushSizeSeekBar'", AppCompatSeekBar.class);
  }

  @Override
  public void unbind() {
    SmoothFragment target = this.target;
    // A second unbind call finds target already null and throws, so each binding can be cleared
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textAutoSmooth = null;
    target.textManualSmooth = null;
    target.closesmooth = null;
    target.savesmooth = null;
    target.imgClear = null;
    target.brushCursor = null;
    target.compareSmooth = null;
    target.backgroundImage = null;
    target.foregroundImage = null;
    target.compareView = null;
    target.mBrushSizeSeekBar = null;
  }
}
