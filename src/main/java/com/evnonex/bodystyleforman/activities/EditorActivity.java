/*
 * Runs the photo editing screen. It loads the starting image chosen by the intent's "crop" extra
 * and shows it in imageContainer, with a StickerView overlaid at the image's displayed size. Tab
 * and tool taps all pass through onClick. Most tools are fragments that openScreen places in
 * edit_fragment_layout, each given imagePath and imageUri; they report back through callbacks such
 * as onImageSaved, which makes the new file the current image, and onDismiss, which restores the
 * hidden controls. Rotate, cut, accessories and tattoos start activities instead, and their
 * results return through onActivityResult. Sharing runs SaveStickerTask, which copies the sticker
 * container on the UI thread, writes the copy on a worker thread, then hands the saved file to the
 * share screen.
 */
package com.evnonex.bodystyleforman.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.cutndcrop.CropActivity;
import com.evnonex.bodystyleforman.cutndcrop.ImageMerseActivity;
import com.evnonex.bodystyleforman.fragments.AdjustFragment;
import com.evnonex.bodystyleforman.fragments.BeardFragment;
import com.evnonex.bodystyleforman.fragments.BeautyBlurFragment;
import com.evnonex.bodystyleforman.fragments.BeautyFragment;
import com.evnonex.bodystyleforman.fragments.BlemishFragment;
import com.evnonex.bodystyleforman.fragments.BlurFragment;
import com.evnonex.bodystyleforman.fragments.ChestFragment;
import com.evnonex.bodystyleforman.fragments.CropFragment;
import com.evnonex.bodystyleforman.fragments.EyesFragment;
import com.evnonex.bodystyleforman.fragments.HairColorFragment;
import com.evnonex.bodystyleforman.fragments.HairFragment;
import com.evnonex.bodystyleforman.fragments.HeightFragment;
import com.evnonex.bodystyleforman.fragments.LiveFiltersFragment;
import com.evnonex.bodystyleforman.fragments.MuscleFragment;
import com.evnonex.bodystyleforman.fragments.SkinColorFragment;
import com.evnonex.bodystyleforman.fragments.SlimFragment;
import com.evnonex.bodystyleforman.fragments.SmoothFragment;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.CropBuilder;
import com.evnonex.global.stickers.ui.MainStickerFragment;
import com.evnonex.stickerlib.ui.AccessoriesActivity;
import com.photo.sharekit.Photoshare;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.Sticker;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class EditorActivity extends FileHandlerActivity implements SmoothFragment.SmoothCallback, View.OnClickListener, ChestFragment.ResultCallback, SlimFragment.Callback, MuscleFragment.MuscleCallback, AdjustFragment.AdjustCallback, BlurFragment.BlurCallback, CropFragment.CropListener, BeardFragment.FragmentListener, HairFragment.HairResultListener, HairColorFragment.HairColorListener, BlemishFragment.BlemishCallback, BeautyFragment.BeautyCallback, SkinColorFragment.SkinColorCallback, BeautyBlurFragment.Listener, EyesFragment.EyeEditorCallback, LiveFiltersFragment.FilterCallback, MainStickerFragment.StickerSelectedListener {

    /**
     * Static, so every instance shares one pair. onCreate sets them from the inherited screen size
     * minus a dp margin converted by dpToPx, so the most recently created editor decides their
     * values.
     */
    public static int stickerOffsetX, stickerOffsetY;
    @BindView(R.id.body_layout)
    HorizontalScrollView bodyLayout;
    @BindView(R.id.category_layout)
    LinearLayout categoryLayout;
    @BindView(R.id.text_abs)
    TextView btnAbs;
    @BindView(R.id.text_chest)
    TextView btnChest;
    @BindView(R.id.text_tattoo)
    TextView btnTattoo;
    @BindView(R.id.text_muscles)
    TextView btnMuscles;
    @BindView(R.id.text_arms)
    TextView btnArms;
    @BindView(R.id.text_body)
    TextView btnBody;
    @BindView(R.id.text_Beard)
    TextView btnBeard;
    @BindView(R.id.text_hair)
    TextView btnHair;
    @BindView(R.id.text_hair_color)
    TextView btnHairColor;
    @BindView(R.id.text_skin_color)
    TextView btnSkinColor;
    @BindView(R.id.text_accessories)
    TextView btnAccessories;
    @BindView(R.id.text_smooth)
    TextView btnSmooth;
    @BindView(R.id.text_cleanser)
    TextView btnCleanser;
    @BindView(R.id.text_color_lens)
    TextView btnColorLens;
    @BindView(R.id.text_slim)
    TextView btnSlim;
    @BindView(R.id.text_scale)
    TextView btnScale;
    @BindView(R.id.text_adjust)
    TextView btnAdjust;
    @BindView(R.id.text_focus)
    TextView btnFocus;
    @BindView(R.id.text_crop)
    TextView btnCrop;
    @BindView(R.id.text_rotate)
    TextView btnRotate;
    @BindView(R.id.text_cut)
    TextView btnCut;
    @BindView(R.id.btn_share)
    FloatingActionButton btnShare;
    @BindView(R.id.img_edit_category_adjust)
    ImageView categoryAdjust;
    @BindView(R.id.img_edit_category_body)
    ImageView categoryBody;
    @BindView(R.id.img_edit_category_stickers)
    ImageView categoryStickers;
    @BindView(R.id.img_edit_background)
    ImageView categoryBackground;
    @BindView(R.id.img_edit_category_filters)
    ImageView categoryFilters;
    @BindView(R.id.edit_adjust_layout)
    LinearLayout adjustLayout;
    @BindView(R.id.image_container)
    ImageView imageContainer;
    @BindView(R.id.edit_fragment_layout)
    FrameLayout fragmentLayout;
    @BindView(R.id.edit_options_layout)
    RelativeLayout optionsLayout;
    /**
     * Together with imagePath this is the current image. openScreen passes both to every tool, and
     * onImageSaved and handleCropResult replace both together so they keep naming the same file.
     */
    private Uri imageUri;
    private String imagePath;
    @BindView(R.id.sticker_scroll_view)
    HorizontalScrollView stickersLayout;
    @BindView(R.id.sticker_cancel)
    FloatingActionButton stickerCancel;
    @BindView(R.id.sticker_container)
    RelativeLayout stickerContainer;
    @BindView(R.id.sticker_done)
    FloatingActionButton stickerDone;
    @BindView(R.id.sticker_view)
    StickerView stickerView;
    /**
     * While this container is visible, onClick ignores every tap after hiding the sticker
     * selection.
     */
    @BindView(R.id.merse_sticker_container)
    FrameLayout rohitStickerContainer;
    public Uri cachedUri = null;
    Bitmap cachedBitmap = null;
    private boolean isBusy = false;
    private Context activityContext;
    /**
     * Both interstitials and their requests are created in setupAds. The requests are kept so that
     * the close listeners can reload with the same request object.
     */
    private InterstitialAd mainInterstitialAd;
    private AdRequest mainAdRequest;
    private InterstitialAd secondInterstitialAd;
    private AdRequest secondAdRequest;

    private KProgressHUD progressHud;
    /**
     * Request code for AccessoriesActivity, used by both the accessories and the tattoo taps.
     * onActivityResult adds the returned bitmap as a sticker.
     */
    private final int stickerRequestCode = 11;

    /**
     * Shared by stickerDone and stickerCancel, so both buttons do the same thing: hide the sticker
     * picker holder and the two buttons. Stickers picked in the meantime were already added by
     * onStickerSelected and stay on the view either way.
     */
    private View.OnClickListener stickerHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditorActivity.this.findViewById(R.id.sticker_fragment_holder).setVisibility(View.GONE);
            EditorActivity.this.stickerCancel.setVisibility(View.GONE);
            EditorActivity.this.stickerDone.setVisibility(View.GONE);
        }
    };

    /**
     * Converts dp to pixels using the system display density, truncating toward zero. At density
     * 3.0, 4 dp gives 12 px and 109 dp gives 327 px. The result depends only on dp and the system
     * metrics; the activity argument does not change it.
     */
    private int dpToPx(EditorActivity editorActivity, int dp) {
        editorActivity.getResources();
        return (int) (Resources.getSystem().getDisplayMetrics().density * dp);
    }

    /**
     * Requests a 1:1 aspect ratio on the builder. cropImage applies this before applyCropOutput
     * adds the output options.
     */
    private CropBuilder applyAspectRatio(CropBuilder builder) {
        return builder.withAspectRatio(1.0f, 1.0f);
    }

    /**
     * Handles a successful crop result. It first restores the options bar, category bar and share
     * button, then, if the intent carries an output Uri, makes that file the current image and
     * displays it. With no output Uri the current image is kept and a failure toast is shown.
     */
    private void handleCropResult(Intent intent) {
        optionsLayout.setVisibility(View.VISIBLE);
        categoryLayout.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        Uri outputUri = CropBuilder.getOutputUri(intent);
        Log.d("effected uri path : ", "" + outputUri);
        if (outputUri != null) {
            imageUri = outputUri;
            imagePath = outputUri.getPath();
            loadImage(imagePath);
            return;
        }
        Toast.makeText(this, R.string.roatateFail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the bitmap in a BitmapDrawable using this activity's resources and adds it to
     * stickerView centered, where the user can then move, scale or delete it. Used both for picker
     * stickers and for bitmaps returned by AccessoriesActivity.
     */
    @SuppressLint("WrongConstant")
    private void addStickerFromBitmap(Bitmap bitmap) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        DrawableSticker sticker = new DrawableSticker(bitmapDrawable, Gravity.CENTER);
        stickerView.addSticker(sticker);
    }

    /**
     * Switches the category icons to the background highlight and opens the share screen with the
     * saved file as data and an ad id extra, under request code 51. It then shows the second
     * interstitial if one has loaded. For code 51, onActivityResult only makes the share button
     * visible again.
     */
    private void sharePhoto(Uri source) {
        highlightBackgroundTab();
        Intent intent = new Intent(getApplicationContext(), Photoshare.class);
        intent.setData(source);
        intent.putExtra("NativeAdId", Constants.facebookPlacementId1);
        startActivityForResult(intent, 51);
        showSecondAd();
    }

    /**
     * Sets the label color and tints each compound drawable that is present; absent slots among
     * left, top, right and bottom are null and skipped. SRC_IN keeps each icon's shape from its
     * alpha and replaces its colors with drawableColor. The filter is set on the drawables the
     * view holds, so it stays until the label is styled again.
     */
    private void styleTabButton(TextView textView, int textColor, int drawableColor) {
        textView.setTextColor(textColor);
        Drawable[] drawables = textView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(drawableColor, Mode.SRC_IN));
            }
        }
    }

    /**
     * Writes the crop as a PNG, where quality 100 has no effect because PNG is lossless. It keeps
     * the bottom controls visible and turns on free-style crop.
     */
    private CropBuilder applyCropOutput(CropBuilder builder) {
        CropBuilder.Options options = new CropBuilder.Options();
        options.setCompressFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(false);
        options.setFreeStyleCrop(true);
        return builder.withOptions(options);
    }

    /**
     * Restores the bars and share button, then reports the crop error. When the intent carries a
     * throwable, its message is shown in a long toast; otherwise a generic short toast is shown.
     */
    private void showCropError(Intent intent) {
        optionsLayout.setVisibility(View.VISIBLE);
        categoryLayout.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        Throwable error = CropBuilder.getError(intent);
        (error != null
                ? Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG)
                : Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT))
                .show();
    }

    /**
     * Launches the crop/rotate screen for srcUri. The temp folder is created first because the
     * destination file lives in it. onActivityResult later routes request code 69 to
     * handleCropResult and result code 96 to showCropError.
     */
    private void cropImage(Uri srcUri) {
        File imagesDir = new File(Constants.tempDirPath);
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        // The output name is fixed, so each rotate run overwrites the previous result in the temp
        // folder.
        Uri destinationUri = Uri.fromFile(new File(Constants.tempDirPath, Constants.toolRotate + ".png"));
        CropBuilder builder = CropBuilder.of(srcUri, destinationUri);
        builder = applyAspectRatio(builder);
        builder = applyCropOutput(builder);
        builder.start(this);
    }

    /**
     * Shows the file at imagePath in imageContainer by decoding it at full size. If decoding
     * throws, returns null or returns a recycled bitmap, it falls back to setImageURI with the
     * path parsed as a Uri, so the view loads the file itself.
     */
    private void loadImage(String imagePath) {

        Bitmap imageBitmap;
        try {
            imageBitmap = BitmapFactory.decodeFile(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
            imageBitmap = null;
        }
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageContainer.setImageBitmap(imageBitmap);
            return;
        }
        imageContainer.setImageURI(Uri.parse(imagePath));
    }

    /**
     * When the intent has a "sticker_category" extra, adds the sticker picker fragment with that
     * category and an ad unit id, and shows the done and cancel buttons. The default 5 is used
     * only if the extra exists but is not an int. Without the extra, the holder and both buttons
     * are hidden. commitAllowingStateLoss lets the add go through even after state has been saved.
     */
    private void setupStickerFragment() {
        if (getIntent() != null && getIntent().hasExtra("sticker_category")) {
            int category = getIntent().getIntExtra("sticker_category", 5);
            MainStickerFragment stickerFragment = new MainStickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("sticker_category", category);
            bundle.putString("ad_unit_id", Constants.admobUnitId2);
            stickerFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.sticker_fragment_holder, stickerFragment, MainStickerFragment.class.getSimpleName()).commitAllowingStateLoss();
            stickerDone.setVisibility(View.VISIBLE);
            stickerCancel.setVisibility(View.VISIBLE);
            return;
        }
        stickerDone.setVisibility(View.GONE);
        stickerCancel.setVisibility(View.GONE);
        findViewById(R.id.sticker_fragment_holder).setVisibility(View.GONE);
    }

    /**
     * Creates both interstitials and starts loading them. Each close listener reloads its ad with
     * the same request, so a new ad can be ready for the next show call.
     */
    private void setupAds() {
        mainInterstitialAd = new InterstitialAd(this);
        mainInterstitialAd.setAdUnitId(Constants.admobUnitId2);
        mainInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                reloadMainAd();
            }
        });
        mainAdRequest = new AdRequest.Builder().build();
        mainInterstitialAd.loadAd(mainAdRequest);

        secondInterstitialAd = new InterstitialAd(this);
        secondInterstitialAd.setAdUnitId(Constants.facebookPlacementId2);
        secondInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                reloadSecondAd();
            }
        });
        secondAdRequest = new AdRequest.Builder().build();
        secondInterstitialAd.loadAd(secondAdRequest);
    }

    /**
     * Reuses the stored request. The null check makes the call do nothing if setupAds has not
     * created the ad yet.
     */
    private void reloadMainAd() {
        if (mainInterstitialAd != null) {
            mainInterstitialAd.loadAd(mainAdRequest);
        }
    }

    private void reloadSecondAd() {
        if (secondInterstitialAd != null) {
            secondInterstitialAd.loadAd(secondAdRequest);
        }
    }

    /**
     * Shows the first interstitial only if it has finished loading; otherwise nothing happens and
     * no later show is queued. Called from onDismiss, onImageSaved and the crop result.
     */
    private void showMainAd() {
        if (mainInterstitialAd != null) {
            if (mainInterstitialAd.isLoaded()) {
                mainInterstitialAd.show();
            }
        }
    }

    /**
     * Same rule as showMainAd, for the second interstitial; only sharePhoto calls it.
     */
    private void showSecondAd() {
        if (secondInterstitialAd != null) {
            if (secondInterstitialAd.isLoaded()) {
                secondInterstitialAd.show();
            }
        }
    }

    /**
     * Configures the overlay. The transparent background lets the image below show through,
     * unlocking lets stickers be moved, borders and handle icons are shown, and the touched
     * sticker is raised to the top. A tap on a sticker turns the selection border back on after
     * onClick has turned it off; the other callbacks do nothing.
     */
    private void setupStickerView() {
        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
        stickerView.setShowIconsAndBorder(true, true);
        stickerView.setBringToFrontCurrentSticker(true);
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerDoubleTapped(Sticker sticker) {
            }

            @Override
            public void onStickerAdded(Sticker sticker) {
            }

            @Override
            public void onStickerClicked(Sticker sticker) {
                stickerView.setSelectionShown(true);
                stickerView.invalidate();
            }

            @Override
            public void onStickerZoomFinished(Sticker sticker) {
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
            }

            @Override
            public void onStickerDragFinished(Sticker sticker) {
            }

            @Override
            public void onStickerTouchedDown(Sticker sticker) {
            }
        });
    }

    /**
     * Chooses the start image from the intent's "crop" extra, which must be present. Every branch
     * asks loadScaledBitmap for two thirds of screenWidth; on a 1080-pixel-wide screen that is
     * 720. On a caught failure the method toasts, calls finish and returns null, and onCreate's
     * null check then stops image setup.
     */
    private Bitmap loadSourceBitmap() {
        Bundle extras = getIntent().getExtras();
        String state = extras.getString("crop");
        assert state != null;
        // In "crop" mode the intent's data Uri is used in place: its path becomes imagePath and
        // nothing is copied to the temp folder.
        if (state.equals("crop")) {
            imageUri = getIntent().getData();
            imagePath = imageUri.getPath();
            return loadScaledBitmap(imagePath, (int) (screenWidth / 1.5f));
        } else {
            Bitmap sourceBitmap = null;
            // "merse" reads its path from "srcPath", while "sticker" and every other mode read
            // "imagePath".
            if (state.equals("merse")) {
                try {
                    sourceBitmap = loadScaledBitmap(getIntent().getExtras().getString("srcPath"), (int) (screenWidth / 1.5f));
                    // After loading, the bitmap is saved as a temp copy, and imagePath and
                    // imageUri point to that copy. The exit dialog later deletes the whole temp
                    // folder.
                    imagePath = saveTempBitmap(Constants.tempDirPath, sourceBitmap);
                    imageUri = Uri.fromFile(new File(imagePath));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unsupported file...", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (state.equals("sticker")) {
                try {
                    sourceBitmap = loadScaledBitmap(getIntent().getExtras().getString("imagePath"), (int) (screenWidth / 1.5f));
                    imagePath = saveTempBitmap(Constants.tempDirPath, sourceBitmap);
                    imageUri = Uri.fromFile(new File(imagePath));
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Toast.makeText(this, "Unsupported file...", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                try {
                    sourceBitmap = loadScaledBitmap(getIntent().getStringExtra("imagePath"), (int) (screenWidth / 1.5f));
                    imagePath = saveTempBitmap(Constants.tempDirPath, sourceBitmap);
                    imageUri = Uri.fromFile(new File(imagePath));
                } catch (Exception e3) {
                    e3.printStackTrace();
                    Toast.makeText(this, "Unsupported file...", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            return sourceBitmap;
        }
    }

    /**
     * Blocking spinner that is not cancellable, so it stays until hideProgress. The label text is
     * set again on every call.
     */
    private void showProgress() {
        progressHud.setCancellable(false);
        progressHud.setLabel("Please wait...");
        progressHud.setDetailsLabel("");
        progressHud.show();
    }

    private void hideProgress() {
        progressHud.dismiss();
    }

    /**
     * Greys out the adjust and beauty tool labels and highlights the body category icon. It shows
     * only the body tool row and hides the adjust and sticker rows with INVISIBLE, so the layout
     * keeps their space. Body labels keep whatever style they had.
     */
    private void resetBodyTab() {
        styleAdjustTabs();
        styleBeautyTabs();
        highlightBodyTab();
        bodyLayout.setVisibility(View.VISIBLE);
        adjustLayout.setVisibility(View.INVISIBLE);
        stickersLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the bar in the same state as resetBodyTab. onCreate calls it during start-up.
     */
    private void initBodyTab() {
        styleAdjustTabs();
        styleBeautyTabs();
        highlightBodyTab();
        bodyLayout.setVisibility(View.VISIBLE);
        adjustLayout.setVisibility(View.INVISIBLE);
        stickersLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Each highlight method tints all five category icons so that exactly one uses accentColor and
     * the other four use deactiveColor; here the body icon is the highlighted one.
     */
    private void highlightBodyTab() {
        categoryAdjust.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryFilters.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryStickers.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBody.setColorFilter(new PorterDuffColorFilter(accentColor, Mode.SRC_IN));
        categoryBackground.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
    }

    /**
     * Highlights the background icon. sharePhoto uses this one.
     */
    private void highlightBackgroundTab() {
        categoryAdjust.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryFilters.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryStickers.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBody.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBackground.setColorFilter(new PorterDuffColorFilter(accentColor, Mode.SRC_IN));
    }

    /**
     * Highlights the sticker icon, for the stickers tap.
     */
    private void highlightStickersTab() {
        categoryAdjust.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryFilters.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryStickers.setColorFilter(new PorterDuffColorFilter(accentColor, Mode.SRC_IN));
        categoryBody.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBackground.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
    }

    /**
     * Gives the same tinting as highlightBackgroundTab. onClick calls this one for the background
     * tap.
     */
    private void highlightBackgroundTabAlt() {
        categoryAdjust.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryFilters.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryStickers.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBody.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBackground.setColorFilter(new PorterDuffColorFilter(accentColor, Mode.SRC_IN));
    }

    /**
     * Highlights the adjust icon, for the adjust tap.
     */
    private void highlightAdjustTab() {
        categoryAdjust.setColorFilter(new PorterDuffColorFilter(accentColor, Mode.SRC_IN));
        categoryFilters.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryStickers.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBody.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
        categoryBackground.setColorFilter(new PorterDuffColorFilter(deactiveColor, Mode.SRC_IN));
    }

    /**
     * Resets the listed body tool labels to the inactive text and icon colors. Every
     * styleTabButton call in this class passes the inactive colors, so these methods only clear
     * styling and never mark a label active.
     */
    private void styleBodyTabs() {
        styleTabButton(btnAbs, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnChest, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnTattoo, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnSlim, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnScale, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnSkinColor, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnMuscles, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Resets the beauty tool labels (beard, smooth, cleanser, lens, hair, hair color, accessories)
     * to the inactive colors.
     */
    private void styleBeautyTabs() {
        styleTabButton(btnBeard, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnSmooth, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnCleanser, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnColorLens, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnHair, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnHairColor, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnAccessories, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Resets the adjust, focus, crop and rotate labels to the inactive colors.
     */
    private void styleAdjustTabs() {
        styleTabButton(btnAdjust, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnFocus, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnCrop, categoryDeactiveColor, drawableDeactiveColor);
        styleTabButton(btnRotate, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Asks before leaving the editor. Yes deletes the whole temp folder, ignoring any failure, and
     * starts LaunchActivity; if a LaunchActivity is already in the task, CLEAR_TOP with SINGLE_TOP
     * reuses it and finishes every activity above it, this editor included. No only dismisses the
     * dialog.
     */
    private void showExitDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.cancel_title)
                .titleColor(ContextCompat.getColor(activityContext, R.color.textColor))
                .content(R.string.cancel_message)
                .contentColor(ContextCompat.getColor(activityContext, R.color.textColor))
                .positiveText(R.string.yes)
                .positiveColor(ContextCompat.getColor(activityContext, R.color.activeColor))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // Deleting the folder also removes the working copies written by
                            // loadSourceBitmap and cropImage.
                            deleteRecursively(new File(Constants.tempDirPath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(EditorActivity.this, LaunchActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.no)
                .negativeColor(ContextCompat.getColor(activityContext, R.color.activeColor))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Tool callback that brings back the share button and both bars hidden by onClick and
     * openScreen, hides the fragment frame, and offers the main interstitial.
     */
    @Override
    public void onDismiss() {
        btnShare.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.VISIBLE);
        categoryLayout.setVisibility(View.VISIBLE);
        fragmentLayout.setVisibility(View.GONE);
        showMainAd();
    }

    /**
     * Shows a tool fragment over the editor. The options and category bars are hidden first, and
     * onDismiss or onImageSaved brings them back. When the lookup finds no fragment, a new one
     * gets srcPath, srcUri, sometimes a bodyType or option string, and this activity as its
     * callback. imageUri must be non-null here. TATTOO and ROTATE have no branch, so passing them
     * reaches the IllegalStateException.
     */
    @SuppressLint({"ResourceType"})
    public void openScreen(ScreenList screen) {
        optionsLayout.setVisibility(View.INVISIBLE);
        categoryLayout.setVisibility(View.INVISIBLE);
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle args = new Bundle();
        if (ScreenList.ADJUST == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_adjust);
            if (fragment == null) {
                fragment = new AdjustFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((AdjustFragment) fragment).setAdjustCallback(this);
            }
        } else if (ScreenList.FOCUS == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_blur);
            if (fragment == null) {
                fragment = new BlurFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((BlurFragment) fragment).setListener(this);
            }
        } else if (ScreenList.SLIM == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_slim);
            if (fragment == null) {
                fragment = new SlimFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((SlimFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.SMOOTH == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_smooth);
            if (fragment == null) {
                fragment = new SmoothFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((SmoothFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.ABS == screen) {
            // ABS, CHEST, BODY and ARMS all use ChestFragment and differ only in the bodyType
            // argument.
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beard);
            if (fragment == null) {
                fragment = new ChestFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Abs");
                fragment.setArguments(args);
                ((ChestFragment) fragment).setResultCallback(this);
            }
        } else if (ScreenList.CHEST == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beard);
            if (fragment == null) {
                fragment = new ChestFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Chest");
                fragment.setArguments(args);
                ((ChestFragment) fragment).setResultCallback(this);
            }
        } else if (ScreenList.BODY == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beard);
            if (fragment == null) {
                fragment = new ChestFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Body");
                fragment.setArguments(args);
                ((ChestFragment) fragment).setResultCallback(this);
            }
        } else if (ScreenList.ARMS == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beard);
            if (fragment == null) {
                fragment = new ChestFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Arms");
                fragment.setArguments(args);
                ((ChestFragment) fragment).setResultCallback(this);
            }
        } else if (ScreenList.CLEANSER == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_blemish);
            if (fragment == null) {
                fragment = new BlemishFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Chest");
                fragment.setArguments(args);
                ((BlemishFragment) fragment).setListener(this);
            }
        } else if (ScreenList.COLORlENS == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_eyes);
            if (fragment == null) {
                fragment = new EyesFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Chest");
                fragment.setArguments(args);
                ((EyesFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.FILTERS == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_livefilters);
            if (fragment == null) {
                fragment = new LiveFiltersFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((LiveFiltersFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.HAIRCOLOR == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_haircolor);
            if (fragment == null) {
                fragment = new HairColorFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((HairColorFragment) fragment).setListener(this);
            }
        } else if (ScreenList.SKINCOLOR == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_skincolor);
            if (fragment == null) {
                fragment = new SkinColorFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((SkinColorFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.BEARD == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beard);
            if (fragment == null) {
                fragment = new BeardFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Beard");
                fragment.setArguments(args);
                ((BeardFragment) fragment).setListener(this);
            }
        } else if (ScreenList.HAIR == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_hair);
            if (fragment == null) {
                fragment = new HairFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Hair");
                fragment.setArguments(args);
                ((HairFragment) fragment).setListener(this);
            }
        } else if (ScreenList.CROP == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_crop);
            if (fragment == null) {
                fragment = new CropFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Beard");
                fragment.setArguments(args);
                ((CropFragment) fragment).setListener(this);
            }
        } else if (ScreenList.HEIGHT == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.height_fragment);
            if (fragment == null) {
                fragment = new HeightFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Height");
                fragment.setArguments(args);
                ((HeightFragment) fragment).setFinishListener(this);
            }
        } else if (ScreenList.MUSCLE == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_muscle);
            if (fragment == null) {
                fragment = new MuscleFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                fragment.setArguments(args);
                ((MuscleFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.LIPS == screen) {
            // LIPS, BLUSH and FOUNDATION share BeautyFragment and differ only in bodyType.
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beauty);
            if (fragment == null) {
                fragment = new BeautyFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Lips");
                fragment.setArguments(args);
                ((BeautyFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.BLUSH == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beauty);
            if (fragment == null) {
                fragment = new BeautyFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Blush");
                fragment.setArguments(args);
                ((BeautyFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.FOUNDATION == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beauty);
            if (fragment == null) {
                fragment = new BeautyFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("bodyType", "Foundation");
                fragment.setArguments(args);
                ((BeautyFragment) fragment).setCallback(this);
            }
        } else if (ScreenList.BLUR == screen) {
            // BLUR and WHITTEN share BeautyBlurFragment and differ only in the option argument.
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beauty_blur);
            if (fragment == null) {
                fragment = new BeautyBlurFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("option", "blur");
                fragment.setArguments(args);
                ((BeautyBlurFragment) fragment).setListener(this);
            }
        } else if (ScreenList.WHITTEN == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_beauty_blur);
            if (fragment == null) {
                fragment = new BeautyBlurFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("option", "whitten");
                fragment.setArguments(args);
                ((BeautyBlurFragment) fragment).setListener(this);
            }
        } else if (ScreenList.EYES == screen) {
            fragment = fragmentManager.findFragmentById(R.layout.fragment_eyes);
            if (fragment == null) {
                fragment = new EyesFragment();
                args.putString("srcPath", imagePath);
                args.putString("srcUri", imageUri.toString());
                args.putString("option", "whitten");
                fragment.setArguments(args);
                ((EyesFragment) fragment).setCallback(this);
            }
        } else {
            throw new IllegalStateException("Unrecognized ScreenList type");
        }
        // replace removes whatever fragment sits in edit_fragment_layout before adding this one,
        // so only one tool shows at a time. The frame is made visible before the transaction so
        // the slide-in animation has a visible container.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragmentLayout.setVisibility(View.VISIBLE);
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
        transaction.replace(R.id.edit_fragment_layout, fragment);
        try {
            // commit throws IllegalStateException once the activity's state has been saved. The
            // fallback commits anyway, accepting that the change may be lost if the activity is
            // recreated.
            transaction.commit();
        } catch (IllegalStateException e) {
            transaction.commitAllowingStateLoss();
        }
        invalidateOptionsMenu();
    }

    /**
     * Tool callback with the path of the edited file. That file becomes the current image for
     * every later tool and for sharing. The hidden controls are then restored, the file is
     * displayed and the main interstitial is offered.
     */
    @Override
    public void onImageSaved(String path) {
        optionsLayout.setVisibility(View.VISIBLE);
        categoryLayout.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        imagePath = path;
        imageUri = Uri.fromFile(new File(imagePath));
        Log.d("effected uri path : ", "" + imagePath);
        loadImage(imagePath);
        showMainAd();
    }

    /**
     * Maps the EXIF orientation tag to an angle: ROTATE_90 gives 90, ROTATE_180 gives 180 and
     * ROTATE_270 gives 270. Every other value gives 0, including normal, a missing tag (which
     * defaults to normal), mirrored orientations and any failure to read the file.
     */
    @Override
    public float getExifRotation(String imagePath) {
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90.0f;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180.0f;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270.0f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0.0f;
    }

    /**
     * Every returning activity makes the share button visible again, including the share screen
     * (51) and the cut screen (0). Only RESULT_OK with request code 11 or 69 changes the stickers
     * or the image. Result code 96 goes to showCropError whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        btnShare.setVisibility(View.VISIBLE);
        if (resultCode == RESULT_OK) {
            // stickerRequestCode is the code that launches AccessoriesActivity. The returned
            // "stickerImage" extra is read as a Bitmap and added to the sticker view.
            if (requestCode == stickerRequestCode && data.hasExtra("stickerImage")) {
                addStickerFromBitmap((Bitmap) data.getParcelableExtra("stickerImage"));
            }
            // Code 69 brings the cropped file in through handleCropResult and then offers the main
            // interstitial.
            if (requestCode == 69) {
                handleCropResult(data);
                showMainAd();
            }
        }
        // 96 is the crop screen's error result
        if (resultCode == 96) {
            showCropError(data);
        }
    }

    /**
     * super is never called, so the back button never closes the editor directly. It always goes
     * through showExitDialog, whose Yes button moves to LaunchActivity.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Routes all tab and tool taps. Tools that open full-screen hide the share button first. The
     * button comes back in onDismiss, onImageSaved or the crop result. Beard, abs, chest,
     * hair, accessories and tattoo need a network connection. Without one they show a snackbar and
     * restore the share button instead.
     */
    @Override
    @SuppressLint({"ResourceType"})
    public void onClick(View v) {
        // Runs before the switch on every tap. Any view wired to this listener therefore hides the
        // sticker selection border, including stickerContainer, which has no case of its own.
        // Because it runs before the share case, the border is off when SaveStickerTask draws the
        // container.
        stickerView.setSelectionShown(false);
        stickerView.invalidate();
        // While the merge sticker container is shown, the tap ends here, after the border has been
        // hidden.
        if (rohitStickerContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        Intent intent;
        Intent merseIntent;
        Intent cropIntent;

        switch (v.getId()) {
            // The button stays visible, but SaveStickerTask disables it until the save ends, so a
            // second tap cannot start another save.
            case R.id.btn_share:
                btnShare.setVisibility(View.VISIBLE);
                new SaveStickerTask(this).execute();
                return;
            // After the background highlight is set, resetBodyTab re-highlights the body icon and
            // shows bodyLayout, so the editor is on the body tab when ImageMerseActivity starts.
            // That activity is started without a request code, so no result comes back through
            // onActivityResult.
            case R.id.img_edit_background:
                styleBodyTabs();
                styleBeautyTabs();
                styleAdjustTabs();
                highlightBackgroundTabAlt();
                btnShare.setVisibility(View.VISIBLE);
                adjustLayout.setVisibility(View.INVISIBLE);
                bodyLayout.setVisibility(View.INVISIBLE);
                stickersLayout.setVisibility(View.INVISIBLE);
                // resetBodyTab undoes the INVISIBLE on bodyLayout from a few lines above.
                resetBodyTab();
                merseIntent = new Intent(this, ImageMerseActivity.class);
                merseIntent.putExtra("pathformerse", imagePath);
                merseIntent.putExtra("uriformerse", imageUri.toString());

                startActivity(merseIntent);
                return;

            case R.id.img_edit_category_adjust:
                highlightAdjustTab();
                styleBodyTabs();
                styleBeautyTabs();
                btnShare.setVisibility(View.VISIBLE);
                adjustLayout.setVisibility(View.VISIBLE);
                bodyLayout.setVisibility(View.INVISIBLE);
                stickersLayout.setVisibility(View.INVISIBLE);
                return;

            case R.id.img_edit_category_body:
                btnShare.setVisibility(View.VISIBLE);
                resetBodyTab();
                return;

            // Filters has no tool row of its own. It opens the filters fragment at once, and the
            // category icons keep their previous highlight.
            case R.id.img_edit_category_filters:
                btnShare.setVisibility(View.INVISIBLE);
                styleAdjustTabs();
                styleBodyTabs();
                styleBeautyTabs();
                openScreen(ScreenList.FILTERS);
                return;

            // Shows the sticker row and greys the adjust and body labels. Beauty labels are not
            // restyled here.
            case R.id.img_edit_category_stickers:
                highlightStickersTab();
                styleAdjustTabs();
                styleBodyTabs();
                btnShare.setVisibility(View.VISIBLE);
                adjustLayout.setVisibility(View.INVISIBLE);
                bodyLayout.setVisibility(View.INVISIBLE);
                stickersLayout.setVisibility(View.VISIBLE);
                return;

            case R.id.text_Beard:
                if (isNetworkAvailable()) {
                    btnShare.setVisibility(View.INVISIBLE);
                    openScreen(ScreenList.BEARD);
                    return;
                } else {
                    Snackbar.make(v, "No network connection", Snackbar.LENGTH_SHORT).show();
                    btnShare.setVisibility(View.VISIBLE);
                    return;
                }

            case R.id.text_abs:
                btnShare.setVisibility(View.INVISIBLE);
                if (isNetworkAvailable()) {
                    openScreen(ScreenList.ABS);
                    return;
                } else {
                    Snackbar.make(v, "No network connection", Snackbar.LENGTH_SHORT).show();
                    btnShare.setVisibility(View.VISIBLE);
                    return;
                }

            // Unlike the fragment tools, this case does not hide the share button, and
            // onActivityResult shows it again in any case. The tattoo case below uses the same
            // activity with a different category and ad unit id.
            case R.id.text_accessories:
                if (isNetworkAvailable()) {
                    intent = new Intent(this, AccessoriesActivity.class);
                    intent.putExtra("category", "Accessories");
                    intent.putExtra("APP_ID", Constants.admobAppId);
                    intent.putExtra("ADD_UNIT_ID", Constants.admobUnitId2);
                    // onActivityResult matches stickerRequestCode to add the returned sticker.
                    startActivityForResult(intent, stickerRequestCode);
                    return;
                } else {
                    Snackbar.make(v, "No network connection", Snackbar.LENGTH_SHORT).show();
                    btnShare.setVisibility(View.VISIBLE);
                    return;
                }

            case R.id.text_adjust:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.ADJUST);
                return;

            case R.id.text_arms:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.ARMS);
                return;

            case R.id.text_body:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.BODY);
                return;

            case R.id.text_chest:
                btnShare.setVisibility(View.INVISIBLE);
                if (isNetworkAvailable()) {
                    openScreen(ScreenList.CHEST);
                    return;
                } else {
                    Snackbar.make(v, "No network connection", Snackbar.LENGTH_SHORT).show();
                    btnShare.setVisibility(View.VISIBLE);
                    return;
                }

            case R.id.text_cleanser:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.CLEANSER);
                return;

            case R.id.text_color_lens:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.COLORlENS);
                return;

            case R.id.text_crop:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.CROP);
                return;

            // Cut runs CropActivity under request code 0. For that code, onActivityResult only
            // shows the share button again, so the result does not replace the current image.
            case R.id.text_cut:
                btnShare.setVisibility(View.INVISIBLE);
                cropIntent = new Intent(this, CropActivity.class);
                cropIntent.putExtra("srcPath", imagePath);
                cropIntent.putExtra("srcUri", imageUri.toString());
                cropIntent.putExtra("bodyType", "Beard");
                startActivityForResult(cropIntent, 0);
                return;

            case R.id.text_focus:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.FOCUS);
                return;

            case R.id.text_hair:
                if (isNetworkAvailable()) {
                    btnShare.setVisibility(View.INVISIBLE);
                    openScreen(ScreenList.HAIR);
                    return;
                } else {
                    Snackbar.make(v, "No network connection", Snackbar.LENGTH_SHORT).show();
                    btnShare.setVisibility(View.VISIBLE);
                    return;
                }

            case R.id.text_hair_color:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.HAIRCOLOR);
                return;

            case R.id.text_muscles:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.MUSCLE);
                return;

            // Rotate goes through the crop builder in cropImage rather than a fragment, which is
            // why ScreenList.ROTATE is never passed to openScreen. Its result is read in
            // onActivityResult.
            case R.id.text_rotate:
                btnShare.setVisibility(View.INVISIBLE);
                cropImage(imageUri);
                return;

            case R.id.text_scale:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.HEIGHT);
                return;

            case R.id.text_skin_color:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.SKINCOLOR);
                return;

            case R.id.text_blur:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.BLUR);
                return;

            case R.id.text_whitten:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.WHITTEN);
                return;

            case R.id.text_lips:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.LIPS);
                return;

            case R.id.text_blush:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.BLUSH);
                return;

            case R.id.text_foundation:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.FOUNDATION);
                return;

            case R.id.text_eyes:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.EYES);
                return;

            case R.id.text_slim:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.SLIM);
                return;

            case R.id.text_smooth:
                btnShare.setVisibility(View.INVISIBLE);
                openScreen(ScreenList.SMOOTH);
                return;

            case R.id.text_tattoo:
                if (isNetworkAvailable()) {
                    intent = new Intent(this, AccessoriesActivity.class);
                    intent.putExtra("category", "Tattoos");
                    intent.putExtra("APP_ID", Constants.admobAppId);
                    intent.putExtra("ADD_UNIT_ID", Constants.admobUnitId5);
                    startActivityForResult(intent, stickerRequestCode);
                    return;
                } else {
                    Snackbar.make(v, "No network connection", Snackbar.LENGTH_SHORT).show();
                    btnShare.setVisibility(View.VISIBLE);
                    return;
                }

            // stickerContainer and any other unmatched view end here. The only effect of such a
            // tap is hiding the selection border above.
            default:
                return;
        }
    }

    /**
     * The order of steps matters. ButterKnife.bind must run before any bound view is used.
     * progressHud must exist before a share can call showProgress. loadSourceBitmap must run
     * before any tool opens, because it sets imagePath and imageUri. If the bitmap is unusable the
     * activity toasts and finishes, but the rest of onCreate still wires the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Kept for the color lookups in showExitDialog.
        activityContext = this;

        // An indeterminate spinner at animation speed 2 that dims the background to half.
        // showProgress sets its labels on each use.
        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5f);

        setupAds();
        // Ads are set up before this call, so the early finish on a bad file still leaves them
        // created.
        Bitmap sourceBitmap = loadSourceBitmap();
        setupStickerView();
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            Toast.makeText(this, "Unsupported file...", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            imageContainer.setImageBitmap(sourceBitmap);

            // Size the sticker view to the area the image actually occupies
            ViewTreeObserver vto = imageContainer.getViewTreeObserver();
            // The listener is never removed, so it runs after every layout pass. It maps the
            // drawable's intrinsic bounds through the image matrix to get the size shown on
            // screen. For example, a 720 by 960 bitmap drawn at scale 1.5 gives 1080 by 1440, and
            // stickerView gets exactly that size so stickers lie over the picture only. A missing
            // drawable throws inside the try and the exception is just printed.
            vto.addOnGlobalLayoutListener(() -> {
                try {
                    RectF viewRect = new RectF();
                    viewRect.right = imageContainer.getDrawable().getIntrinsicWidth();
                    viewRect.bottom = imageContainer.getDrawable().getIntrinsicHeight();
                    Matrix matrix = imageContainer.getImageMatrix();
                    matrix.mapRect(viewRect);
                    int height = (int) viewRect.height();
                    int width = (int) viewRect.width();
                    ViewGroup.LayoutParams params = stickerView.getLayoutParams();
                    // Applied only on a change, since setLayoutParams asks for another layout pass.
                    if (params.height != height || params.width != width) {
                        params.height = height;
                        params.width = width;
                        stickerView.setLayoutParams(params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        // Reads the same intent; the sticker picker is added only when a category was passed.
        setupStickerFragment();
        initBodyTab();
        // Done and cancel share one listener and behave the same.
        stickerDone.setOnClickListener(stickerHideListener);
        stickerCancel.setOnClickListener(stickerHideListener);

        btnAbs.setOnClickListener(this);
        btnChest.setOnClickListener(this);
        btnTattoo.setOnClickListener(this);
        btnMuscles.setOnClickListener(this);
        btnSlim.setOnClickListener(this);
        btnScale.setOnClickListener(this);
        btnAdjust.setOnClickListener(this);
        btnFocus.setOnClickListener(this);
        btnCrop.setOnClickListener(this);
        btnRotate.setOnClickListener(this);
        btnBeard.setOnClickListener(this);
        btnSmooth.setOnClickListener(this);
        btnCleanser.setOnClickListener(this);
        btnColorLens.setOnClickListener(this);
        btnHair.setOnClickListener(this);
        btnHairColor.setOnClickListener(this);
        btnAccessories.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnCut.setOnClickListener(this);
        btnBody.setOnClickListener(this);
        btnArms.setOnClickListener(this);
        btnSkinColor.setOnClickListener(this);
        // These six views have no bound field, so they are looked up by id. Their onClick cases
        // open the beauty and eye tools through openScreen.
        findViewById(R.id.text_blur).setOnClickListener(this);
        findViewById(R.id.text_whitten).setOnClickListener(this);
        findViewById(R.id.text_lips).setOnClickListener(this);
        findViewById(R.id.text_blush).setOnClickListener(this);
        findViewById(R.id.text_foundation).setOnClickListener(this);
        findViewById(R.id.text_eyes).setOnClickListener(this);

        categoryBody.setOnClickListener(this);
        categoryBackground.setOnClickListener(this);
        categoryStickers.setOnClickListener(this);
        categoryFilters.setOnClickListener(this);
        categoryAdjust.setOnClickListener(this);

        // With a 1080 by 1920 screen at density 3.0, this gives 1080 - 12 = 1068 and 1920 - 327 =
        // 1593.
        stickerOffsetX = screenWidth - dpToPx(this, 4);
        stickerOffsetY = screenHeight - dpToPx(this, 109);
        initBodyTab();
        stickerContainer.setOnClickListener(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Picker callback. Each selected bitmap is added at once as a new centered sticker, before
     * done or cancel is pressed.
     */
    @Override
    public void onStickerSelected(Bitmap sticker) {
        addStickerFromBitmap(sticker);
    }

    /**
     * Tool identifiers for openScreen. TATTOO and ROTATE have no branch there; their taps start
     * AccessoriesActivity and cropImage directly.
     */
    public enum ScreenList {

        ABS, CHEST, TATTOO, SLIM, MUSCLE, HEIGHT, SKINCOLOR, ADJUST, FOCUS, CROP, BODY, ARMS, ROTATE, SMOOTH, BEARD,
        HAIR, HAIRCOLOR, COLORlENS, CLEANSER, FILTERS, LIPS, BLUSH, FOUNDATION, EYES, WHITTEN, BLUR
    }

    /**
     * Saves what is on screen and then opens sharing. It is static and reaches the activity only
     * through a WeakReference, so a running task does not keep a finished editor in memory. Each
     * step checks the reference and skips its work if the activity is gone. onPreExecute and
     * onPostExecute run on the UI thread, while doInBackground runs on a worker thread.
     */
    private static class SaveStickerTask extends AsyncTask<Void, Void, Uri> {

        private WeakReference<EditorActivity> activityRef;
        /**
         * Written in onPreExecute and read in doInBackground, which AsyncTask runs in that order,
         * so the worker sees the copy. It stays null if the activity was gone in onPreExecute.
         */
        private Bitmap capturedBitmap;

        public SaveStickerTask(EditorActivity editorActivity) {
            activityRef = new WeakReference<>(editorActivity);
        }

        @Override
        protected Uri doInBackground(Void... aVoid) {
            // Delegates to saveCapturedBitmap; the Void arguments are not used.
            return saveCapturedBitmap(aVoid);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // Delegates to handleSavedUri on the UI thread.
            handleSavedUri(uri);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The share button is disabled before the spinner appears. handleSavedUri re-enables
            // it after both success and failure.
            if (activityRef.get() != null) {
                activityRef.get().btnShare.setEnabled(false);
                activityRef.get().showProgress();
                // The view is drawn into its cache and copied here, on the UI thread.
                activityRef.get().stickerContainer.setDrawingCacheEnabled(true);
                // The copy is needed because destroyDrawingCache on the next line frees the cached
                // bitmap.
                capturedBitmap = Bitmap.createBitmap(activityRef.get().stickerContainer.getDrawingCache());
                activityRef.get().stickerContainer.destroyDrawingCache();
            }
        }

        /**
         * Saves the copy of stickerContainer's drawing cache taken in onPreExecute. The saved file
         * is therefore what is on screen, image plus stickers, at display size rather than at the
         * source bitmap's size. Returns null if nothing was written or any step throws.
         */
        protected Uri saveCapturedBitmap(Void... aVoid) {
            try {
                if (activityRef.get() != null) {
                    // Saves at quality 100 into the folder named by Constants.appName. The Uri is
                    // returned only if a file exists at the returned path; otherwise the method
                    // falls through to null.
                    String savedImagePath = activityRef.get().saveBitmapToFolder(activityRef.get(), Constants.appName, 100, capturedBitmap);
                    File imageFile = new File(savedImagePath);
                    if (imageFile.exists()) {
                        return Uri.fromFile(imageFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Hides the spinner and re-enables sharing in every case. The share screen opens only for
         * a non-null Uri, so a failed save ends with no message to the user.
         */
        protected void handleSavedUri(Uri uri) {
            super.onPostExecute(uri);
            if (activityRef.get() != null) {
                activityRef.get().hideProgress();
                if (uri != null) {
                    activityRef.get().sharePhoto(uri);
                }
                activityRef.get().btnShare.setEnabled(true);
            }
        }
    }

}
