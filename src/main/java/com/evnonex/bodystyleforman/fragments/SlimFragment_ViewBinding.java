/*
 * Connects SlimFragment's @BindView fields to the views of its inflated layout. The constructor
 * looks up each id in source and casts the view to the field's type. unbind clears every field, so
 * the fragment no longer holds those views. ButterKnife.bind in onCreateView creates this object.
 */
package com.evnonex.bodystyleforman.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.wrap.WarpView;

public class SlimFragment_ViewBinding implements Unbinder {
  private SlimFragment target;

  public SlimFragment_ViewBinding(SlimFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // field name goes into that error message.
    target.textRefine = Utils.findRequiredViewAsType(source, R.id.text_slim_refine, "field 'textRefine'", TextView.class);
    target.textReshape = Utils.findRequiredViewAsType(source, R.id.text_slim_reshape, "field 'textReshape'", TextView.class);
    target.textRestore = Utils.findRequiredViewAsType(source, R.id.text_slim_restore, "field 'textRestore'", TextView.class);
    target.closeSlim = Utils.findRequiredViewAsType(source, R.id.img_slim_clear, "field 'closeSlim'", ImageView.class);
    target.saveSlim = Utils.findRequiredViewAsType(source, R.id.img_slim_done, "field 'saveSlim'", ImageView.class);
    target.imgDone = Utils.findRequiredViewAsType(source, R.id.img_done, "field 'imgDone'", ImageView.class);
    target.imgClear = Utils.findRequiredViewAsType(source, R.id.img_clear, "field 'imgClear'", ImageView.class);
    target.compareSlim = Utils.findRequiredViewAsType(source, R.id.compare_slim, "field 'compareSlim'", ImageView.class);
    target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.warpView = Utils.findRequiredViewAsType(source, R.id.signature_canvas, "field 'warpView'", WarpView.class);
  }

  @Override
  public void unbind() {
    SlimFragment target = this.target;
    // target also serves as a once-only flag: clearing it first makes a second unbind throw
    // instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textRefine = null;
    target.textReshape = null;
    target.textRestore = null;
    target.closeSlim = null;
    target.saveSlim = null;
    target.imgDone = null;
    target.imgClear = null;
    target.compareSlim = null;
    target.adjustLayout = null;
    target.warpView = null;
  }
}
