/*
 * ButterKnife binding for CropFragment: the constructor looks up each of the twelve views by id in
 * the inflated layout and casts it to its field's type, and unbind nulls the same fields.
 * ButterKnife.bind(this, view) in CropFragment.onCreateView reaches this class by its name.
 */
package com.evnonex.bodystyleforman.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.isseiaoki.simplecropview.CropImageView;
import com.evnonex.bodystyleforman.R;

public class CropFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which marks the bindings as cleared.
   */
  private CropFragment target;

  public CropFragment_ViewBinding(CropFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the string
    // names the field in that error.
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropView'", CropImageView.class);
    target.txtCropOriginal = Utils.findRequiredViewAsType(source, R.id.text_crop_original, "field 'txtCropOriginal'", TextView.class);
    target.txtCrop1_1 = Utils.findRequiredViewAsType(source, R.id.text_crop_1_1, "field 'txtCrop1_1'", TextView.class);
    target.txtCrop2_1 = Utils.findRequiredViewAsType(source, R.id.text_crop_2_1, "field 'txtCrop2_1'", TextView.class);
    target.txtCrop2_3 = Utils.findRequiredViewAsType(source, R.id.text_crop_2_3, "field 'txtCrop2_3'", TextView.class);
    target.txtCrop4_3 = Utils.findRequiredViewAsType(source, R.id.text_crop_4_3, "field 'txtCrop4_3'", TextView.class);
    target.txtCrop4_5 = Utils.findRequiredViewAsType(source, R.id.text_crop_4_5, "field 'txtCrop4_5'", TextView.class);
    target.txtCrop16_9 = Utils.findRequiredViewAsType(source, R.id.text_crop_16_9, "field 'txtCrop16_9'", TextView.class);
    target.txtCrop9_16 = Utils.findRequiredViewAsType(source, R.id.text_crop_9_16, "field 'txtCrop9_16'", TextView.class);
    target.txtCrop3_4 = Utils.findRequiredViewAsType(source, R.id.text_crop_3_4, "field 'txtCrop3_4'", TextView.class);
    target.saveCrop = Utils.findRequiredViewAsType(source, R.id.img_crop_done, "field 'saveCrop'", ImageView.class);
    target.cancelCrop = Utils.findRequiredViewAsType(source, R.id.img_crop_clear, "field 'cancelCrop'", ImageView.class);
  }

  @Override
  public void unbind() {
    CropFragment target = this.target;
    // unbind may run only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the references keeps the fragment from holding views after they are released.
    target.mCropView = null;
    target.txtCropOriginal = null;
    target.txtCrop1_1 = null;
    target.txtCrop2_1 = null;
    target.txtCrop2_3 = null;
    target.txtCrop4_3 = null;
    target.txtCrop4_5 = null;
    target.txtCrop16_9 = null;
    target.txtCrop9_16 = null;
    target.txtCrop3_4 = null;
    target.saveCrop = null;
    target.cancelCrop = null;
  }
}
