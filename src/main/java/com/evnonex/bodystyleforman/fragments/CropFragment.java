/*
 * Shows an image in a crop view, lets the user pick one of nine aspect ratios, crops, saves the
 * result and hands the saved path to a CropListener before removing itself. onViewCreated binds
 * the buttons and loads the URI taken from the "srcUri" argument. A ratio tap restyles the buttons
 * and sets the view's crop mode. Done shows a progress dialog and crops sourceUri, and
 * saveCallback saves, hides the dialog and calls deliverResult. Cancel, the back key and a load
 * error all end in onDismiss and removal, and the instance is retained across configuration
 * changes so listener, sourceUri and cropRect survive.
 */
package com.evnonex.bodystyleforman.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.util.Utils;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;

public class CropFragment extends FileFragment {

    /**
     * Receiver of the outcome; it may stay null, so every use checks it first.
     */
    private CropListener listener;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Initial crop frame handed to load; it is set only from saved state and cleared before a load
     * from an activity result.
     */
    private RectF cropRect = null;
    /**
     * The image that is both loaded and cropped: startCrop passes it to crop, so it must still
     * name the loaded image when Done is tapped.
     */
    private Uri sourceUri = null;
    // Event listener
    final private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Done is disabled before the crop starts so a second tap cannot start another crop.
            // saveCallback enables it again, after a save or a failed crop.
            switch (v.getId()) {
                case R.id.img_crop_done:
                    saveCrop.setEnabled(false);
                    startCrop();
                    break;
                // Each ratio case restyles the buttons first and then changes the frame on
                // mCropView; both steps must name the same ratio or the highlighted button will
                // not match the frame.
                case R.id.text_crop_original:
                    selectOriginalRatio();
                    mCropView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                    break;
                case R.id.text_crop_1_1:
                    selectSquareRatio();
                    mCropView.setCropMode(CropImageView.CropMode.SQUARE);
                    break;
                // 4:5, 2:3 and 2:1 are set with setCustomRatio(width, height) instead of a
                // CropMode constant.
                case R.id.text_crop_4_5:
                    select4By5Ratio();
                    mCropView.setCustomRatio(4, 5);
                    break;
                case R.id.text_crop_4_3:
                    select4By3Ratio();
                    mCropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    break;
                case R.id.text_crop_3_4:
                    select3By4Ratio();
                    mCropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    break;
                case R.id.text_crop_16_9:
                    select16By9Ratio();
                    mCropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    break;
                case R.id.text_crop_9_16:
                    select9By16Ratio();
                    mCropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    break;
                case R.id.text_crop_2_3:
                    select2By3Ratio();
                    mCropView.setCustomRatio(2, 3);
                    break;
                case R.id.text_crop_2_1:
                    select2By1Ratio();
                    mCropView.setCustomRatio(2, 1);
                    break;
                // The clear button dismisses without saving.
                case R.id.img_crop_clear:
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Results of loading an image into mCropView; a successful load needs no further action.
     */
    final private LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(Throwable e) {
            // A failed load closes the crop screen through cancel(), so the listener gets
            // onDismiss, and a short toast follows.
            cancel();
            Toast.makeText(getActivity(), "unable to load crop",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Result of the crop started by startCrop: on success the bitmap is written out and its path
     * delivered, and on error the screen stays open for another try.
     */
    final private CropCallback saveCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {

            try {
                String path = saveBitmap(getActivity(), Constants.toolCrop, 100, bitmap);
                // The dialog must be hidden before deliverResult removes this fragment.
                // hideProgress does nothing once the fragment is no longer added.
                hideProgress();
                saveCrop.setEnabled(true);
                deliverResult(path);
            }catch (Exception e){
                e.printStackTrace();
                cancel();
            }
        }

        @Override
        public void onError(Throwable e) {
            // The crop failed, so only the dialog and the Done button are restored and the
            // fragment stays open.
            hideProgress();
            saveCrop.setEnabled(true);
        }
    };

    /**
     * Filled by ButterKnife.bind in onCreateView through CropFragment_ViewBinding, so none of
     * these may be used before the view is created.
     */
    @BindView(R.id.cropImageView) CropImageView mCropView;
    @BindView(R.id.text_crop_original) TextView txtCropOriginal;
    @BindView(R.id.text_crop_1_1) TextView txtCrop1_1;
    @BindView(R.id.text_crop_2_1) TextView txtCrop2_1;
    @BindView(R.id.text_crop_2_3) TextView txtCrop2_3;
    @BindView(R.id.text_crop_4_3) TextView txtCrop4_3;
    @BindView(R.id.text_crop_4_5) TextView txtCrop4_5;
    @BindView(R.id.text_crop_16_9) TextView txtCrop16_9;
    @BindView(R.id.text_crop_9_16) TextView txtCrop9_16;
    @BindView(R.id.text_crop_3_4) TextView txtCrop3_4;
    @BindView(R.id.img_crop_done) ImageView saveCrop;
    @BindView(R.id.img_crop_clear) ImageView cancelCrop;


    /**
     * Sets the text color and tints every non-null compound drawable (left, top, right, bottom);
     * SRC_IN keeps each drawable's shape from its own alpha but paints it entirely in imageColor.
     */
    private void styleButton(TextView styledButton, int textColor, int imageColor) {

        styledButton.setTextColor(textColor);

        Drawable[] drawables = styledButton.getCompoundDrawables();

        for (Drawable drawable : drawables) {

            if (drawable != null) {

                drawable.setColorFilter(new PorterDuffColorFilter(imageColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }


    /**
     * Reports the saved path, then removes this fragment. If commit throws, as it does once the
     * activity's state has been saved, the removal is retried with commitAllowingStateLoss, whose
     * change can be lost if the activity is later restored.
     */
    private void deliverResult(String path) {
        if (listener != null) {
            listener.onImageSaved(path);
        }
        // close this crop fragment when done
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * All eleven clickable views share one listener, which tells them apart by view id; a view
     * left out here does nothing when tapped.
     */
    private void bindClickListeners() {
        saveCrop.setOnClickListener(clickListener);
        cancelCrop.setOnClickListener(clickListener);
        txtCropOriginal.setOnClickListener(clickListener);
        txtCrop1_1.setOnClickListener(clickListener);
        txtCrop4_5.setOnClickListener(clickListener);
        txtCrop4_3.setOnClickListener(clickListener);
        txtCrop2_1.setOnClickListener(clickListener);
        txtCrop2_3.setOnClickListener(clickListener);
        txtCrop16_9.setOnClickListener(clickListener);
        txtCrop9_16.setOnClickListener(clickListener);
        txtCrop3_4.setOnClickListener(clickListener);
    }


    /**
     * Each select method paints its own button in accentColor for text and icon and the other
     * eight in the inactive colors, so exactly one ratio looks chosen.
     */
    private void selectOriginalRatio() {

        styleButton(txtCropOriginal, accentColor, accentColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void selectSquareRatio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, accentColor, accentColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void select4By5Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, accentColor, accentColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void select4By3Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, accentColor, accentColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void select2By1Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, accentColor, accentColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void select2By3Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, accentColor, accentColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void select16By9Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, accentColor, accentColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    private void select9By16Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, accentColor, accentColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Adding a ratio button means adding it to every select method, to resetRatioSelection and to
     * bindClickListeners.
     */
    private void select3By4Ratio() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, accentColor, accentColor);
    }

    /**
     * All nine buttons inactive; run at the end of onViewCreated so no ratio is marked before the
     * user picks one.
     */
    private void resetRatioSelection() {

        styleButton(txtCropOriginal, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop1_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_5, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop4_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_1, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop2_3, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop16_9, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop9_16, categoryDeactiveColor, drawableDeactiveColor);
        styleButton(txtCrop3_4, categoryDeactiveColor, drawableDeactiveColor);
    }

    /**
     * Dismiss path shared by the cancel button and load errors. The listener is told first, then
     * the fragment removes itself with the same commit fallback as deliverResult.
     */
    private void cancel() {
        if (listener != null) listener.onDismiss();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

        }
    }

    /**
     * crop action
     */
    public void startCrop() {
        // The dialog is added before the crop starts and is removed by saveCallback through
        // hideProgress.
        showProgress();
        // Crops the image at sourceUri with the frame currently on screen; the result or failure
        // arrives in saveCallback.
        mCropView.crop(sourceUri).execute(saveCallback);
    }

    /**
     * May be called with null; every call site checks the listener before use.
     */
    public void setListener(CropListener listener) {
        this.listener = listener;
    }

    public void showProgress() {

        // The "ProgressDialog" tag is what hideProgress searches for, so both places must use the
        // same string.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();

        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(dialog, "ProgressDialog");
        // commitAllowingStateLoss keeps this from throwing if the activity state is already saved.
        fragmentTransaction.commitAllowingStateLoss();

    }

    public void hideProgress() {
        // If the fragment is no longer added, the dialog is left in place.
        if (!isAdded()) return; // only change fragments while added

        FragmentManager manager = getFragmentManager();
        if (manager == null) return;

        // Returns null if the dialog was never added or is already gone, in which case nothing is
        // removed.
        ProgressDialogFragment dialog = (ProgressDialogFragment) manager.findFragmentByTag("ProgressDialog");
        if (dialog != null) {

            manager = getFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.remove(dialog);
            fragmentTransaction.commitAllowingStateLoss();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or failed pick leaves the current image as it is.
        if (resultCode != Activity.RESULT_OK) return;
        // Cleared so a frame from an earlier image is not applied to the new one.
        cropRect = null;
        // The two request codes differ only in how the URI is read: 10011 takes data.getData(),
        // 10012 goes through Utils.ensureUriPermission; any other code returns before loading.
        switch (requestCode) {
            case 10011:
                sourceUri = data.getData();
                break;
            case 10012:
                sourceUri = Utils.ensureUriPermission(getContext(), data);
                break;
            default:
                return;
        }
        // Load failures reach loadCallback, which closes the fragment.
        mCropView.load(sourceUri).initialFrameRect(cropRect).useThumbnail(true).execute(loadCallback);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance is not recreated on configuration changes, so the listener set by
        // the host stays attached.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, null, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) {
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            // The key listener only receives back presses while this view holds focus, hence the
            // focus request above.
            v.setOnKeyListener((view, keyCode, event) -> {
                // Reacting only to ACTION_UP fires once per press, and the steps match cancel();
                // returning true consumes the key so the activity does not also handle back.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) listener.onDismiss();

                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(CropFragment.this).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(CropFragment.this).commitAllowingStateLoss();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the on-screen frame and the loaded URI under the keys read back in onViewCreated.
        outState.putParcelable("FrameRect", mCropView.getActualCropRect());
        outState.putParcelable("SourceUri", mCropView.getSourceUri());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound by now, so listeners can be attached.
        bindClickListeners();
        mCropView.setDebug(true);
        if (savedInstanceState != null) {
            cropRect = savedInstanceState.getParcelable("FrameRect");
            sourceUri = savedInstanceState.getParcelable("SourceUri");
        }

        // The "srcUri" argument is required: getArguments() and the string are used without
        // checks, and the value set here is what gets loaded.
        sourceUri = Uri.parse(getArguments().getString("srcUri"));

        if (sourceUri == null) {
            cancel();
        }

        // cropRect, restored above when there is saved state, sets the starting frame.
        mCropView.load(sourceUri).initialFrameRect(cropRect).useThumbnail(true).execute(loadCallback);
        mCropView.setDebug(false);
        // Starts with no ratio button highlighted.
        resetRatioSelection();
    }

    /**
     * onDismiss fires on cancel, on back and on load failure. onImageSaved fires with the
     * saved file name after a successful crop. The listener may be unset, and every call site
     * checks it for null.
     */
    public interface CropListener {
        void onDismiss();

        void onImageSaved(String outputPath);
    }


}
