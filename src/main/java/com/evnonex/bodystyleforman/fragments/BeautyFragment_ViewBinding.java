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
   * Each line pairs a layout id with a field of BeautyFragment and the view class expected for it.
   * Changing an id, field name or view type in the layout or fragment means changing the matching
   * line here.
   */
  public BeautyFragment_ViewBinding(BeautyFragment target, View source) {
    this.target = target;

    target.rootLayout = Utils.a(source, R.id.beauty_root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.mbeautyClear = Utils.a(source, R.id.img_beauty_clear, "field 'mbeautyClear'", ImageView.class);
    target.mbeautyDone = Utils.a(source, R.id.img_beauty_done, "field 'mbeautyDone'", ImageView.class);
    target.clearFragment = Utils.a(source, R.id.beauty_img_clear, "field 'clearFragment'", ImageView.class);
    target.comparebeauty = Utils.a(source, R.id.compare_beauty, "field 'comparebeauty'", ImageView.class);
    target.adjustLayout = Utils.a(source, R.id.beauty_adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.beautyListView = Utils.a(source, R.id.beauty_recycler_view, "field 'beautyListView'", RecyclerView.class);
    target.beautyAdjustSeekbar = Utils.a(source, R.id.beauty_intensity_seekbar, "field 'beautyAdjustSeekbar'", AppCompatSeekBar.class);
    target.titleText = Utils.a(source, R.id.beauty_title_text, "field 'titleText'", TextView.class);
    target.beautyLayout = Utils.a(source, R.id.beautyContainer, "field 'beautyLayout'", LinearLayout.class);
  }
}
