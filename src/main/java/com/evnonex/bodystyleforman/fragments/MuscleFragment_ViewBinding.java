/*
 * Binds the seven view fields of MuscleFragment to the views with matching ids in the inflated
 * layout, and clears them on unbind. That covers the seek bar, two pairs of done and clear
 * buttons, the strength panel and the GPU view. The constructor must get the inflated root so
 * every lookup can find its view.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class MuscleFragment_ViewBinding implements Unbinder {
  private MuscleFragment target;

  public MuscleFragment_ViewBinding(MuscleFragment fragment, View source) {
    this.target = fragment;
    // Each required lookup throws if its id is missing or the view has another type, and the
    // message names the field.
    fragment.muscleSeekBar = Utils.findRequiredViewAsType(source, R.id.muscle_seekbar, "field 'muscleSeekBar'", AppCompatSeekBar.class);
    fragment.imgDone = Utils.findRequiredViewAsType(source, R.id.img_done, "field 'imgDone'", ImageView.class);
    fragment.imgClear = Utils.findRequiredViewAsType(source, R.id.img_clear, "field 'imgClear'", ImageView.class);
    fragment.imgmuscleDone = Utils.findRequiredViewAsType(source, R.id.img_muscle_done, "field 'imgmuscleDone'", ImageView.class);
    fragment.imgmuscleClear = Utils.findRequiredViewAsType(source, R.id.img_muscle_clear, "field 'imgmuscleClear'", ImageView.class);
    fragment.muscleLayout = Utils.findRequiredViewAsType(source, R.id.muscleLayout, "field 'muscleLayout'", RelativeLayout.class);
    fragment.mGPUImageView = Utils.findRequiredViewAsType(source, R.id.gpuimage, "field 'mGPUImageView'", GPUImageView.class);
  }

  @Override
  public void unbind() {
    MuscleFragment target = this.target;
    // unbind works once: it nulls target before clearing the fields, so a repeat call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.muscleSeekBar = null;
    target.imgDone = null;
    target.imgClear = null;
    target.imgmuscleDone = null;
    target.imgmuscleClear = null;
    target.muscleLayout = null;
    target.mGPUImageView = null;
  }
}
