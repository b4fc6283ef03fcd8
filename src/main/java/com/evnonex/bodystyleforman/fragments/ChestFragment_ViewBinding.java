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
  private ChestFragment target;

  public ChestFragment_ViewBinding(ChestFragment target, View source) {
    this.target = target;

    target.stickerView = Utils.a(source, R.id.beard_sticker_view, "field 'stickerView'", StickerView.class);
    target.stickerContainer = Utils.a(source, R.id.beardContainer, "field 'stickerContainer'", RelativeLayout.class);
    target.mImageView = Utils.a(source, R.id.beard_frameImageview, "field 'mImageView'", ImageViewTouch.class);
    target.mBeardClear = Utils.a(source, R.id.img_beard_clear, "field 'mBeardClear'", ImageView.class);
    target.mBeardDone = Utils.a(source, R.id.img_beard_done, "field 'mBeardDone'", ImageView.class);
    target.clearFragment = Utils.a(source, R.id.beard_img_clear, "field 'clearFragment'", ImageView.class);
    target.comparebeard = Utils.a(source, R.id.compare_beard, "field 'comparebeard'", ImageView.class);
    target.adjustLayout = Utils.a(source, R.id.beard_adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.beardListView = Utils.a(source, R.id.beard_recycler_view, "field 'beardListView'", RecyclerView.class);
    target.beardCatTexts = Utils.a(source, R.id.beard_category_recycler_view, "field 'beardCatTexts'", RecyclerView.class);
    target.stickerOpacitySeekbar = Utils.a(source, R.id.beard_intensity_seekbar, "field 'stickerOpacitySeekbar'", AppCompatSeekBar.class);
      target.titleText = Utils.a(source, R.id.beard_title_text, "field 'titleText'", TextView.class);
      target.closeStcker = Utils.a(source, R.id.close_sticker_view, "field 'closeStcker'", RelativeLayout.class);
  }
}
