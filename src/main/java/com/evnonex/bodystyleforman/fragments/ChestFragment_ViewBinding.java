/*
 * Binds each @BindView field of ChestFragment to its view in the inflated layout, and sets those
 * fields back to null on unbind. The constructor looks up every id under source and throws, naming
 * the field, if a view is missing or has the wrong type. ButterKnife.bind in onCreateView creates
 * this binding.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.glowlabels.android.ImageViewTouch;
import com.evnonex.bodystyleforman.R;
import com.xiaopo.flying.sticker.StickerView;

public class ChestFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which marks this binding as used up.
   */
  private ChestFragment target;

  public ChestFragment_ViewBinding(ChestFragment target, View source) {
    this.target = target;

    // Each id must be inside the view passed as source, which here is the fragment's inflated
    // layout.
    target.stickerView = Utils.findRequiredViewAsType(source, R.id.beard_sticker_view, "field 'stickerView'", StickerView.class);
    target.stickerContainer = Utils.findRequiredViewAsType(source, R.id.beardContainer, "field 'stickerContainer'", RelativeLayout.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.beard_frameImageview, "field 'mImageView'", ImageViewTouch.class);
    target.mBeardClear = Utils.findRequiredViewAsType(source, R.id.img_beard_clear, "field 'mBeardClear'", ImageView.class);
    target.mBeardDone = Utils.findRequiredViewAsType(source, R.id.img_beard_done, "field 'mBeardDone'", ImageView.class);
    target.clearFragment = Utils.findRequiredViewAsType(source, R.id.beard_img_clear, "field 'clearFragment'", ImageView.class);
    target.compareBeard = Utils.findRequiredViewAsType(source, R.id.compare_beard, "field 'compareBeard'", ImageView.class);
    target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.beard_adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.beardListView = Utils.findRequiredViewAsType(source, R.id.beard_recycler_view, "field 'beardListView'", RecyclerView.class);
    target.beardCatTexts = Utils.findRequiredViewAsType(source, R.id.beard_category_recycler_view, "field 'beardCatTexts'", RecyclerView.class);
    target.stickerOpacitySeekbar = Utils.findRequiredViewAsType(source, R.id.beard_intensity_seekbar, "field 'stickerOpacitySeekbar'", AppCompatSeekBar.class);
      target.titleText = Utils.findRequiredViewAsType(source, R.id.beard_title_text, "field 'titleText'", TextView.class);
      target.closeSticker = Utils.findRequiredViewAsType(source, R.id.close_sticker_view, "field 'closeSticker'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ChestFragment target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once cleared, any later use of these fragment fields finds null.
    target.stickerView = null;
    target.stickerContainer = null;
    target.mImageView = null;
    target.mBeardClear = null;
    target.mBeardDone = null;
    target.clearFragment = null;
    target.compareBeard = null;
    target.adjustLayout = null;
    target.beardListView = null;
    target.beardCatTexts = null;
    target.stickerOpacitySeekbar = null;
    target.titleText = null;
    target.closeSticker = null;
  }
}
