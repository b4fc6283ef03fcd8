/*
 * Binds BlemishFragment's view fields to the inflated layout. The constructor looks up each view
 * by id, checks its type and stores it in the fragment field of the same name. unbind clears those
 * fields and forgets the fragment, so the fragment no longer holds the views.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.view.ImageViewSpotSingleTap;

public class BlemishFragment_ViewBinding implements Unbinder {
  private BlemishFragment target;

  @UiThread
  public BlemishFragment_ViewBinding(BlemishFragment target, View source) {
    this.target = target;

    // Each lookup is required: findRequiredViewAsType fails if the id is missing from source or
    // the view is of another type, and the quoted field name is used in that error.
    target.blemishContainer = Utils.findRequiredViewAsType(source, R.id.blemish_container, "field 'blemishContainer'", RelativeLayout.class);
    target.closeblemish = Utils.findRequiredViewAsType(source, R.id.img_blemish_clear, "field 'closeblemish'", ImageView.class);
    target.saveblemish = Utils.findRequiredViewAsType(source, R.id.img_blemish_done, "field 'saveblemish'", ImageView.class);
    target.imgDone = Utils.findRequiredViewAsType(source, R.id.img_done, "field 'imgDone'", ImageView.class);
    target.imgClear = Utils.findRequiredViewAsType(source, R.id.img_clear, "field 'imgClear'", ImageView.class);
    target.compareblemish = Utils.findRequiredViewAsType(source, R.id.compare_blemish, "field 'compareblemish'", ImageView.class);
    target.undoBlemish = Utils.findRequiredViewAsType(source, R.id.undo_blemish, "field 'undoBlemish'", ImageView.class);
    target.brushSizeSeekbar = Utils.findRequiredViewAsType(source, R.id.blemish_intensity_seekbar, "field 'brushSizeSeekbar'", AppCompatSeekBar.class);
    target.blemishClearView = Utils.findRequiredViewAsType(source, R.id.blemish_removal_view, "field 'blemishClearView'", ImageViewSpotSingleTap.class);
  }

  /**
   * Clearing target first makes a second call hit the null check above and throw rather than run
   * twice.
   */
  @Override
  @CallSuper
  public void unbind() {
    BlemishFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the same nine fields the constructor set, so the fragment stops referencing the
    // layout's views.
    target.blemishContainer = null;
    target.closeblemish = null;
    target.saveblemish = null;
    target.imgDone = null;
    target.imgClear = null;
    target.compareblemish = null;
    target.undoBlemish = null;
    target.blemishClearView = null;
    target.brushSizeSeekbar = null;
  }
}
