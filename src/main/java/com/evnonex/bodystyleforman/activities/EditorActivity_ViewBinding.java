/*
 * Implements ButterKnife's Unbinder for EditorActivity. The constructor looks up every view the
 * editor needs inside the given root view and stores each one, cast to its expected type, in a
 * field of the activity. Utils.findRequiredViewAsType throws an exception naming the quoted field
 * when an id is missing or holds another type, so a layout mismatch shows up as soon as binding
 * runs. unbind only drops this object's reference to the activity.
 */
package com.evnonex.bodystyleforman.activities;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnonex.bodystyleforman.R;
import com.xiaopo.flying.sticker.StickerView;

public class EditorActivity_ViewBinding implements Unbinder {
  private EditorActivity activity;

  public EditorActivity_ViewBinding(EditorActivity activity, View view) {
    this.activity = activity;
    // These are the sticker canvas, its enclosing relative layout and the frame that hosts editing
    // fragments.
    activity.stickerView = Utils.findRequiredViewAsType(view, R.id.sticker_view, "field 'stickerView'", StickerView.class);
    activity.stickerContainer = Utils.findRequiredViewAsType(view, R.id.stickerContainer, "field 'stickerContainer'", RelativeLayout.class);
    activity.fragmentLayout = Utils.findRequiredViewAsType(view, R.id.edit_fragment_layout, "field 'fragmentLayout'", FrameLayout.class);
    // Text buttons for the editing tools. All are bound as TextView, so the layout may place any
    // TextView subclass at these ids.
    activity.btnBody = Utils.findRequiredViewAsType(view, R.id.text_body, "field 'btnBody'", TextView.class);
    activity.btnArms = Utils.findRequiredViewAsType(view, R.id.text_arms, "field 'btnArms'", TextView.class);
    activity.btnAbs = Utils.findRequiredViewAsType(view, R.id.text_abs, "field 'btnAbs'", TextView.class);
    activity.btnChest = Utils.findRequiredViewAsType(view, R.id.text_chest, "field 'btnChest'", TextView.class);
    activity.btnTattoo = Utils.findRequiredViewAsType(view, R.id.text_tattoo, "field 'btnTattoo'", TextView.class);
    activity.btnMuscles = Utils.findRequiredViewAsType(view, R.id.text_muscles, "field 'btnMuscles'", TextView.class);
    activity.btnSlim = Utils.findRequiredViewAsType(view, R.id.text_slim, "field 'btnSlim'", TextView.class);
    activity.btnScale = Utils.findRequiredViewAsType(view, R.id.text_scale, "field 'btnScale'", TextView.class);
    activity.btnCut = Utils.findRequiredViewAsType(view, R.id.text_cut, "field 'btnCut'", TextView.class);
    activity.btnAdjust = Utils.findRequiredViewAsType(view, R.id.text_adjust, "field 'btnAdjust'", TextView.class);
    activity.btnFocus = Utils.findRequiredViewAsType(view, R.id.text_focus, "field 'btnFocus'", TextView.class);
    activity.btnCrop = Utils.findRequiredViewAsType(view, R.id.text_crop, "field 'btnCrop'", TextView.class);
    activity.btnRotate = Utils.findRequiredViewAsType(view, R.id.text_rotate, "field 'btnRotate'", TextView.class);
    activity.btnBeard = Utils.findRequiredViewAsType(view, R.id.text_Beard, "field 'btnBeard'", TextView.class);
    activity.btnSmooth = Utils.findRequiredViewAsType(view, R.id.text_smooth, "field 'btnSmooth'", TextView.class);
    activity.btnCleanser = Utils.findRequiredViewAsType(view, R.id.text_cleanser, "field 'btnCleanser'", TextView.class);
    activity.btnColorLens = Utils.findRequiredViewAsType(view, R.id.text_color_lens, "field 'btnColorLens'", TextView.class);
    activity.btnHair = Utils.findRequiredViewAsType(view, R.id.text_hair, "field 'btnHair'", TextView.class);
    activity.btnHairColor = Utils.findRequiredViewAsType(view, R.id.text_hair_color, "field 'btnHairColor'", TextView.class);
    activity.btnAccessories = Utils.findRequiredViewAsType(view, R.id.text_accessories, "field 'btnAccessories'", TextView.class);
    activity.btnSkinColor = Utils.findRequiredViewAsType(view, R.id.text_skin_color, "field 'btnSkinColor'", TextView.class);
    // The editor's main image view, found under edit_imageview.
    activity.imageContainer = Utils.findRequiredViewAsType(view, R.id.edit_imageview, "field 'imageContainer'", ImageView.class);
    activity.optionsLayout = Utils.findRequiredViewAsType(view, R.id.edit_bottom_layout, "field 'optionsLayout'", RelativeLayout.class);
    // Category icons. The background icon uses an id without the img_edit_category_ prefix.
    activity.categoryBody = Utils.findRequiredViewAsType(view, R.id.img_edit_category_body, "field 'categoryBody'", ImageView.class);
    activity.categoryStickers = Utils.findRequiredViewAsType(view, R.id.img_edit_category_stickers, "field 'categoryStickers'", ImageView.class);
    activity.categoryFilters = Utils.findRequiredViewAsType(view, R.id.img_edit_category_filters, "field 'categoryFilters'", ImageView.class);
    activity.categoryAdjust = Utils.findRequiredViewAsType(view, R.id.img_edit_category_adjust, "field 'categoryAdjust'", ImageView.class);
    activity.categoryBackground = Utils.findRequiredViewAsType(view, R.id.img_edit_background, "field 'categoryBackground'", ImageView.class);
    // Bottom panels: the body and stickers panels scroll horizontally, and the adjust panel is a
    // plain LinearLayout.
    activity.bodyLayout = Utils.findRequiredViewAsType(view, R.id.edit_bottom_body_layout, "field 'bodyLayout'", HorizontalScrollView.class);
    activity.stickersLayout = Utils.findRequiredViewAsType(view, R.id.edit_bottom_stickers_layout, "field 'stickersLayout'", HorizontalScrollView.class);
    activity.adjustLayout = Utils.findRequiredViewAsType(view, R.id.edit_bottom_adjust_layout, "field 'adjustLayout'", LinearLayout.class);
    // The share action is a floating action button from the design support library.
    activity.btnShare = Utils.findRequiredViewAsType(view, R.id.btn_share, "field 'btnShare'", FloatingActionButton.class);
    activity.categoryLayout = Utils.findRequiredViewAsType(view, R.id.edit_category_layout, "field 'categoryLayout'", LinearLayout.class);
    // stickerCancel is read from the id ending in _done and stickerDone from the id ending in
    // _close. Code using these two fields gets the views in that pairing.
    activity.stickerCancel = Utils.findRequiredViewAsType(view, R.id.floating_sticker_frag_done, "field 'stickerCancel'", FloatingActionButton.class);
    activity.stickerDone = Utils.findRequiredViewAsType(view, R.id.floating_sticker_frag_close, "field 'stickerDone'", FloatingActionButton.class);
    // The quoted text appears only in the exception message, so a missing view here is reported as
    // 'mainStickerContainer', while the field that gets set is rohitStickerContainer.
    activity.rohitStickerContainer = Utils.findRequiredViewAsType(view, R.id.sticker_fragment_holder, "field 'mainStickerContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    // Only this binding's reference is cleared. The activity's fields keep their views, and
    // calling this again just assigns null again.
    activity = null;
  }
}
