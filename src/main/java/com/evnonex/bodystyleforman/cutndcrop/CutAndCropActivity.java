/*
 * Decodes the image named by the "imagePath" extra, fits it to the screen width with its EXIF
 * rotation applied, and shows it as a preview. The cut button passes the same path to
 * CropActivity. The crop button starts CropBuilder with the source file and an output file under
 * storageDir, and a successful result comes back through onActivityResult to EraserActivity. The
 * popup panel works as in CropActivity, but there is no crop view to lock.
 */
package com.evnonex.bodystyleforman.cutndcrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.CropBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shows the chosen image and offers three ways forward: a freehand cut in CropActivity, a
 * rectangular crop through CropBuilder, or going straight to EraserActivity with the original file.
 */
public class CutAndCropActivity extends Activity implements OnClickListener {

	/**
	 * CropBuilder writes its result to this folder under the same file name CropActivity uses, so each
	 * one replaces the other's output.
	 */
	public static String storageDir = Environment.getExternalStorageDirectory().toString() + "/BackgroundRemover/";
	/**
	 * Screen width in pixels, set before loadSourceImage because the size computation fits the
	 * image's longer side to it.
	 */
	private int maxWidth;

	private String srcPath = null;

	/**
	 * Used only for the preview; the other screens receive the file path, not this bitmap.
	 */
	private Bitmap sourceBitmap = null;
	private boolean busy = false;
	private int scaledWidth;
	private int scaledHeight;

	ImageView originalImage;
	private LinearLayout popupButton;

	// ads variables
	FrameLayout popupAdContainer;
	LinearLayout popupContainer;
	Animation scaleAnimation;
	ImageView popUpImage;

	TextView cutButton, cropButton;

	/**
	 * Assigned later in onCreate than the crop button's listener is registered, which works
	 * because the listener reads them only when tapped.
	 */
	private int screenWidth;
	private int screenHeight;

