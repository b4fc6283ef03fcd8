/*
 * ButterKnife binding for EyesFragment: the constructor finds sixteen views by id in the given
 * layout, casts each to its field's type and stores it on the fragment, and unbind clears the same
 * sixteen fields. Each id must exist in that layout with a matching view class, or binding fails
 * before the fragment can use any of them.
 */
package com.evnonex.bodystyleforman.fragments;

import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;

public class EyesFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; null means the bindings are gone.
   */
  private EyesFragment target;

  public EyesFragment_ViewBinding(EyesFragment target, View source) {
    this.target = target;

    // Each lookup names its field in the message raised when the id is missing or the view has the
    // wrong class.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.eyes_root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.mEyesClear = Utils.findRequiredViewAsType(source, R.id.img_eyes_clear, "field 'mEyesClear'", ImageView.class);
    target.mEyesDone = Utils.findRequiredViewAsType(source, R.id.img_eyes_done, "field 'mEyesDone'", ImageView.class);
    target.compareEyes = Utils.findRequiredViewAsType(source, R.id.compare_eyes, "field 'compareEyes'", ImageView.class);
    target.adjustLayout = Utils.findRequiredViewAsType(source, R.id.adjustLayout, "field 'adjustLayout'", RelativeLayout.class);
    target.eyesListView = Utils.findRequiredViewAsType(source, R.id.eye_color_recycler_view, "field 'eyesListView'", RecyclerView.class);
    // The seek bar is cast to AppCompatSeekBar, so the view under eye_intensity_seekbar must be of
    // that class.
    target.eyesAdjustSeekbar = Utils.findRequiredViewAsType(source, R.id.eye_intensity_seekbar, "field 'eyesAdjustSeekbar'", AppCompatSeekBar.class);
    target.beautyLayout = Utils.findRequiredViewAsType(source, R.id.beautyContainer, "field 'beautyLayout'", LinearLayout.class);
    target.btnEyeColor = Utils.findRequiredViewAsType(source, R.id.text_eye_color, "field 'btnEyeColor'", TextView.class);
    target.btnEyeEnlarge = Utils.findRequiredViewAsType(source, R.id.text_eye_enlarge, "field 'btnEyeEnlarge'", TextView.class);
    target.btnEyeBrighten = Utils.findRequiredViewAsType(source, R.id.text_eye_brighten, "field 'btnEyeBrighten'", TextView.class);
    target.btnEyeDarkCircle = Utils.findRequiredViewAsType(source, R.id.text_eye_dark_circle, "field 'btnEyeDarkCircle'", TextView.class);
    target.txtEyeOption = Utils.findRequiredViewAsType(source, R.id.eye_option_text, "field 'txtEyeOption'", TextView.class);
    target.btnEyeOptionClose = Utils.findRequiredViewAsType(source, R.id.img_eye_option_clear, "field 'btnEyeOptionClose'", ImageView.class);
    target.btnEyeOptionDone = Utils.findRequiredViewAsType(source, R.id.img_eye_option_done, "field 'btnEyeOptionDone'", ImageView.class);
    // eyeEditorLayout is bound as a HorizontalScrollView, unlike the other containers here, which
    // are RelativeLayout or LinearLayout.
    target.eyeEditorLayout = Utils.findRequiredViewAsType(source, R.id.edit_bottom_beauty_layout, "field 'eyeEditorLayout'", HorizontalScrollView.class);
  }

  @Override
  public void unbind() {
    EyesFragment target = this.target;
    // A second call throws, since target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this every bound field on the fragment is null, so the fragment's code must not touch
    // them once unbind has run.
    target.rootLayout = null;
    target.mEyesClear = null;
    target.mEyesDone = null;
    target.compareEyes = null;
    target.adjustLayout = null;
    target.eyesListView = null;
    target.eyesAdjustSeekbar = null;
    target.beautyLayout = null;
    target.btnEyeColor = null;
    target.btnEyeEnlarge = null;
    target.btnEyeBrighten = null;
    target.btnEyeDarkCircle = null;
    target.txtEyeOption = null;
    target.btnEyeOptionClose = null;
    target.btnEyeOptionDone = null;
    target.eyeEditorLayout = null;
  }
}
