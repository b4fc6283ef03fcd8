/*
 * Lets the user cut a freehand region out of an image and passes the result on. onCreate reads the
 * screen width, decodes the file named by the "srcPath" extra so its longer side matches that
 * width with its EXIF rotation applied, and places a FreehandCropView over it. The cut and done
 * controls run a CropTask, which takes the selection off the UI thread, writes it as a PNG under
 * storageDir and opens EraserActivity on that file. While the popup panel is open, a shared busy
 * flag makes each click handler return early.
 */
package com.evnonex.bodystyleforman.cutndcrop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.evnonex.bodystyleforman.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Every save in this class uses the same file name in this folder, so each crop overwrites the
	 * previous one.
	 */
	public static String storageDir = Environment.getExternalStorageDirectory().toString() + "/BackgroundRemover/";
	private FreehandCropView cropView;
	private int maxWidth;

	private String srcPath = null;

	private Bitmap sourceBitmap = null;
	/**
	 * Raised when the popup opens and cleared by onBackPressed; the crop view is locked and
	 * unlocked to match.
	 */
	private boolean busy = false;
	private Uri srcUri = null;
	/**
	 * Target size of the decoded source, written by computeScaledSize and read by
	 * decodeScaledBitmap, so the former must run first.
	 */
	private int scaledWidth;
	private int scaledHeight;

	private LinearLayout popupButton;

	// ads variables
	FrameLayout popupAdContainer;
	LinearLayout popupContainer;
	Animation scaleAnimation;
	ImageView popUpImage;



	int screenWidth;
	int screenHeight;


	private Display display;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);

		RelativeLayout layout = findViewById(R.id.someviewlayout);
		DisplayMetrics size = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(size);
		maxWidth = size.widthPixels;

		// Must follow the maxWidth assignment. On failure this calls finish(), but onCreate still
		// runs to its end, so the crop view is added only when a bitmap exists.
		loadSourceImage();
		DisplayMetrics d1 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d1);
		screenWidth = d1.widthPixels;
		screenHeight = d1.heightPixels;
		srcUri = Uri.parse(getIntent().getExtras().getString("srcUri"));

		if (sourceBitmap != null) {
			cropView = new FreehandCropView(this, sourceBitmap);
			layout.addView(cropView);
		}

		layout.setBackgroundColor(Color.TRANSPARENT);

		display = getWindowManager().getDefaultDisplay();


		findViewById(R.id.cutImageWithLine).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (busy) {
					return;
				}
				new CropTask(CropTask.mode_singleSelectionCut).execute();

			}
		});


		findViewById(R.id.resetCutImage).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (busy) {
					return;
				}
				cropView.resetCrop();

			}
		});


		findViewById(R.id.nextDone).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (busy) {
					return;
				}
				new CropTask(CropTask.mode_accept).execute();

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
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		params.width = bitmap.getWidth();
		params.height = bitmap.getWidth();
		popUpImage.setLayoutParams(params);
		popupContainer.setVisibility(View.INVISIBLE);
		popupButton.setOnClickListener(this);


		scaleAnimation.setRepeatCount(Animation.INFINITE);

	}

	@Override
	protected void onStart() {
		super.onStart();


	}

	/**
	 * Dispatches on the clicked view's tag, which must be the text of an integer: 1 accepts, 2
	 * cuts the selection and 3 resets. The first two match CropTask's mode constants, and any
	 * other number does nothing.
	 */
	public void Crop_onClick(View view) {

		if (busy) {
			return;
		}
		switch (Integer.parseInt(view.getTag().toString())) {
			case 1: {
				if (busy) {
					return;
				}
				new CropTask(CropTask.mode_accept).execute();
				break;
			}

			case 2: {
				if (busy) {
					return;
				}
				new CropTask(CropTask.mode_singleSelectionCut).execute();
				break;
			}

			case 3: {
				if (busy) {
					return;
				}
				cropView.resetCrop();
				break;
			}
		}
		return;
	}


	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground takes the selection
	 * and saves it, and onPostExecute dismisses the dialog and either reports a missing selection
	 * or opens EraserActivity. Each click creates a new task because an AsyncTask can run only
	 * once.
	 */
	private class CropTask extends AsyncTask<Void, Void, String> {
		int mode = 0;
		public static final int mode_singleSelectionCut = 2;
		public static final int mode_accept = 1;
		ProgressDialog progressDialog;

		Bitmap croppedBitmap = null;

		CropTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(CropActivity.this);
			progressDialog.setMessage("Extracting image..");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(false);

			progressDialog.setCancelable(false);

			progressDialog.show();

		}

		@Override
		protected void onPostExecute(String outPath) {
			super.onPostExecute(outPath);
			try {

				progressDialog.dismiss();
				// With the two modes used here, a null path arises only when the cut mode finds no
				// selection; the accept mode always returns saveBitmap's path.
				if (outPath == null) {
					if (mode == mode_singleSelectionCut) {
						cropView.resetCrop();
						Toast.makeText(getApplicationContext(), "Please select a specific area to crop.", Toast.LENGTH_SHORT).show();

					}
					else {
						Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
					}
					return;
				}


				File file = new File(outPath);
				// saveBitmap returns its path even when writing failed, so this existence check is
				// the only guard before opening EraserActivity; the selection is reset only after
				// that hand-off.
				if (file.exists()) {

					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(CropActivity.this, EraserActivity.class);
					intent.setData(uri);
					startActivity(intent);

					cropView.resetCrop();

				}
			}
			catch (Exception e) {
			}

		}

		@Override
		protected String doInBackground(Void... arg0) {

			String outPath = null;
			switch (mode) {

				case mode_singleSelectionCut: {
					croppedBitmap = cropView.getCroppedImage();
					if (croppedBitmap == null) {

						return null;
					}
					outPath = saveBitmap("CropedImage", 100, croppedBitmap);

					break;
				}

				case mode_accept: {
					// without a selection the whole source image is used
					croppedBitmap = cropView.getCroppedImage();
					// Falls back to the decoded source, which is already scaled and rotated, not
					// to the original file.
					if (croppedBitmap == null) {
						outPath = saveBitmap("CropedImage", 100, sourceBitmap);
					}
					else {
						outPath = saveBitmap("CropedImage", 100, croppedBitmap);
					}

					break;
				}
			}
			return outPath;
		}

	}

	/**
	 * Writes bm as a PNG to storageDir + fileName + ".png", replacing any existing file, and
	 * returns that path whether or not the write worked. PNG is lossless, so quality does not
	 * change the output. A null bm leaves an empty file because the NullPointerException from
	 * compress is caught.
	 */
	public String saveBitmap(String fileName, int quality, Bitmap bm) {

		String extStorageDirectory = storageDir;
		OutputStream outStream = null;
		String path = extStorageDirectory + fileName + ".png";

		File dir = new File(extStorageDirectory);
		dir.mkdirs();

		try {

			Options ops = new Options();
			ops.inSampleSize = 5;

			File file = new File(path);
			if (!file.exists()) {
				try {
					file.createNewFile();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				file.delete();
				try {
					file.createNewFile();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			outStream = new FileOutputStream(file);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outStream);

			try {
				bm.compress(Bitmap.CompressFormat.PNG, quality, bufferedOutputStream);
				bufferedOutputStream.flush();
			}
			catch (NullPointerException e) {
			}
			bufferedOutputStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Gives 90, 180 or 270 for the three rotate orientations; mirrored orientations, a missing tag
	 * and read errors all give 0.
	 */
	private float readRotationDegrees(String path) {
		float rotationDegrees = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotationDegrees = 90f;
			}
			else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotationDegrees = 180f;
			}
			else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotationDegrees = 270f;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return rotationDegrees;
	}

	/**
	 * Reads srcPath from the intent once, then rotation, target size and decode in that order,
	 * since the decode uses the size. Any failure, out-of-memory included, shows a toast and
	 * finishes the activity.
	 */
	public void loadSourceImage() {
		try {
			if (srcPath == null) {
				srcPath = getIntent().getExtras().getString("srcPath");
			}
			if (srcPath != null) {
				float rotationDegrees = readRotationDegrees(srcPath);
				computeScaledSize(srcPath);
				sourceBitmap = decodeScaledBitmap(srcPath, rotationDegrees);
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
	 * Decodes in two passes: bounds only, then a real decode at a power-of-two sample rate. A
	 * single matrix then scales the result to scaledWidth x scaledHeight and rotates it. Returns
	 * null when the file cannot be opened or both raw sides read as non-positive.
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
		// Halves while half the width still exceeds the target, so the sampled width never drops
		// below it. For a 4000x3000 photo on a 1080-pixel-wide screen the target is 1080x810. 4000
		// halves to 2000 (rate 2), and 1000 is not above 1080, so the decode yields 2000x1500.
		while (true) {
			if (bmpWidth / 2 > dstWidth) {
				bmpHeight /= 2;
				bmpWidth /= 2;
				sampleRate *= 2;
			}
			else {
				break;
			}
		}
		// These hold the remaining scale factor, 1080/2000 = 0.54
		// for both sides in the example.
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
		// Rotation is applied after scaling, so a 90 or 270 degree angle swaps the output's sides:
		// 1080x810 becomes 810x1080.
		m.postRotate(rotationDegrees);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		bitmap = bitmap.copy(Config.ARGB_8888, true);

		return bitmap;
	}

	/**
	 * Fits the longer raw, unrotated side to maxWidth and scales the other to keep the ratio. With
	 * maxWidth 1080, a 4000x3000 image gives 1080x810 and a 3000x4000 image gives 810x1080. Square
	 * images take the else branch and get maxWidth on both sides.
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
		}
		else {
			scaledHeight = (int) maxSide;
			scaledWidth = (int) (maxSide * bmpRatio);
		}
	}

	/**
	 * While the popup is open, back only closes it, empties the ad placeholder and unlocks the
	 * crop view; otherwise the activity closes as usual.
	 */
	@Override
	public void onBackPressed() {


		if (popupContainer.getVisibility() == View.VISIBLE) {
			popupAdContainer.removeAllViews();
			popupContainer.setVisibility(View.GONE);
			busy = false;
			cropView.setLocked(busy);

			return;
		}

		super.onBackPressed();
	}

	/**
	 * Defaults to false, in which case opening the popup only empties the ad placeholder.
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
				// Nothing in this class shows or enables the button again, so the popup opens at
				// most once per activity instance.
				popupButton.setVisibility(View.GONE);
				popupButton.setEnabled(false);


				popupContainer.setVisibility(View.VISIBLE);

				busy = true;
				cropView.setLocked(busy);


				if (popupContainer.getVisibility() == View.VISIBLE) {
					if (adEnabled) {

						LayoutInflater inflater = getLayoutInflater();
						NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater.inflate(R.layout.ad_app_install_popup, null);

						popupAdContainer.removeAllViews();
						popupAdContainer.addView(adView);

					}
					else {
						popupAdContainer.removeAllViews();
					}
				}

				break;
			}
		}

	}
}
