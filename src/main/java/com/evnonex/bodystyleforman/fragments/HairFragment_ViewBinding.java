/*
 * Binds the views of HairFragment's layout to its fields and releases them. The constructor looks
 * up each view by id inside the given root and assigns it after a type check, and unbind clears
 * the same fields. The constructor needs a root that already contains every listed id, and each
 * binding can be unbound only once.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.annotation.CallSuper;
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

public class HairFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; its null value is how unbind detects a second call.
   */
  private HairFragment target;

  public HairFragment_ViewBinding(HairFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is absent from source or its view has another
    // class; the quoted text names the field in that error.
    target.stickerView = Utils.findRequiredViewAsType(source, R.id.hair_sticker_view, "field 'stickerView'", StickerView.class);
    target.stickerContainer = Utils.findRequiredViewAsType(source, R.id.hairContainer, "field 'stickerContainer'", RelativeLayout.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.hair_frameImageview, "field 'mImageView'", ImageViewTouch.class);
    target.mHairClear = Utils.findRequiredViewAsType(source, R.id.img_hair_clear, "field 'mHairClear'", ImageView.class);
    target.mHairDone = Utils.findRequiredViewAsType(source, R.id.img_hair_done, "field 'mHairDone'", ImageView.class);
    target.clearFragment = Utils.findRequiredViewAsType(source, R.id.hair_img_clear, "field 'clearFragment'", ImageView.class);
    target.compareHair = Utils.findRequiredViewAsType(source, R.id.compare_hair, "field 'compareHair'", ImageView.class);
    target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.hair_adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.hairListView = Utils.findRequiredViewAsType(source, R.id.hair_recycler_view, "field 'hairListView'", RecyclerView.class);
    target.hairCatTexts = Utils.findRequiredViewAsType(source, R.id.hair_category_recycler_view, "field 'hairCatTexts'", RecyclerView.class);
    target.stickerOpacitySeekbar = Utils.findRequiredViewAsType(source, R.id.hair_intensity_seekbar, "field 'stickerOpacitySeekbar'",
        AppCompatSeekBar.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.hair_title_text, "field 'titleText'", TextView.class);
    target.closeSticker = Utils.findRequiredViewAsType(source, R.id.close_sticker_view, "field 'closeSticker'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HairFragment target = this.target;
    // A second unbind fails fast instead of quietly clearing a target that is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so the binding keeps no reference to the fragment after
    // unbind.
    this.target = null;

    // From here on these fragment fields read as null, so fragment code must stop using the views
    // once unbind has run.
    target.stickerView = null;
    target.stickerContainer = null;
    target.mImageView = null;
    target.mHairClear = null;
    target.mHairDone = null;
    target.clearFragment = null;
    target.compareHair = null;
    target.adjustLayout = null;
    target.hairListView = null;
    target.hairCatTexts = null;
    target.stickerOpacitySeekbar = null;
    target.titleText = null;
    target.closeSticker = null;
  }
}