	private Display display;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cut_and_crop);

		DisplayMetrics size = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(size);
		maxWidth = size.widthPixels;

		// Looked up before loadSourceImage, which sets this view's bitmap.
		originalImage = findViewById(R.id.originalImageId);
		cropButton = findViewById(R.id.cropImage);
		cutButton = findViewById(R.id.cutImage);
		loadSourceImage();

		cutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(CutAndCropActivity.this, CropActivity.class);
				// CropActivity reads the path and the uri string.
				intent.putExtra("srcPath", srcPath);
				// srcPath must be non-null here, because new File(null) throws.
				intent.putExtra("srcUri", Uri.fromFile(new File(srcPath)).toString());
				startActivity(intent);
			}
		});
		cropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String extStorageDirectory = storageDir;
				String fileName = "CropedImage";
				File dir = new File(extStorageDirectory);

				if (!dir.exists()) {
					dir.mkdirs();
				}

				// File.toString() drops the trailing slash that storageDir ends with, so the
				// separator is added back here.
				String path = dir + "/" + fileName + ".png";

				Uri srcUri = Uri.fromFile(new File(srcPath));
				Uri destUri = Uri.fromFile(new File(path));


				CropBuilder.Options options = new CropBuilder.Options();
				options.setFreeStyleCropEnabled(true);
				options.setHideControls(true);
				options.setMaxResultSize(screenWidth, screenHeight);

				CropBuilder.of(srcUri, destUri).useSourceAspectRatio().withOptions(options).start(CutAndCropActivity.this);
			}
		});

		DisplayMetrics d1 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d1);
		screenWidth = d1.widthPixels;
		screenHeight = d1.heightPixels;

		display = getWindowManager().getDefaultDisplay();

		findViewById(R.id.next_direct).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.fromFile(new File(srcPath));
				Intent intent = new Intent(CutAndCropActivity.this, EraserActivity.class);
				intent.setData(uri);
				startActivity(intent);
			}
		});

		// ads implementation
		popupButton = findViewById(R.id.popupButton);

		popupAdContainer = findViewById(R.id.popup_adplaceholder);
		popupContainer = findViewById(R.id.layoutContainer);
		scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
		popUpImage = findViewById(R.id.popUpImageView);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_crop);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = bitmap.getWidth();
		params.height = bitmap.getWidth();
		popUpImage.setLayoutParams(params);
		popupContainer.setVisibility(View.INVISIBLE);
		popupButton.setOnClickListener(this);
		scaleAnimation.setRepeatCount(Animation.INFINITE);

	}

	/**
	 * Acts only on request code 69 with RESULT_OK; any other result, such as RESULT_CANCELED,
	 * leaves this screen unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cropped file goes on to EraserActivity, as next_direct does with the original.
		if (requestCode == 69 && resultCode == RESULT_OK) {
			startActivity(new Intent(this, EraserActivity.class).setData(CropBuilder.getOutputUri(data)));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Gives 90, 180 or 270 for the rotate orientations and 0 for all other values and on read
	 * errors.
	 */
	private float readRotationDegrees(String path) {
		float rotationDegrees = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotationDegrees = 90f;
			} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotationDegrees = 180f;
			} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotationDegrees = 270f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotationDegrees;
	}

	/**
	 * Reads the path from "imagePath", a different key from the "srcPath" CropActivity reads. A
	 * null bitmap or any failure, out-of-memory included, shows a toast and finishes. A missing
	 * extra just leaves the preview empty.
	 */
	public void loadSourceImage() {
		try {
			if (srcPath == null) {
				srcPath = getIntent().getStringExtra("imagePath");
			}
			if (srcPath != null) {
				float rotationDegrees = readRotationDegrees(srcPath);
				computeScaledSize(srcPath);
				sourceBitmap = decodeScaledBitmap(srcPath, rotationDegrees);
				// Runs before the null check, so a failed decode clears the preview just before
				// finish().
				originalImage.setImageBitmap(sourceBitmap);
				if (sourceBitmap == null) {
					Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
		catch (OutOfMemoryError e) {
			Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
			finish();
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Decodes bounds first, then at a power-of-two sample rate, then applies one matrix for the
	 * final scale and rotation. Example: 3000x4000 on a 720-pixel screen targets 540x720. The
	 * width halves 3000 to 1500 to 750 (rate 4) and stops, since 375 is not above 540. The
	 * 750x1000 decode is then scaled by 0.72 on both sides.
	 */
	private Bitmap decodeScaledBitmap(String srcPath, float rotationDegrees) {
		Options ops = new Options();
		ops.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		try (FileInputStream in = new FileInputStream(srcPath)) {
			BitmapFactory.decodeStream(in, null, ops);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return bitmap;
		}
		catch (Exception e) {
			return bitmap;
		}
		if (ops.outWidth <= 0 && ops.outHeight <= 0) {
			return bitmap;
		}
		int dstWidth = scaledWidth;
		int dstHeight = scaledHeight;
		int sampleRate = 1;
		int bmpWidth = ops.outWidth;
		int bmpHeight = ops.outHeight;
		while (true) {
			if (bmpWidth / 2 > dstWidth) {
				bmpHeight /= 2;
				bmpWidth /= 2;
				sampleRate *= 2;
			} else {
				break;
			}
		}
		float scaleX = (dstWidth * 1.0f / bmpWidth);
		float scaleY = (dstHeight * 1.0f / bmpHeight);
		ops.inJustDecodeBounds = false;
		ops.inDither = false;
		ops.inSampleSize = sampleRate;
		ops.inScaled = false;
		ops.inPreferredConfig = Config.ARGB_8888;
		try (FileInputStream fis = new FileInputStream(srcPath)) {
			bitmap = BitmapFactory.decodeStream(fis, null, ops);
		}
		catch (IOException e) {
			e.printStackTrace();
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postScale(scaleX, scaleY);
		m.postRotate(rotationDegrees);
		// With a 90 or 270 angle the output swaps sides, so 540x720 becomes 720x540.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		bitmap = bitmap.copy(Config.ARGB_8888, true);

		return bitmap;
	}

	/**
	 * The longer raw side becomes maxWidth and the other keeps the ratio: 3000x4000 with maxWidth
	 * 720 has ratio 0.75, giving 540x720. Square images take the else branch and get maxWidth on
	 * each side.
	 */
	private void computeScaledSize(String srcPath) {
		Options ops = new Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, ops);
		float maxSide = maxWidth;
		float bmpRatio = (float) ops.outWidth / (float) ops.outHeight;
		if (bmpRatio > 1) {
			scaledWidth = (int) maxSide;
			scaledHeight = (int) (maxSide / bmpRatio);
		} else {
			scaledHeight = (int) maxSide;
			scaledWidth = (int) (maxSide * bmpRatio);
		}
	}

	/**
	 * While the popup is open, back closes it and clears busy instead of leaving the activity.
	 */
	@Override
	public void onBackPressed() {

		if (popupContainer.getVisibility() == View.VISIBLE) {
			popupAdContainer.removeAllViews();
			popupContainer.setVisibility(View.GONE);
			busy = false;

			return;
		}
		super.onBackPressed();
	}

	/**
	 * Defaults to false, so the popup shows an empty placeholder.
	 */
	boolean adEnabled;

	//ads implementation
	@Override
	public void onClick(View view) {

		if (busy) {
			return;
		}
		switch (view.getId()) {
			case R.id.popupButton: {

				scaleAnimation.cancel();
				scaleAnimation.reset();
				popupButton.clearAnimation();
				// Nothing in this class shows or enables the button again, so the popup can be
				// opened only once per instance.
				popupButton.setVisibility(View.GONE);
				popupButton.setEnabled(false);

				popupContainer.setVisibility(View.VISIBLE);

				// Only this handler checks busy; the cut, crop and direct buttons have their own
				// listeners and stay active while the popup is open.
				busy = true;

				if (popupContainer.getVisibility() == View.VISIBLE) {
					if (adEnabled) {

						LayoutInflater inflater = getLayoutInflater();
						NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater.inflate(R.layout.ad_app_install_popup, null);

						popupAdContainer.removeAllViews();
						popupAdContainer.addView(adView);

					} else {
						popupAdContainer.removeAllViews();
					}
				}

				break;
			}
		}

	}
}
