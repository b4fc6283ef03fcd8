/*
 * Binds BeautyFragment's fields to views in its layout by id and clears them on unbind, following
 * the same binder pattern that ButterKnife.bind looks up by class name.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;

public class BeautyFragment_ViewBinding implements Unbinder {
  private BeautyFragment target;

  /**
   * Each lookup requires the id under source to exist and to have the named type; otherwise
   * Utils.findRequiredViewAsType throws with the quoted field name. All fields are filled in one
   * pass when binding starts.
   */
  public BeautyFragment_ViewBinding(BeautyFragment target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.beauty_root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.mbeautyClear = Utils.findRequiredViewAsType(source, R.id.img_beauty_clear, "field 'mbeautyClear'", ImageView.class);
    target.mbeautyDone = Utils.findRequiredViewAsType(source, R.id.img_beauty_done, "field 'mbeautyDone'", ImageView.class);
    target.clearFragment = Utils.findRequiredViewAsType(source, R.id.beauty_img_clear, "field 'clearFragment'", ImageView.class);
    target.comparebeauty = Utils.findRequiredViewAsType(source, R.id.compare_beauty, "field 'comparebeauty'", ImageView.class);
    target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.beauty_adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.beautyListView = Utils.findRequiredViewAsType(source, R.id.beauty_recycler_view, "field 'beautyListView'", RecyclerView.class);
    target.beautyAdjustSeekbar = Utils.findRequiredViewAsType(source, R.id.beauty_intensity_seekbar, "field 'beautyAdjustSeekbar'", AppCompatSeekBar.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.beauty_title_text, "field 'titleText'", TextView.class);
    target.beautyLayout = Utils.findRequiredViewAsType(source, R.id.beautyContainer, "field 'beautyLayout'", LinearLayout.class);
  }

  /**
   * A second unbind throws IllegalStateException, because the first one cleared target. Each field
   * is then set to null, so the fragment keeps no reference to the views.
   */
  @Override
  public void unbind() {
    BeautyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.mbeautyClear = null;
    target.mbeautyDone = null;
    target.clearFragment = null;
    target.comparebeauty = null;
    target.adjustLayout = null;
    target.beautyListView = null;
    target.beautyAdjustSeekbar = null;
    target.titleText = null;
    target.beautyLayout = null;
  }
}
