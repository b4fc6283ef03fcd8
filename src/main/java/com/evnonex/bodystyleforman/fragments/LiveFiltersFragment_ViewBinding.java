/*
 * Binds the four view fields of LiveFiltersFragment to the views with matching ids in the inflated
 * layout, and clears them again on unbind. The constructor needs the inflated root. unbind may run
 * only once: a second call throws because target is already null.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class LiveFiltersFragment_ViewBinding implements Unbinder {
  private LiveFiltersFragment target;

  public LiveFiltersFragment_ViewBinding(LiveFiltersFragment fragment, View source) {
    this.target = fragment;
    // A lookup throws if the id is missing or the view has another type, and the message names the
    // field.
    fragment.mGPUImageView = Utils.findRequiredViewAsType(source, R.id.gpu_livefilter, "field 'mGPUImageView'", GPUImageView.class);
    fragment.filterCancelBtn = Utils.findRequiredViewAsType(source, R.id.img_livefilters_clear, "field 'filterCancelBtn'", ImageView.class);
    fragment.filterDoneBtn = Utils.findRequiredViewAsType(source, R.id.img_livefilters_done, "field 'filterDoneBtn'", ImageView.class);
    fragment.filtersList = Utils.findRequiredViewAsType(source, R.id.live_filters_gallery, "field 'filtersList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    LiveFiltersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGPUImageView = null;
    target.filterCancelBtn = null;
    target.filterDoneBtn = null;
    target.filtersList = null;
  }
}
