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
    fragment.mGPUImageView = Utils.a(source, R.id.gpu_livefilter, "field 'mGPUImageView'", GPUImageView.class);
    fragment.filterCancelBtn = Utils.a(source, R.id.img_livefilters_clear, "field 'filterCancelBtn'", ImageView.class);
    fragment.filterDoneBtn = Utils.a(source, R.id.img_livefilters_done, "field 'filterDoneBtn'", ImageView.class);
    fragment.filtersList = Utils.a(source, R.id.live_filters_gallery, "field 'filtersList'", RecyclerView.class);
  }
}
