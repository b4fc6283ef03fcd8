/*
 * Connects BeautyBlurFragment's annotated fields to the views in its inflated layout and
 * disconnects them again. ButterKnife.bind, called from the fragment's onCreateView, finds this
 * class by its name and runs its constructor.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.glowlabels.android.ImageViewTouchAndDraw;
import com.evnonex.bodystyleforman.R;

public class BeautyBlurFragment_ViewBinding implements Unbinder {
  private BeautyBlurFragment target;

  /**
   * Looks up each id under source and casts it to the field's type. Utils.findRequiredViewAsType
   * throws when the id is absent or of another class, naming the quoted field in its message. The
   * fields it sets must stay package-visible in the fragment.
   */
  public BeautyBlurFragment_ViewBinding(BeautyBlurFragment target, View source) {
    this.target = target;

    target.seekbarLayout = Utils.findRequiredViewAsType(source, R.id.layout_seekbar, "field 'seekbarLayout'", LinearLayout.class);
    target.blurIntensitySeekBar = Utils.findRequiredViewAsType(source, R.id.blur_intensity_seekbar, "field 'blurIntensitySeekBar'", AppCompatSeekBar.class);
    target.brushSizeSeekBar = Utils.findRequiredViewAsType(source, R.id.brush_size_seekbar, "field 'brushSizeSeekBar'", AppCompatSeekBar.class);
    target.whittenSizeSeekBar = Utils.findRequiredViewAsType(source, R.id.whitten_size_seekbar, "field 'whittenSizeSeekBar'", AppCompatSeekBar.class);
    target.btnZoom = Utils.findRequiredViewAsType(source, R.id.text_blur_zoom, "field 'btnZoom'", TextView.class);
    target.btnBlur = Utils.findRequiredViewAsType(source, R.id.text_blur_apply, "field 'btnBlur'", TextView.class);
    target.btnErase = Utils.findRequiredViewAsType(source, R.id.text_blur_erase, "field 'btnErase'", TextView.class);
    target.closeBlur = Utils.findRequiredViewAsType(source, R.id.img_blur_clear, "field 'closeBlur'", ImageView.class);
    target.saveBlur = Utils.findRequiredViewAsType(source, R.id.img_blur_done, "field 'saveBlur'", ImageView.class);
    target.blurImg = Utils.findRequiredViewAsType(source, R.id.blur_image, "field 'blurImg'", ImageViewTouchAndDraw.class);
    target.maskImg = Utils.findRequiredViewAsType(source, R.id.blur_image1, "field 'maskImg'", ImageViewTouchAndDraw.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.blur_adjust_text, "field 'titleText'", TextView.class);
  }

  /**
   * Clears target first, so a second call finds null and throws IllegalStateException; then every
   * bound field is nulled, so the fragment no longer references the views.
   */
  @Override
  public void unbind() {
    BeautyBlurFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekbarLayout = null;
    target.blurIntensitySeekBar = null;
    target.brushSizeSeekBar = null;
    target.whittenSizeSeekBar = null;
    target.btnZoom = null;
    target.btnBlur = null;
    target.btnErase = null;
    target.closeBlur = null;
    target.saveBlur = null;
    target.blurImg = null;
    target.maskImg = null;
    target.titleText = null;
  }
}
