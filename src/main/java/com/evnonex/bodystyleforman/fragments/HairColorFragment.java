/*
 * Lets the user recolour hair in a photo by painting over it. The image named by the srcPath
 * argument is shown as two stacked layers: a colour-blended copy in the background view and an
 * uncoloured top layer in the foreground view. Each brush stroke clears the top layer to reveal
 * the colour and is also recorded in maskBitmap. compositeDrawLayer and compositeEraseLayer
 * rebuild the top layer from that mask after a colour change or a mode switch, and erase mode
 * swaps which layer carries the colour. Done flattens both layers, saves them in an AsyncTask and
 * reports the path through HairColorListener.
 */
package com.evnonex.bodystyleforman.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.glowlabels.android.ImageViewTouch;
import com.glowlabels.android.ImageViewTouchAndDraw;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.CircularImageView1;
import com.evnonex.bodystyleforman.util.CircularImageView2;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.util.FilterProvider;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class HairColorFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * The decoded image as loaded; nothing draws on it, and only the compare button shows it.
	 */
	private Bitmap originalBitmap;
	/**
	 * baseBitmap after the colour blend filter. It is the background in draw mode and the bottom
	 * of the top layer in erase mode, and it is null when applyFilter failed.
	 */
	private Bitmap colorBitmap;
	/**
	 * Mutable ARGB_8888 copy of originalBitmap, the uncoloured source for every filter and
	 * composite; its size sets imageWidth and imageHeight.
	 */
	private Bitmap baseBitmap;
	/**
	 * The layer that strokes clear. The composite methods and mergeLayers replace it with a new
	 * bitmap rather than editing it, so foregroundCanvas and the foreground view must be pointed
	 * at each replacement.
	 */
	private Bitmap foregroundBitmap;
	/**
	 * Chooses pan and zoom over painting in onTouch; false selects painting.
	 */
	private boolean isImageMode;
	private View rootView;
	private View galleryItemView;
	private CircularImageView1 colorSwatchView;
	private CircularImageView2 tickView;
	private LinearLayout galleryLayout;
	private ImageViewTouch compareView;
	ImageViewTouch backgroundView, foregroundView;
	private Paint drawPaint, maskPaint;
	private Path strokePath;
	private float touchX, touchY, lastX, lastY;
	private Bitmap mergedBitmap;
	private Canvas mergeCanvas = null;
	/**
	 * baseBitmap with the painted area cut out, rebuilt by compositeEraseLayer.
	 */
	private Bitmap eraseBitmap;
	private Canvas eraseCanvas;
	/**
	 * Records where the user has painted: blurred red strokes in draw mode, and strokes cleared
	 * from it in erase mode. Its alpha is what the composite methods XOR against baseBitmap.
	 */
	private Bitmap maskBitmap;
	private Canvas maskCanvas, foregroundCanvas;
	public static Bitmap blendColorBitmap;
	private TextView drawButton, eraseButton;
	private ImageView clearButton, doneButton;
	private RelativeLayout scrollParent;
	private HairColorListener listener;
	private KProgressHUD progressHud;
	private String srcPath;
	AppCompatSeekBar brushSizeSeekBar;
	ImageView fingerPointView;
	private ImageView pickButton;
	/**
	 * Always 1, so every width divided by it is unchanged; brush widths and blur radii are
	 * therefore in bitmap pixels.
	 */
	private final float scaleFactor = 1.0f;
	/**
	 * Width applied at stroke start. brushSize, set by the seek bar, takes over from the first
	 * segment continueStroke draws.
	 */
	private int brushWidth = 30;

	public interface HairColorListener {
		void onImageSaved(String fpath);

		void onDismiss();
	}

	/**
	 * Saves the flattened result off the main thread while the progress HUD is shown.
	 * onPostExecute hands the path to the listener, or closes the fragment when saving returned
	 * null.
	 */
	private class ColorSaveTask extends AsyncTask<Void, Void, String> {

		private Bitmap sourceBitmap;

		public ColorSaveTask(Bitmap sourceBitmap) {
			this.sourceBitmap = sourceBitmap;
		}

		/**
		 * Runs on the worker thread. recycleBitmaps runs again before saving, which leaves
		 * sourceBitmap, a separate copy, as the only bitmap written. An exception or a null source
		 * gives null.
		 */
		protected String saveInBackground(Void... unused) {
			try {
				if (sourceBitmap != null) {
					recycleBitmaps();
					return saveBitmap(getActivity(), Constants.toolHairColor,
							100, sourceBitmap);
				} else
					return null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		/**
		 * Returns early when the fragment is no longer attached, leaving the HUD and views
		 * untouched. Otherwise the done button, disabled in onClick, is enabled again before the
		 * result is delivered.
		 */
		protected void onSaveFinished(String filepath) {
			super.onPostExecute(filepath);
			if (getActivity() == null) return;
			dismissProgress();
			recycleBitmaps();
			doneButton.setEnabled(true);
			if (filepath != null) {
				deliverResult(filepath);
			} else {
				closeFragment();
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			return saveInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {

			onSaveFinished(result);

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			showProgress();
		}

	}

	/**
	 * Begins a stroke at a bitmap-space point. The path only ever holds the current segment, and
	 * lastX/lastY are the anchor that continueStroke smooths from.
	 */
	private void startStroke(float x, float y) {
		strokePath.reset();
		strokePath.moveTo(x, y);
		lastX = x;
		lastY = y;
		maskPaint.setStrokeWidth(brushWidth / scaleFactor);
		drawPaint.setStrokeWidth(brushWidth / scaleFactor);

	}

	/**
	 * Sets the label colour and, with SRC_IN, recolours each non-null compound drawable to
	 * iconColor while keeping its alpha shape; this marks which of draw and erase is active.
	 */
	private void tintTextView(TextView view, int textColor,
			final int iconColor) {

		view.setTextColor(textColor);
		Drawable[] drawables = view.getCompoundDrawables();
		int i = drawables.length;
		for (int j = 0; j < i; j++) {
			Drawable drawable = drawables[j];
			if (drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(
						iconColor, PorterDuff.Mode.SRC_IN));
			}
		}
	}

	/**
	 * Adds one smoothed segment: a quadratic curve with the previous point as control, ending
	 * halfway to the new point. For example, last (10, 10) and new (20, 14) give a curve ending at
	 * (15, 12), where the next segment starts. Moves under one pixel on both axes are ignored, so
	 * lastX/lastY stay put and small moves add up.
	 */
	private void continueStroke(final float x, final float y) {
		float deltaX = Math.abs(x - lastX);
		float deltaY = Math.abs(y - lastY);

		if (deltaX >= 1 || deltaY >= 1) {
			strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			maskPaint.setStrokeWidth(brushSize / scaleFactor);
			drawPaint.setStrokeWidth(brushSize / scaleFactor);
			// maskPaint clears the top layer under the stroke, revealing the background. drawPaint
			// records the same segment on the mask, or removes it when its xfermode is CLEAR in
			// erase mode.
			foregroundCanvas.drawPath(strokePath, maskPaint);
			maskCanvas.drawPath(strokePath, drawPaint);
			// Only the new segment is drawn on each move, so the path restarts at the segment's
			// end instead of growing with the stroke.
			strokePath.reset();
			strokePath.moveTo((x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}

	}

	/**
	 * Fills an 80x80 square with one colour to serve as a gallery swatch image.
	 */
	private Bitmap createSolidBitmap(int color) {
		Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		ImageViewTouchAndDraw image = (ImageViewTouchAndDraw) view;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		if (!isImageMode) {
			// Maps view coordinates to bitmap coordinates using only the view's translation and
			// inverted scale. With scale 2 and translation (100, 50), a touch at (300, 250) lands
			// on (100, 100) in the bitmap.
			Matrix transformMatrix = new Matrix();
			Matrix imageMatrix = new Matrix(image.getImageMatrix());

			transformMatrix.reset();

			float[] values = getMatrixValues(imageMatrix);

			imageMatrix.invert(imageMatrix);

			float[] invertValues = getMatrixValues(imageMatrix);

			transformMatrix.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
			transformMatrix.postScale(invertValues[Matrix.MSCALE_X],
					invertValues[Matrix.MSCALE_Y]);

			// Both canvases get the same matrix so the mask and the visible layer stay aligned.
			// The matrix is rebuilt on every event because the view's zoom may have changed.
			foregroundCanvas.setMatrix(transformMatrix);
			maskCanvas.setMatrix(transformMatrix);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchX = event.getX();
				touchY = event.getY();
				startStroke(touchX, touchY);
				// Centres the finger-point ring on the touch in view coordinates. brushSize / 2 is
				// integer division, so a size of 45 offsets by 22.
				params.leftMargin = (int) (touchX - (brushSize / 2));
				params.topMargin = (int) (touchY - (brushSize / 2));
				fingerPointView.setLayoutParams(params);
				// The colour gallery is hidden while a stroke is in progress and shown again on
				// ACTION_UP.
				scrollParent.setVisibility(View.INVISIBLE);
				break;
			case MotionEvent.ACTION_UP:
				resetPath();
				scrollParent.setVisibility(View.VISIBLE);
				break;
			case MotionEvent.ACTION_MOVE:
				touchX = event.getX();
				touchY = event.getY();
				continueStroke(touchX, touchY);
				params.leftMargin = (int) (touchX - (brushSize / 2));
				params.topMargin = (int) (touchY - (brushSize / 2));
				fingerPointView.setLayoutParams(params);
				break;
			default:
				break;
			}

			// Setting the bitmap again makes the view redraw the edited layer.
			image.setImageBitmap(foregroundBitmap);

			return true;
		} else {

			// Both views are put in IMAGE mode and the background view gets the event first, so
			// both follow the same pan and zoom. An IllegalArgumentException from touch handling
			// is dropped and the event is reported as unhandled.
			try {

				((ImageViewTouchAndDraw) backgroundView)
						.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
				((ImageViewTouchAndDraw) foregroundView)
						.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
				backgroundView.onTouchEvent(event);

				return image.onTouchEvent(event);

			}

			catch (IllegalArgumentException iae) {

			}
		}

		return false;
	}

	private void resetPath() {
		strokePath.reset();
	}

	/**
	 * Reports the saved path, then removes this fragment. If commit throws, for example after the
	 * activity has saved its state, the removal is retried with commitAllowingStateLoss.
	 */
	private void deliverResult(String result) {
		if (listener != null) {
			listener.onImageSaved(result);
		}

		try
		{
			getActivity().getSupportFragmentManager()
					.beginTransaction().remove(this).commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getActivity().getSupportFragmentManager()
					.beginTransaction().remove(this).commitAllowingStateLoss();
		}

	}

	/**
	 * Looks up the views and wires the shared click and seek-bar listeners. pickButton must be
	 * bound here because populateColorGallery later resizes it.
	 */
	private void bindViews() {

		backgroundView = rootView
				.findViewById(R.id.haircolor_imageview_background);
		foregroundView = rootView
				.findViewById(R.id.haircolor_imageview_foreground);
		drawButton = rootView
				.findViewById(R.id.text_hair_draw);
		eraseButton = rootView
				.findViewById(R.id.text_hair_erase);
		clearButton = rootView
				.findViewById(R.id.img_haircolor_clear);
		doneButton = rootView.findViewById(R.id.img_haircolor_done);
		scrollParent = rootView
				.findViewById(R.id.hair_color_scroll_parent);
		galleryLayout = rootView
				.findViewById(R.id.hair_color_gallery);
		brushSizeSeekBar = rootView
				.findViewById(R.id.haircolor_brushsize_seekbar);
		fingerPointView = rootView
				.findViewById(R.id.haircolor_fingerpoint);

		compareView = rootView
				.findViewById(R.id.haircolor_imageview_compare);

		scrollParent = rootView
				.findViewById(R.id.hair_color_scroll_parent);
		pickButton = rootView.findViewById(R.id.img_color_pick);
		pickButton.setOnClickListener(this);
		// While the compare button is held, the untouched original covers the edited layers;
		// releasing it hides the original again.
		rootView.findViewById(R.id.comapre_hair_color).setOnTouchListener(
				(v, event) -> {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						compareView.setVisibility(View.VISIBLE);
						compareView.setImageBitmap(originalBitmap);
						break;
					case MotionEvent.ACTION_UP:
						compareView.setVisibility(View.INVISIBLE);
						break;
					}
					return true;
				});

		drawButton.setOnClickListener(this);
		eraseButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		brushSizeSeekBar.setOnSeekBarChangeListener(this);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onClick(View view) {

		// Close discards the edit, and done stays disabled until the save task finishes. Draw and
		// erase rebuild the top layer from baseBitmap and the mask before changing how strokes
		// act.
		switch (view.getId()) {

		case R.id.img_haircolor_clear:
			closeFragment();
			break;

		case R.id.img_haircolor_done:
			doneButton.setEnabled(false);
			saveImage();
			break;

		case R.id.text_hair_draw:

			// Rebuilds the top layer as baseBitmap with the painted area cut out, over the
			// coloured background. A null xfermode makes strokes add to the mask again.
			compositeDrawLayer();
			setDrawButtonActive();
			if (colorBitmap != null && !colorBitmap.isRecycled()) {
				backgroundView.setImageBitmap(colorBitmap);
			}
			if (foregroundBitmap != null && !foregroundBitmap.isRecycled()) {
				foregroundView.setImageBitmap(foregroundBitmap);
			}
			foregroundView.setOnTouchListener(this);
			drawPaint.setXfermode(null);
			break;

		case R.id.text_hair_erase:
			// In erase mode the background is the plain image and the top layer shows colour only
			// where the mask is painted, so clearing the layer reveals the uncoloured photo.
			setEraseButtonActive();
			compositeEraseLayer();
			if (baseBitmap != null && !baseBitmap.isRecycled()) {
				backgroundView.setImageBitmap(baseBitmap);
			}
			if (foregroundBitmap != null && !foregroundBitmap.isRecycled()) {
				foregroundView.setImageBitmap(foregroundBitmap);
			}

			foregroundView.setOnTouchListener(this);
			// CLEAR removes the stroke from maskBitmap, so the erased area stays uncoloured when
			// compositeDrawLayer runs again.
			drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			break;
		case R.id.img_color_pick:
			openColorPicker();
			break;
		}
	}

	/**
	 * Recycles the working bitmaps, tells the listener the tool was dismissed and removes the
	 * fragment, falling back to commitAllowingStateLoss if commit throws.
	 */
	private void closeFragment() {
		recycleBitmaps();
		if (listener != null) {
			listener.onDismiss();
		}

		try
		{
		getActivity().getSupportFragmentManager()
				.beginTransaction().remove(this).commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getActivity().getSupportFragmentManager()
					.beginTransaction().remove(this).commitAllowingStateLoss();
		}

	}

	/**
	 * Recycles the seven working bitmaps. The fields keep their references afterwards, so nothing
	 * may draw them once this has run.
	 */
	private void recycleBitmaps() {
		recycleBitmap(originalBitmap);
		recycleBitmap(baseBitmap);
		recycleBitmap(foregroundBitmap);
		recycleBitmap(colorBitmap);
		recycleBitmap(mergedBitmap);
		recycleBitmap(eraseBitmap);
		recycleBitmap(maskBitmap);
	}

	/**
	 * Opens a colour dialog starting at green. OK repeats what a gallery swatch click does, using
	 * the picked colour; cancel changes nothing.
	 */
	private void openColorPicker() {

		yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(
				getActivity(), Color.GREEN, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

					}

					@Override
					public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {

						// No swatch is ticked, since the colour came from the dialog.
						hideAllTicks();

						colorBitmap = applyFilter(baseBitmap, color);
						if (colorBitmap != null && !colorBitmap.isRecycled()) {
							backgroundView.setImageBitmap(colorBitmap);
						}
						compositeDrawLayer();
						drawPaint.setXfermode(null);
						if (foregroundBitmap != null
								&& !foregroundBitmap.isRecycled()) {
							foregroundView.setImageBitmap(foregroundBitmap);

						}

						foregroundView.setOnTouchListener(HairColorFragment.this);

						if (colorBitmap != null && !colorBitmap.isRecycled()) {
							backgroundView.setImageBitmapReset(colorBitmap,
									true);
						}
						if (foregroundBitmap != null
								&& !foregroundBitmap.isRecycled())
							foregroundView.setImageBitmapReset(
									foregroundBitmap, true);
						setDrawButtonActive();
						System.gc();

					}
				});
		colorPicker.show();

	}

	/**
	 * Highlights draw and greys out erase.
	 */
	private void setDrawButtonActive() {
		tintTextView(drawButton, accentColor, accentColor);
		tintTextView(eraseButton, categoryDeactiveColor,
				drawableDeactiveColor);
	}

	private void setEraseButtonActive() {
		tintTextView(drawButton, categoryDeactiveColor,
				drawableDeactiveColor);
		tintTextView(eraseButton, accentColor, accentColor);
	}

	private void setNeutralButtonStates() {
		tintTextView(drawButton, categoryDeactiveColor,
				drawableDeactiveColor);
		tintTextView(eraseButton, categoryDeactiveColor,
				drawableDeactiveColor);
	}

	/**
	 * Order matters here. imageWidth and imageHeight must be set before initPaints, which sizes
	 * the mask and top layer from them. colorBitmap must also exist before initPaints, because its
	 * switchMode call shows it in the background view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_haircolor, container,
				false);
		bindViews();
		progressHud = KProgressHUD.create(getActivity())
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5f);

		// A missing srcPath or a failed load closes the fragment at once but still returns the
		// inflated view.
		srcPath = getArguments().getString("srcPath");
		if (srcPath == null) {
			closeFragment();
			return rootView;
		}
		try {
			originalBitmap = loadScaledBitmap(srcPath, screenWidth);
		} catch (Exception e) {
			originalBitmap = null;
			e.printStackTrace();
		}

		if (originalBitmap != null) {
			baseBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

			backgroundView.setScaleType(ImageView.ScaleType.MATRIX);
			foregroundView.setScaleType(ImageView.ScaleType.MATRIX);
			compareView.setScaleType(ImageView.ScaleType.MATRIX);
			imageWidth = baseBitmap.getWidth();
			imageHeight = baseBitmap.getHeight();
			foregroundView.setOnTouchListener(this);
			compareView.setVisibility(View.INVISIBLE);

			// The ring is brushSize pixels square with radius brushSize / 2, matching the stroke
			// width; it starts at 30.
			fingerPointView.setImageBitmap(createCircleBitmap(brushSize,
					brushSize / 2, Paint.Style.STROKE));
			// The first gallery colour is applied before any swatch is chosen, so painting works
			// straight away.
			colorBitmap = applyFilter(baseBitmap,
					Color.parseColor(colorHexes[0]));

			initPaints();

			populateColorGallery();
			setupColorClickListeners();
		} else {
			closeFragment();
		}

		setNeutralButtonStates();
		setDrawButtonActive();
		return rootView;

	}

	/**
	 * blendColorBitmap is static, so it keeps the last fill across instances. Any exception or
	 * OutOfMemoryError returns null, so callers must check the result.
	 */
	public Bitmap applyFilter(Bitmap source, int color) {
        int h = source.getHeight();
        int w = source.getWidth();
        try {
            blendColorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            blendColorBitmap.eraseColor(color);

            FilterProvider provider = new FilterProvider();
            // getBitmapWithFilterApplied returns a new bitmap, so the result is owned apart from
            // source.
            GPUImage gpuImage = new GPUImage(
                    getActivity());
            gpuImage.setFilter(provider.createColorBlendFilter(getActivity()));
            gpuImage.setImage(source);

            return gpuImage.getBitmapWithFilterApplied(source);
        } catch (Exception e) {
        } catch (OutOfMemoryError oe) {
        }
         return  null;
    }

	/**
	 * size is the side of the square bitmap. The circle is drawn with radius - 2 as its radius, so
	 * its 2 px outline stays inside. For example, size 50 and radius 25 give a 50x50 bitmap
	 * with a 23 px circle at (25, 25).
	 */
	private Bitmap createCircleBitmap(int size, int radius,
			Paint.Style style) {

		Bitmap bitmap = Bitmap
				.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Bitmap mutable = bitmap.copy(bitmap.getConfig(), true);
		Canvas canvas = new Canvas(mutable);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(style);
		p.setStrokeWidth(2.0f);

		canvas.drawCircle(size / 2, size / 2, radius - 2, p);
		return mutable;
	}

	/**
	 * Creates both brushes, the empty mask and the top layer. The top layer starts as a full copy
	 * of baseBitmap, so nothing looks coloured until painted. This must run after baseBitmap,
	 * colorBitmap, imageWidth and imageHeight are set, and it ends by showing the layers through
	 * switchMode.
	 */
	public void initPaints() {
		drawPaint = new Paint();
		drawPaint.setColor(Color.RED);
		drawPaint.setAntiAlias(true);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeWidth(brushWidth / scaleFactor);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		// A 15 pixel blur gives strokes soft edges, so the colour fades into the hair at the
		// stroke border.
		drawPaint.setMaskFilter(new BlurMaskFilter(15 / scaleFactor,
				BlurMaskFilter.Blur.NORMAL));

		drawPaint.setFilterBitmap(false);

		maskPaint = new Paint();
		// Alpha 0 with DST_IN multiplies the destination by zero under the stroke, erasing the top
		// layer; the blur leaves the edges partly erased.
		maskPaint.setAlpha(0);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		maskPaint.setAntiAlias(true);
		maskPaint.setStyle(Paint.Style.STROKE);
		maskPaint.setStrokeWidth(brushWidth / scaleFactor);
		maskPaint.setStrokeJoin(Paint.Join.ROUND);
		maskPaint.setStrokeCap(Paint.Cap.ROUND);
		maskPaint.setMaskFilter(new BlurMaskFilter(15 / scaleFactor,
				BlurMaskFilter.Blur.NORMAL));

		maskPaint.setFilterBitmap(false);

		strokePath = new Path();
		// setting mask
		maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas();
		maskCanvas.setBitmap(maskBitmap);

		// setting foreground bitmaps
		foregroundBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.ARGB_8888);
		foregroundCanvas = new Canvas();
		foregroundCanvas.setBitmap(foregroundBitmap);

		foregroundCanvas.drawBitmap(baseBitmap, 0, 0, null);

		// Marks the next switchMode call as the first, which resets the views instead of merging
		// layers.
		initialized = true;

		switchMode(0, 1);
	}

	private int imageWidth = 0;
	private int imageHeight = 0;
	private boolean initialized = false;

	/**
	 * A target of 1 shows colour behind the layer, 2 shows the plain image, and any other value
	 * returns. The first call after initPaints clears the flag before checking the target and uses
	 * setImageBitmapReset. Later calls with a non-zero from first flatten the views' current
	 * bitmaps into foregroundBitmap through mergeLayers.
	 */
	public void switchMode(int from, int to) {

		if (initialized) {

			initialized = false;
			switch (to) {
			case 1:

				if (colorBitmap != null && !colorBitmap.isRecycled()) {
					backgroundView.setImageBitmapReset(colorBitmap, true, null);
				}

				if (foregroundBitmap != null && !foregroundBitmap.isRecycled()) {
					foregroundView.setImageBitmapReset(foregroundBitmap, true,
							null);
				} else {
					return;
				}

				break;

			case 2:

				if (baseBitmap != null && !baseBitmap.isRecycled()) {
					backgroundView.setImageBitmapReset(baseBitmap, true, null);
				}

				if (foregroundBitmap != null && !foregroundBitmap.isRecycled()) {
					foregroundView.setImageBitmapReset(foregroundBitmap, true,
							null);
				} else {
					return;
				}

				break;

			default:
				return;
			}
		} else {

			if (from != 0) {
				// The casts assume both views hold BitmapDrawables. The bitmaps are read before
				// mergeLayers replaces foregroundBitmap.
				Bitmap backgroundBitmap = ((BitmapDrawable) backgroundView
						.getDrawable()).getBitmap();
				Bitmap foregroundImage = ((BitmapDrawable) foregroundView
						.getDrawable()).getBitmap();
				mergeLayers(backgroundBitmap, foregroundImage);
			}

			switch (to) {
			case 1:

				if (colorBitmap != null && !colorBitmap.isRecycled()) {
					backgroundView.setImageBitmap(colorBitmap);
				}
				if (foregroundBitmap != null && !foregroundBitmap.isRecycled())
					foregroundView.setImageBitmap(foregroundBitmap);
				break;

			case 2:

				if (baseBitmap != null && !baseBitmap.isRecycled()) {
					backgroundView.setImageBitmap(baseBitmap);
				}

				if (foregroundBitmap != null && !foregroundBitmap.isRecycled())
					foregroundView.setImageBitmap(foregroundBitmap);
				break;

			default:
				return;
			}

			foregroundView.setOnTouchListener(this);
		}
	}

	/**
	 * Draws background then foreground at the origin, so both should be imageWidth by imageHeight.
	 * foregroundBitmap is replaced, and callers must set it on the view again.
	 */
	protected void mergeLayers(Bitmap background, Bitmap foreground) {

		// The previous merge result is recycled first, so only one merged bitmap is kept.
		if (mergedBitmap != null) {
			mergedBitmap.recycle();
			mergedBitmap = null;
		}

		mergedBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.ARGB_8888);
		mergeCanvas = new Canvas();
		mergeCanvas.setBitmap(mergedBitmap);

		mergeCanvas.drawBitmap(background, 0, 0, null);

		mergeCanvas.drawBitmap(foreground, 0, 0, null);

		if (foregroundBitmap != null) {
			foregroundBitmap.recycle();
			foregroundBitmap = null;
			foregroundBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
					Bitmap.Config.ARGB_8888);
		}
		foregroundCanvas = new Canvas();
		foregroundCanvas.setBitmap(foregroundBitmap);
		foregroundCanvas.drawBitmap(mergedBitmap, 0, 0, null);
	}

	/**
	 * Copies the nine affine values; index them with the Matrix.M constants such as MTRANS_X.
	 */
	public static float[] getMatrixValues(Matrix matrix) {
		float[] matrixArray = new float[9];
		matrix.getValues(matrixArray);
		return matrixArray;
	}

	/**
	 * The HUD is non-cancellable, so the user cannot dismiss it while the save runs.
	 */
	private void showProgress() {
		progressHud.setCancellable(false);
		progressHud.setLabel("Please wait...");
		progressHud.setDetailsLabel("");
		progressHud.show();

	}

	private void dismissProgress() {

		progressHud.dismiss();
	}

	/**
	 * The composed copy is handed to the task. If composing throws, the fragment is closed instead
	 * and no path is reported.
	 */
	private void saveImage() {
		try {
			new ColorSaveTask(composeResultBitmap()).execute();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		closeFragment();

	}

	/**
	 * Flattens both layers at bitmap size, so the view zoom has no effect on the output. The
	 * displayed bitmaps and all working bitmaps are recycled, so the views let go of them first,
	 * and the fragment is closed after saving.
	 */
	private Bitmap composeResultBitmap() {
		Bitmap bgBitmap = ((BitmapDrawable) backgroundView.getDrawable())
				.getBitmap();
		Bitmap fgBitmap = ((BitmapDrawable) foregroundView.getDrawable())
				.getBitmap();
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		canvas.drawBitmap(bgBitmap, 0, 0, null);
		canvas.drawBitmap(fgBitmap, 0, 0, null);
		// The copy is what gets returned, so bitmap itself can be recycled along with the layers.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// The views let go of the layers before they are recycled, so a redraw before the
		// fragment's removal does not draw them.
		backgroundView.setImageBitmap(null);
		foregroundView.setImageBitmap(null);

		recycleBitmap(bgBitmap);
		recycleBitmap(fgBitmap);
		recycleBitmap(bitmap);
		recycleBitmaps();
		return result;
	}

	public void setListener(HairColorListener listener) {
		this.listener = listener;
	}

	/**
	 * XOR of an opaque base pixel with a mask pixel of alpha a gives alpha 1 - a. The new top
	 * layer is therefore baseBitmap with holes where the mask is painted, and a mask edge at 0.5
	 * leaves the base half transparent over the colour.
	 */
	protected void compositeDrawLayer() {

		Paint maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
		// An existing layer is recycled and replaced by a new one of image size, and every caller
		// then sets the new layer on the foreground view.
		if (foregroundBitmap != null) {
			foregroundBitmap.recycle();
			foregroundBitmap = null;
			foregroundBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
					Bitmap.Config.ARGB_8888);
		}
		foregroundCanvas = new Canvas();
		foregroundCanvas.setBitmap(foregroundBitmap);
		foregroundCanvas.drawBitmap(baseBitmap, 0, 0, null);
		foregroundCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

	}

	/**
	 * Builds the erase-mode layer: colorBitmap at the bottom, then baseBitmap with the painted
	 * area cut out on top. Where the mask alpha is 1, eraseBitmap is transparent and the colour
	 * shows; where it is 0, the plain pixel covers the colour.
	 */
	protected void compositeEraseLayer() {

		if (eraseBitmap != null) {
			eraseBitmap.recycle();
			eraseBitmap = null;
		}
		Paint eraseMaskPaint = new Paint();
		eraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
		eraseBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.ARGB_8888);
		eraseCanvas = new Canvas();
		eraseCanvas.setBitmap(eraseBitmap);
		eraseCanvas.drawBitmap(baseBitmap, 0, 0, null);
		eraseCanvas.drawBitmap(maskBitmap, 0, 0, eraseMaskPaint);

		if (foregroundBitmap != null) {
			foregroundBitmap.recycle();
			foregroundBitmap = null;
			foregroundBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
					Bitmap.Config.ARGB_8888);
		}
		foregroundCanvas = new Canvas();
		foregroundCanvas.setBitmap(foregroundBitmap);
		// colorBitmap is null when the colour filter failed; the layer then has no colour.
		if (colorBitmap != null) {
			foregroundCanvas.drawBitmap(colorBitmap, 0, 0, null);
		}
		foregroundCanvas.drawBitmap(eraseBitmap, 0, 0, null);

	}

	/**
	 * Current brush width in bitmap pixels: 30 plus the seek-bar progress.
	 */
	private int brushSize = 30;

	/**
	 * Updates both brushes and rebuilds the finger-point ring, whether or not the user moved the
	 * bar. Progress 20 gives a 50 px brush and a 50x50 ring.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		brushSize = 30 + progress;
		drawPaint.setStrokeWidth(brushSize / scaleFactor);
		maskPaint.setStrokeWidth(brushSize / scaleFactor);
		fingerPointView.setImageBitmap(createCircleBitmap(brushSize,
				brushSize / 2, Paint.Style.STROKE));

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Gallery colours by index. Swatch view ids are the index and tick ids the index plus 100, so
	 * with these 37 entries the two id ranges, 0 to 36 and 100 to 136, do not overlap.
	 */
	private String[] colorHexes = { "#4254b9", "#3b91c3", "#0180ba", "#018ece",
			"#019db1", "#23818e", "#014448", "#9c507c", "#d25967", "#870116",
			"#7c1711", "#b34a20", "#c14016", "#854158", "#4b4aa4", "#751b82",
			"#8e3089", "#4c2f73", "#87638d", "#015d62", "#077c11", "#01984e",
			"#59a970", "#457d10", "#85bb00", "#7b7b2c", "#887711", "#c8961f",
			"#cd8d14", "#ca8630", "#6e6773", "#648290", "#3b5562", "#597281",
			"#50614f", "#606556", "#352a2a" };

	/**
	 * Inflates one swatch per colour, each a tenth of the screen wide, with a tick view 10 px
	 * larger; on a 1080 px screen that is 108 px swatches and 118 px ticks. The ids set here are
	 * what hideAllTicks and setupColorClickListeners look up.
	 */
	private void populateColorGallery() {

		int itemWidth = screenWidth / 10;

		for (int i = 0; i < colorHexes.length; i++) {

			// galleryItemView, colorSwatchView and tickView are fields, but after the loop they
			// only hold the last item.
			galleryItemView = getLayoutInflater().inflate(
					R.layout.haircolor_gal_lay, null);
			colorSwatchView = galleryItemView
					.findViewById(R.id.haircolor_img);
			tickView = galleryItemView
					.findViewById(R.id.haircolor_tick);
			colorSwatchView.setId(i);
			tickView.setId(i + 100);
			colorSwatchView.setImageBitmap(createSolidBitmap(Color
					.parseColor(colorHexes[i])));
			colorSwatchView.setLayoutParams(new FrameLayout.LayoutParams(
					itemWidth, itemWidth));
			colorSwatchView.setBorderWidth(3);

			tickView.setLayoutParams(new FrameLayout.LayoutParams(
					itemWidth + 10, itemWidth + 10));
			galleryLayout.addView(galleryItemView);

		}
		pickButton.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
				itemWidth));
	}

	/**
	 * Hides every tick by its id, which needs populateColorGallery to have run first.
	 */
	private void hideAllTicks() {
		for (int i = 0; i < colorHexes.length; i++) {
			CircularImageView2 tickView = rootView
					.findViewById(i + 100);
			tickView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * colorIndex comes from the swatch id, which equals the swatch's position in colorHexes. A
	 * click filters baseBitmap again with that colour and rebuilds the top layer in draw mode.
	 * Strokes already in the mask therefore keep showing, now in the new colour, and only the
	 * clicked swatch is ticked.
	 */
	private void setupColorClickListeners() {
		for (int i = 0; i < colorHexes.length; i++) {
			ImageView colorView = rootView.findViewById(i);
			colorView.setOnClickListener(new View.OnClickListener() {

				int colorIndex = colorView.getId();

				@Override
				public void onClick(View v) {

					hideAllTicks();
					for (int i = 0; i < colorHexes.length; i++) {
						ImageView colorView = rootView
								.findViewById(i);
					}

					colorBitmap = applyFilter(baseBitmap,
							Color.parseColor(colorHexes[colorIndex]));
					if (colorBitmap != null && !colorBitmap.isRecycled()) {
						backgroundView.setImageBitmap(colorBitmap);
					}
					compositeDrawLayer();
					drawPaint.setXfermode(null);
					if (foregroundBitmap != null
							&& !foregroundBitmap.isRecycled()) {
						foregroundView.setImageBitmap(foregroundBitmap);
					}

					foregroundView.setOnTouchListener(HairColorFragment.this);

					if (colorBitmap != null && !colorBitmap.isRecycled()) {
						backgroundView.setImageBitmapReset(colorBitmap, true);
					}
					if (foregroundBitmap != null
							&& !foregroundBitmap.isRecycled())
						foregroundView.setImageBitmapReset(foregroundBitmap,
								true);

					CircularImageView2 tickView = rootView
							.findViewById(colorIndex + 100);
					tickView.setVisibility(View.VISIBLE);
					setDrawButtonActive();
					System.gc();

				}
			});

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getView() == null) {
			return;
		}

		// Takes focus so the view receives key events. A released back key tells the listener and
		// removes the fragment; unlike closeFragment, this path does not recycle the bitmaps.
		this.getView().setFocusableInTouchMode(true);
		this.getView().requestFocus();
		this.getView().setOnKeyListener((v, keyCode, event) -> {

			if (!(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)) {
				return false;
			}

			if (listener != null) {
				listener.onDismiss();
			}

			try
			{
				getActivity()
						.getSupportFragmentManager().beginTransaction()
						.remove(this).commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				getActivity().getSupportFragmentManager()
						.beginTransaction().remove(this).commitAllowingStateLoss();
			}
			return true;
		});
	}

}
