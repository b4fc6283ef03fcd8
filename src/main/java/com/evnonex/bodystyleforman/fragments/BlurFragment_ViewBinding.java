/*
 * Binds BlurFragment's view fields to the inflated layout. The constructor looks up each view by
 * id, checks its type and assigns it to the fragment field with the same name. unbind later clears
 * those fields and the stored fragment, so the fragment stops holding the views.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.view.SquareImageView;
import com.evnonex.bodystyleforman.view.SquareRelativeLayout;

public class BlurFragment_ViewBinding implements Unbinder {
  private BlurFragment target;

  @UiThread
  public BlurFragment_ViewBinding(BlurFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when an id is missing from source or the view has another type,
    // and the quoted field name appears in that error.
    target.photo = Utils.findRequiredViewAsType(source, R.id.blur_photo, "field 'photo'", SquareImageView.class);
    target.squareLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout_photo, "field 'squareLayout'", SquareRelativeLayout.class);
    target.blurIntensitySeekBar = Utils.findRequiredViewAsType(source, R.id.blur_intensity_seekbar, "field 'blurIntensitySeekBar'", AppCompatSeekBar.class);
    target.circularBlur = Utils.findRequiredViewAsType(source, R.id.text_blur_round, "field 'circularBlur'", TextView.class);
    target.linearBlur = Utils.findRequiredViewAsType(source, R.id.text_blur_linear, "field 'linearBlur'", TextView.class);
    target.blurLayout = Utils.findRequiredViewAsType(source, R.id.layout_blur, "field 'blurLayout'", RelativeLayout.class);
    target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.closeBlur = Utils.findRequiredViewAsType(source, R.id.img_blur_clear, "field 'closeBlur'", ImageView.class);
    target.saveBlur = Utils.findRequiredViewAsType(source, R.id.img_blur_done, "field 'saveBlur'", ImageView.class);
  }

  /**
   * The stored fragment is cleared before the fields, so a second unbind finds it null and throws
   * instead of repeating.
   */
  @Override
  @CallSuper
  public void unbind() {
    BlurFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the same nine fields the constructor assigned, which releases the fragment's hold on
    // the layout's views.
    target.photo = null;
    target.squareLayout = null;
    target.blurIntensitySeekBar = null;
    target.circularBlur = null;
    target.linearBlur = null;
    target.blurLayout = null;
    target.adjustLayout = null;
    target.closeBlur = null;
    target.saveBlur = null;
  }
}
