/*
 * Holds a face photo for makeup editing and turns landmark lists, which callers fill through the
 * public fields, into paths, bounding rects and offscreen bitmaps for each effect. Each prepare or
 * build method smooths or joins its points into a Path, gets a rect for it from EyeMakeupUtils
 * using workBitmap, allocates a bitmap and canvas of that rect's size, then shifts the path into
 * rect-local coordinates so it draws at that bitmap's origin. Most of them return early when a
 * needed list is empty, so the lists must be filled before the call. onSizeChanged builds the
 * fit-centre matrix that onDraw uses to show resultBitmap, restoreOriginal paints originalBitmap
 * back over it and saveResult writes it to a file.
 */
package com.evnonex.bodystyleforman.beautylib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps three mutable ARGB_8888 copies of the input. originalBitmap is kept for restoring,
 * resultBitmap is what onDraw shows and saveResult writes, and workBitmap is the image that
 * colours and pixels are sampled from. Each prepare/build method sets its own ready flag so later
 * steps can tell what has been built.
 */
@SuppressLint("ViewConstructor")
public class MakeUpView extends View {
	
	/**
	 * When non-null, its face bounds width sets the blur radius in buildBlushPaths, and its cheek
	 * lists are used there when the local lists are empty.
	 */
	public FaceRegions faceData;
	
	private Context context;

	public List<FacePoint> leftEyePoints;
	public List<FacePoint> rightEyePoints;

	public List<FacePoint> leftCheekPoints;
	public List<FacePoint> rightCheekPoints;
	/**
	 * Passed to EyeMakeupUtils.getEyeBounds together with each eye's points; nothing in this class
	 * adds to it.
	 */
	private List<FacePoint> maskList;

	/**
	 * The bitmap passed to the constructor; the three working copies are made from it, and its
	 * size drives the fit matrix.
	 */
	private Bitmap sourceBitmap;

	public Bitmap originalBitmap;
	public Bitmap workBitmap;
	public Bitmap resultBitmap;

	public Paint maskPaint;
	public Paint bitmapPaint;
	public Paint colorPaint;
	public Paint xferPaint;
	public Paint overlayPaint;
	public Paint framePaint;
	public Paint glowPaint;
	public Paint eraserPaint;

	public Rect canvasRect;
	public Rect lipRect;
	public Rect leftLinerRect;
	public Rect rightLinerRect;
	
	public Path leftEyeCutout;
	public Path rightEyeCutout;
	public Path mouthCutout;
	public Path topLeftCorner;
	public Path topRightCorner;
	public Path bottomRightCorner;
	public Path bottomLeftCorner;
	public Path leftLinerPath;
	public Path rightLinerPath;
	
	/**
	 * Null until onSizeChanged runs with a positive width and height.
	 */
	public Matrix transform;
	public Canvas resultCanvas;
	public Canvas blurCanvas;
	public Bitmap blurBitmap;
	public Canvas originalCanvas;

	public boolean active;

	public boolean linerPrepared;
	public Path leftEyeOutline;
	public Path rightEyeOutline;

	public Path lipPath;
	public List<FacePoint> lipEdgePoints;
	public List<FacePoint> lipContourPoints;

	public boolean outlineReady;
	public boolean lipReady;
	public Paint linerPaint; 
	Path framePath; 
	/**
	 * Pixels of workBitmap under lipRect, row-major with a stride of lipRect.width().
	 */
	public int[] skinPixels;
	public int intensity;
	public Bitmap lipBitmap;
	public Canvas lipCanvas;
	public Canvas maskCanvas;
 

	public boolean shadowsPrepared;

	public int[] framePixels;

	public Bitmap leftBrowBitmap;

	public Bitmap rightBrowBitmap;

	public Paint fillPaint;

	public Canvas leftBrowCanvas;

	public Canvas rightBrowCanvas;

	public int[] leftPixels;

	public int[] rightPixels;

	public Paint auxPaint;
	public Path lipMaskPath;
	public Canvas scratchCanvas;
	public Path leftShadowPath;
	public Path rightShadowPath;

	/**
	 * True until the first prepareEyeLens call fixes eyeLensSize, so later calls keep that first
	 * size even if the eye points change.
	 */
	public boolean lensSizePending;

	public static enum ActionState {
		NONE, APPLY, CANCEL
	};

	public Rect leftShadowRect;
	public Rect rightShadowRect;
	public Bitmap leftLayer;
	public Bitmap rightLayer;
	
	public Rect leftBounds;
	public Rect rightBounds;
	public boolean boundsReady;
	public boolean eyeLensReady;
	public boolean maskReady;
	public Bitmap eyelensMask;
	public int[] eyelensPixels;
	public Rect leftBrowRect;
	public Rect rightBrowRect;
	public Rect leftEyeRect;
	public Rect rightEyeRect;
	public Bitmap leftEyeBitmap;
	public Bitmap rightEyeBitmap;
	/**
	 * Side length in pixels of the square lens image and lens mask, set to 1.5 times the left eye
	 * rect height.
	 */
	public int eyeLensSize;
	public Bitmap eyeLensImage;
	/**
	 * Set from the eye rect centre only while null, so a value placed here beforehand moves the
	 * lens square instead.
	 */
	public Point leftEyeCenter;
	public Point rightEyeCenter;

	public MakeUpView(Context context, Bitmap inputBitmap) {
		super(context);
		
		this.context = context;
		this.sourceBitmap = inputBitmap;

		maskReady = false;
		eyeLensReady = false;
		outlineReady= false;
		lipReady= false;
		boundsReady= false;
		linerPrepared = false;
			
		// Starting true lets the first prepareEyeLens call compute eyeLensSize.
		lensSizePending = true;
		// The copies are mutable so canvases can be built on them; originalCanvas and resultCanvas
		// below draw straight into originalBitmap and resultBitmap.
		originalBitmap = this.sourceBitmap.copy(Config.ARGB_8888, true);
		resultBitmap = this.sourceBitmap.copy(Config.ARGB_8888, true);
		workBitmap = this.sourceBitmap.copy(Config.ARGB_8888, true);
		
		originalCanvas = new Canvas(originalBitmap);
		resultCanvas = new Canvas(resultBitmap);
		scratchCanvas = new Canvas();
		
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		
		colorPaint = new Paint();
		xferPaint = new Paint();

		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setColor(0x7FFF7F50);
		overlayPaint.setStyle(Paint.Style.FILL);
	
		leftEyePoints = new ArrayList<FacePoint>();
		rightEyePoints = new ArrayList<FacePoint>();
		maskList = new ArrayList<FacePoint>();

		leftCheekPoints = new ArrayList<FacePoint>();
		rightCheekPoints = new ArrayList<FacePoint>();

		lipEdgePoints = new ArrayList<FacePoint>();
		lipContourPoints = new ArrayList<FacePoint>();

		active = false;
		shadowsPrepared = false;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateFitMatrix(w, h);
	}

	/**
	 * Scales the bitmap uniformly by the smaller of the two axis ratios so the whole image fits,
	 * then centres it. For a 1080x1920 view and a 2000x1000 bitmap, scaleX is 0.54 and scaleY
	 * 1.92, so scale is 0.54, left is 0 and top is (1920 - 540) / 2 = 690.
	 */
	private void updateFitMatrix(int viewWidth, int viewHeight) {
		// A zero size arrives before layout; returning keeps the previous matrix instead of
		// dividing into a zero scale.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float bmWidth = sourceBitmap.getWidth();
		float bmHeight = sourceBitmap.getHeight();

		float scaleX = viewWidth / bmWidth;
		float scaleY = viewHeight / bmHeight;
		float scale = Math.min(scaleX, scaleY);

		float left = (viewWidth - scale * bmWidth) / 2;
		float top = (viewHeight - scale * bmHeight) / 2;

		transform = new Matrix();
		transform.reset();
		transform.postScale(scale, scale);
		transform.postTranslate(left, top);

		invalidate();
	}

	

	/**
	 * shadowsPrepared and the SRC_IN mode are set before the empty checks, so they hold even when no
	 * layer is built. With left points but no right points, only the left path and rect are built,
	 * and no layer or offset is applied.
	 */
	public void prepareEyeShadows() {
		
		shadowsPrepared=true;
		xferPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));

		if (leftEyePoints == null || leftEyePoints.size() == 0) {
			return;
		}
		// The smoothed points rather than the raw eye points give the shadow outline, and its rect
		// is taken from the built path.
		List<FacePoint> leftShadowPoints = FacePoint.smooth(leftEyePoints, 2, 20);
		leftShadowPath = EyeMakeupUtils.buildSmoothPath(leftShadowPoints);
		leftShadowRect = EyeMakeupUtils.getBounds(leftShadowPath, workBitmap);
		
		if (rightEyePoints == null || rightEyePoints.size() == 0) {
			return;
		}
		List<FacePoint> rightShadowPoints =  FacePoint.smooth(rightEyePoints, 2, 20);
		rightShadowPath = EyeMakeupUtils.buildSmoothPath(rightShadowPoints);
		rightShadowRect = EyeMakeupUtils.getBounds(rightShadowPath, workBitmap);

		// Each layer is filled with the average colour of workBitmap inside that eye's rect.
		// Bitmap.createBitmap throws if the rect has zero width or height.
		colorPaint.setColor(EyeMakeupUtils.getAverageColor(workBitmap, leftShadowRect));
		leftLayer = Bitmap.createBitmap(leftShadowRect.width(), leftShadowRect.height(), Config.ARGB_8888);
		EyeMakeupUtils.drawLayer(scratchCanvas, leftShadowPath, leftShadowRect, workBitmap, leftLayer, colorPaint);

		colorPaint.setColor(EyeMakeupUtils.getAverageColor(workBitmap, rightShadowRect));
		rightLayer = Bitmap.createBitmap(rightShadowRect.width(), rightShadowRect.height(), Config.ARGB_8888);
		EyeMakeupUtils.drawLayer(scratchCanvas, rightShadowPath, rightShadowRect, workBitmap, rightLayer, colorPaint);

		// The offsets come after drawLayer, so drawLayer gets the paths in workBitmap coordinates;
		// afterwards they are local to the layers. With a rect at left 300, top 200, a path point
		// at (320, 210) moves to (20, 10).
		leftShadowPath.offset(-leftShadowRect.left, -leftShadowRect.top);
		rightShadowPath.offset(-rightShadowRect.left, -rightShadowRect.top);
	}

	/**
	 * eyeliner selects the style, and only 1 to 4 build a new path; other values keep whatever the
	 * liner path held before. Style 3 or 4 uses all points, 2 drops the first, and 1 drops the
	 * first and last. The pivot indices below need at least 5 cheek points for styles 1 to 3 and 4
	 * points for style 4. Both cheek lists must be non-empty or nothing changes.
	 */
	public void buildBlushPaths(int eyeliner) {
		
		List<FacePoint> leftBrowList, rightBrowList;
		
		// Integer division: a face 600 px wide gives a radius of 50, and one 100 px wide gives 8.
		int blurRadius=50;
		if(faceData!=null)
			blurRadius=faceData.getFaceBounds().width()/12;

		if (leftCheekPoints == null || leftCheekPoints.size() == 0) {
			return;
		}
		if (rightCheekPoints == null || rightCheekPoints.size() == 0) {
			return;
		}

		// Copies are edited below (points removed), so the public cheek lists are left untouched.
		leftBrowList = new ArrayList<FacePoint>();
		leftBrowList.addAll(leftCheekPoints);

		rightBrowList = new ArrayList<FacePoint>();
		rightBrowList.addAll(rightCheekPoints);
		
		if (leftBrowList.size() == 0 && faceData!=null && faceData.getLeftCheekPoints().size() != 0) {

			leftBrowList.addAll(faceData.getLeftCheekPoints());
		}

		if (leftBrowList.size() == 0) {
			leftLinerPath = new Path();
		} else {

			if (eyeliner == 3 || eyeliner == 4) {
				leftLinerPath = EyeMakeupUtils.buildPath(leftBrowList);
			} else if (eyeliner == 2) {
				leftBrowList.remove(0);
				leftLinerPath = EyeMakeupUtils.buildPath(leftBrowList);
			} else if (eyeliner == 1) {
				leftBrowList.remove(0);
				leftBrowList.remove(leftBrowList.size() - 1);
				leftLinerPath = EyeMakeupUtils.buildPath(leftBrowList);
			}

		}
		// The rect is sized from the path and blurRadius, and the path is then moved into that
		// rect's local coordinates.
		leftBrowRect = EyeMakeupUtils.getPaddedBounds(leftLinerPath, workBitmap, blurRadius);
		leftLinerPath.offset(-leftBrowRect.left, -leftBrowRect.top);

		if (leftBrowBitmap != null)
			leftBrowBitmap.recycle();
		leftBrowBitmap = Bitmap.createBitmap(leftBrowRect.width(), leftBrowRect.height(), Config.ARGB_8888);
		
		if (leftBrowBitmap == null ||leftBrowBitmap.isRecycled()) {
			return;
		}
		
		leftBrowCanvas = new Canvas(leftBrowBitmap);

		linerPaint = new Paint();
		linerPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

		// Stays the identity unless a style 1 to 4 branch sets it, so other styles leave the
		// path's size unchanged.
		Matrix leftScale = new Matrix();

		if (leftBrowList.size() != 0) {
			if (eyeliner == 4) {
				// Shrinks the path about a pivot between landmark points; subtracting the rect's
				// left and top puts the pivot in the same local coordinates as the offset path.
				// For style 2 with point 1 at x 100, point 3 at x 180 and rect left 60, the pivot
				// x is (180 - 100) / 4 + 100 - 60 = 60.
				leftScale
						.setScale(
								0.45F,
								0.65F,
								(leftBrowList.get(3).getPoint().x - leftBrowList.get(1).getPoint().x) / 8.0F + leftBrowList
										.get(1).getPoint().x - leftBrowRect.left,
								(leftBrowList.get(1).getPoint().y - leftBrowList.get(3).getPoint().y) / 4.0F + leftBrowList
										.get(3).getPoint().y - leftBrowRect.top);
			} else if (eyeliner == 2) {
				leftScale
						.setScale(
								0.45F,
								0.55F,
								(leftBrowList.get(3).getPoint().x - leftBrowList.get(1).getPoint().x) / 4.0F + leftBrowList
										.get(1).getPoint().x - leftBrowRect.left,
								(leftBrowList.get(1).getPoint().y - leftBrowList.get(3).getPoint().y) / 2.0F + leftBrowList
										.get(3).getPoint().y - leftBrowRect.top);

			} else if (eyeliner == 1) {
				leftScale
						.setScale(
								0.65F,
								0.5F,
								(leftBrowList.get(2).getPoint().x - leftBrowList.get(0).getPoint().x) / 2.0F + leftBrowList
										.get(0).getPoint().x - leftBrowRect.left, leftBrowList.get(0).getPoint().y
										- leftBrowRect.top);
			} else if (eyeliner == 3) {
				leftScale
						.setScale(
								0.45F,
								0.55F,
								(leftBrowList.get(4).getPoint().x - leftBrowList.get(1).getPoint().x) / 3.0F + leftBrowList
										.get(1).getPoint().x - leftBrowRect.left, leftBrowList.get(1).getPoint().y
										- leftBrowRect.top);
			}
		}
		leftLinerPath.transform(leftScale);

		fillPaint = new Paint();

		// One int per pixel of the left bitmap, matching leftBrowRect's area.
		leftPixels = new int[leftBrowRect.width() * leftBrowRect.height()];

		if (rightBrowList.size() == 0 && faceData!=null && faceData.getRightCheekPoints().size() != 0) {

			rightBrowList.addAll(faceData.getRightCheekPoints());
		}

		if (rightBrowList.size() == 0) {
			rightLinerPath = new Path();
		} else {

			if (eyeliner == 3 || eyeliner == 4) {
				rightLinerPath = EyeMakeupUtils.buildPath(rightBrowList);
			} else if (eyeliner == 2) {
				rightBrowList.remove(0);
				rightLinerPath = EyeMakeupUtils.buildPath(rightBrowList);
			} else if (eyeliner == 1) {
				rightBrowList.remove(0);
				rightBrowList.remove(rightBrowList.size() - 1);
				rightLinerPath = EyeMakeupUtils.buildPath(rightBrowList);
			}

		}
		rightBrowRect = EyeMakeupUtils.getPaddedBounds(rightLinerPath, workBitmap, blurRadius);
		rightLinerPath.offset(-rightBrowRect.left, -rightBrowRect.top);

		rightBrowBitmap = Bitmap.createBitmap(rightBrowRect.width(), rightBrowRect.height(), Config.ARGB_8888);
		
		if (rightBrowBitmap == null || rightBrowBitmap.isRecycled()) {
			return;
		}
		rightBrowCanvas = new Canvas(rightBrowBitmap);

		Matrix rightScale = new Matrix();

		if (rightBrowList.size() != 0) {
			if (eyeliner == 4) {
				// Written from point 1 towards point 3, this gives the same pivot as the left
				// side's formula: x1 - (x1 - x3) / 8 equals x1 + (x3 - x1) / 8.
				rightScale
						.setScale(
								0.45F,
								0.65F,
								rightBrowList.get(1).getPoint().x
										- (rightBrowList.get(1).getPoint().x - rightBrowList.get(3).getPoint().x) / 8.0F
										- rightBrowRect.left,
								(rightBrowList.get(1).getPoint().y - rightBrowList.get(3).getPoint().y) / 4.0F
										+ rightBrowList.get(3).getPoint().y - rightBrowRect.top);
			} else if (eyeliner == 2) {
				rightScale
						.setScale(
								0.45F,
								0.55F,
								rightBrowList.get(1).getPoint().x
										- (rightBrowList.get(1).getPoint().x - rightBrowList.get(3).getPoint().x) / 4.0F
										- rightBrowRect.left,
								(rightBrowList.get(1).getPoint().y - rightBrowList.get(3).getPoint().y) / 2.0F
										+ rightBrowList.get(3).getPoint().y - rightBrowRect.top);

			} else if (eyeliner == 1) {
				rightScale
						.setScale(
								0.65F,
								0.5F,
								rightBrowList.get(0).getPoint().x
										- (rightBrowList.get(0).getPoint().x - rightBrowList.get(2).getPoint().x) / 2.0F
										- rightBrowRect.left, rightBrowList.get(0).getPoint().y - rightBrowRect.top);
			} else if (eyeliner == 3) {
				rightScale
						.setScale(
								0.45F,
								0.55F,
								rightBrowList.get(1).getPoint().x
										- (rightBrowList.get(1).getPoint().x - rightBrowList.get(4).getPoint().x) / 3.0F
										- rightBrowRect.left, rightBrowList.get(1).getPoint().y - rightBrowRect.top);
			}
		}
		rightLinerPath.transform(rightScale);

		rightPixels = new int[rightBrowRect.width() * rightBrowRect.height()];
		// Reached only when both sides got a bitmap; an early return above leaves it as it was.
		eyeLensReady = true;
	}

	public void prepareEyeLens() {

		if (leftEyePoints == null || leftEyePoints.size() == 0) {
			return;
		}
		if (rightEyePoints == null || rightEyePoints.size() == 0) {
			return;
		}

		leftEyeOutline = EyeMakeupUtils.buildPath(leftEyePoints);

		rightEyeOutline = EyeMakeupUtils.buildPath(rightEyePoints);
		
		// Unlike the other prepare methods, the raw eye points are used here without smoothing.
		Rect leftMakeupRect = EyeMakeupUtils.getBounds(leftEyeOutline, workBitmap);
		Rect rightMakeupRect = EyeMakeupUtils.getBounds(rightEyeOutline, workBitmap);
		

		if(lensSizePending)
		{
			lensSizePending=false;
			// Integer cast: a left eye rect 30 px high gives a lens size of 45.
			eyeLensSize = (int) (leftMakeupRect.height()*1.5F);
		}
		
		if (leftEyeCenter==null) {
			leftEyeCenter = new Point(leftMakeupRect.centerX(),leftMakeupRect.centerY());
		}
		
		// The rect is the union of the eye rect and a lens square of eyeLensSize centred on the
		// eye centre. With an eye rect from (100, 200) to (160, 230), centre (130, 215) and size
		// 45 (half is 22), the square spans 108 to 152 and 193 to 237, giving left 100, top 193,
		// right 160, bottom 237.
		leftEyeRect=new Rect();
		leftEyeRect.left=leftMakeupRect.left>leftEyeCenter.x-eyeLensSize/2?leftEyeCenter.x-eyeLensSize/2:leftMakeupRect.left;
		leftEyeRect.top=leftMakeupRect.top>leftEyeCenter.y-eyeLensSize/2?leftEyeCenter.y-eyeLensSize/2:leftMakeupRect.top;
		leftEyeRect.right=leftMakeupRect.right>leftEyeCenter.x+eyeLensSize/2?leftMakeupRect.right:leftEyeCenter.x+eyeLensSize/2;
		leftEyeRect.bottom=leftMakeupRect.bottom>leftEyeCenter.y+eyeLensSize/2?leftMakeupRect.bottom:leftEyeCenter.y+eyeLensSize/2;

		if (rightEyeCenter==null){
			rightEyeCenter = new Point(rightMakeupRect.centerX(),rightMakeupRect.centerY());
		}

		rightEyeRect= new Rect();
		rightEyeRect.left=rightMakeupRect.left>rightEyeCenter.x-eyeLensSize/2?rightEyeCenter.x-eyeLensSize/2:rightMakeupRect.left;
		rightEyeRect.top=rightMakeupRect.top>rightEyeCenter.y-eyeLensSize/2?rightEyeCenter.y-eyeLensSize/2:rightMakeupRect.top;
		rightEyeRect.right=rightMakeupRect.right>rightEyeCenter.x+eyeLensSize/2?rightMakeupRect.right:rightEyeCenter.x+eyeLensSize/2;
		rightEyeRect.bottom=rightMakeupRect.bottom>rightEyeCenter.y+eyeLensSize/2?rightMakeupRect.bottom:rightEyeCenter.y+eyeLensSize/2;

		

		// inMutable makes the decoded drawables mutable bitmaps.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inMutable = true;
		 
		if(eyelensMask!= null && !eyelensMask.isRecycled())	
			eyelensMask.recycle();
		eyelensMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.eyelensmask, opts);
		// Scaled to an eyeLensSize square with no filtering; Bitmap.createScaledBitmap throws if
		// the size is 0, as when the eye rect has no height.
		eyelensMask = Bitmap.createScaledBitmap(eyelensMask, eyeLensSize, eyeLensSize, false);
		eyelensPixels = new int[eyelensMask.getWidth()*eyelensMask.getHeight()];
		// Copies the scaled mask row by row into eyelensPixels, so a pixel at (x, y) sits at index
		// y * eyeLensSize + x.
		eyelensMask.getPixels(eyelensPixels, 0, eyelensMask.getWidth(), 0, 0, eyelensMask.getWidth(), eyelensMask.getHeight());		
	
		
		if(eyeLensImage!= null && !eyelensMask.isRecycled())	
		eyeLensImage.recycle();
		eyeLensImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.eye_lens, opts);
		eyeLensImage = Bitmap.createScaledBitmap(eyeLensImage, eyeLensSize, eyeLensSize, false);
		

		// The eye bitmaps match the union rects, so the lens square fits inside them whichever of
		// the eye rect or the square is larger.
		if(leftEyeBitmap!= null && !leftEyeBitmap.isRecycled())
		 leftEyeBitmap.recycle(); leftEyeBitmap = Bitmap.createBitmap(leftEyeRect.width(), leftEyeRect.height(),
				Config.ARGB_8888);
		if(rightEyeBitmap!= null && !rightEyeBitmap.isRecycled())
			rightEyeBitmap.recycle();
		 rightEyeBitmap = Bitmap.createBitmap(rightEyeRect.width(), rightEyeRect.height(),
				Config.ARGB_8888);

		maskReady = true;
	}
	
	
	public void prepareEyeliner() {
		
		
		// The flag and the paint setup run before the empty checks, so they hold even when no
		// outline is built.
		linerPrepared = true;
		
		
		xferPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		
		// colorPaint is shared with prepareEyeShadows, so calling this afterwards replaces the
		// average colour that method set with white.
		colorPaint.setColor(Color.WHITE);
		colorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		colorPaint.setAntiAlias(true);
		
		if (leftEyePoints == null || leftEyePoints.size() == 0) {
			return;
		}
		List<FacePoint> leftLinerPoints = FacePoint.smooth(leftEyePoints, 2, 20,false);
		leftEyeOutline = EyeMakeupUtils.buildPath(leftLinerPoints);
		// A 5 px padding is passed for the liner rect; the outline is then moved into that rect's
		// local coordinates.
		leftLinerRect = EyeMakeupUtils.getPaddedBounds(leftEyeOutline, workBitmap, 5);
		leftEyeOutline.offset(-leftLinerRect.left, -leftLinerRect.top);
		
		if (rightEyePoints == null || rightEyePoints.size() == 0) {
			return;
		}
		List<FacePoint> rightLinerPoints =  FacePoint.smooth(rightEyePoints, 2, 20,false);
		rightEyeOutline = EyeMakeupUtils.buildPath(rightLinerPoints);
		rightLinerRect = EyeMakeupUtils.getPaddedBounds(rightEyeOutline, workBitmap, 5);
		rightEyeOutline.offset(-rightLinerRect.left, -rightLinerRect.top);

	}

	/**
	 * No empty checks: both sides go to EyeMakeupUtils as they are, and boundsReady is set
	 * whatever they return.
	 */
	public void computeEyeBounds() {

		leftBounds = EyeMakeupUtils.getEyeBounds(leftEyePoints, maskList, sourceBitmap);
		rightBounds = EyeMakeupUtils.getEyeBounds(rightEyePoints, maskList, sourceBitmap);

		boundsReady = true;
	}
	/**
	 * The two bitmaps are copies of the same source, so drawing at the origin covers the whole
	 * result; nothing is invalidated here, so the view shows it on its next redraw.
	 */
	public void restoreOriginal() {

		resultCanvas.drawBitmap(originalBitmap, 0, 0, null);
	}

	/**
	 * The file name is the current time in milliseconds under Constants.tempDirPath. If the file
	 * cannot be written, null is returned instead of the path.
	 */
	public String saveResult() {
		String path = Constants.tempDirPath + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";
		String outputImageFullPath = path;
		File file = new File(path);
		// Creates the temp folder if needed so the stream can open the file.
		file.getParentFile().mkdirs();

		try {
			FileOutputStream out = new FileOutputStream(outputImageFullPath);
			// A false return from compress leaves the stream to be flushed and closed but reports
			// null.
			if (!resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
				outputImageFullPath = null;
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			outputImageFullPath = null;
		}
		return outputImageFullPath;
	}

	public void buildLipContour() {

		if (lipContourPoints == null || lipContourPoints.size() == 0) {
			return;
		}
		// The curves below are added to this same path, starting a new contour at moveTo.
		lipPath = EyeMakeupUtils.buildPath(lipContourPoints);

		if (lipEdgePoints == null || lipEdgePoints.size() == 0) {
			return;
		}

		// lipMaskPath is built from the edge points with straight segments and gets the same
		// offset as lipPath later, so both line up inside lipBitmap.
		lipMaskPath = EyeMakeupUtils.buildPath(lipEdgePoints);

		BezierPoint prevPoint, p, n;
		List<BezierPoint> curvePoints = new ArrayList<BezierPoint>();

		// Every point gets its tangent here, kept in curvePoints for the curves below.
		for (int p1 = 0; p1 < lipContourPoints.size(); p1++) {

			if (p1 < 0) {
				continue;
			}
			p = new BezierPoint();

			p.pointX = lipContourPoints.get(p1).getPoint().x;
			p.pointY = lipContourPoints.get(p1).getPoint().y;

			// Tangent rule: one third of the gap between a point's neighbours, or between the
			// point and its one neighbour at either end. Neighbours at (0, 0) and (30, 12) give a
			// tangent of (10, 4). The first point reads index 1, so at least two contour points
			// are needed.
			if (p1 == 0) {

				n = new BezierPoint();
				n.pointX = lipContourPoints.get(p1 + 1).getPoint().x;
				n.pointY = lipContourPoints.get(p1 + 1).getPoint().y;
				p.tangentX = (n.pointX - p.pointX) / 3;
				p.tangentY = (n.pointY - p.pointY) / 3;
			} else if (p1 == lipContourPoints.size() - 1) {

				prevPoint = new BezierPoint();
				prevPoint.pointX = lipContourPoints.get(p1 - 1).getPoint().x;
				prevPoint.pointY = lipContourPoints.get(p1 - 1).getPoint().y;
				p.tangentX = (p.pointX - prevPoint.pointX) / 3;
				p.tangentY = (p.pointY - prevPoint.pointY) / 3;
			} else {

				n = new BezierPoint();
				prevPoint = new BezierPoint();
				n.pointX = lipContourPoints.get(p1 + 1).getPoint().x;
				n.pointY = lipContourPoints.get(p1 + 1).getPoint().y;
				prevPoint.pointX = lipContourPoints.get(p1 - 1).getPoint().x;
				prevPoint.pointY = lipContourPoints.get(p1 - 1).getPoint().y;
				p.tangentX = (n.pointX - prevPoint.pointX) / 3;
				p.tangentY = (n.pointY - prevPoint.pointY) / 3;
			}
			curvePoints.add(p);
		}

		boolean firstPoint = true;
		for (int p1 = 0; p1 < lipContourPoints.size(); p1++) {

			p = curvePoints.get(p1);
			p.pointX = lipContourPoints.get(p1).getPoint().x;
			p.pointY = lipContourPoints.get(p1).getPoint().y;

			if (firstPoint) {
				firstPoint = false;
				lipPath.moveTo(p.pointX, p.pointY);
				continue;
			}

			prevPoint = curvePoints.get(p1 - 1);
			prevPoint.pointX = lipContourPoints.get(p1 - 1).getPoint().x;
			prevPoint.pointY = lipContourPoints.get(p1 - 1).getPoint().y;

			// Each segment's control points are the previous point pushed forward by its tangent
			// and the current point pulled back by its own, so neighbouring segments share a
			// direction at each joint.
			lipPath.cubicTo(prevPoint.pointX + prevPoint.tangentX, prevPoint.pointY + prevPoint.tangentY, p.pointX
					- p.tangentX, p.pointY - p.tangentY, p.pointX, p.pointY);
		}

		// The lip rect is padded by 5 around the finished curve; both lip paths are then moved
		// into its local coordinates.
		lipRect = EyeMakeupUtils.getPaddedBounds(lipPath, workBitmap, 5);
		lipPath.offset(-lipRect.left, -lipRect.top);
		lipMaskPath.offset(-lipRect.left, -lipRect.top);
		
		glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		glowPaint.setMaskFilter(new BlurMaskFilter(5f,BlurMaskFilter.Blur.NORMAL));

		eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		eraserPaint.setColor(Color.TRANSPARENT);
		eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// CLEAR with a small blur erases to transparent with a soft edge wherever eraserPaint
		// draws.
		eraserPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		eraserPaint.setMaskFilter(new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL));

		// A zero or negative area would make the pixel array empty and Bitmap.createBitmap throw,
		// so both are skipped.
		if(lipRect.width()*lipRect.height()<=0)
			return;

		skinPixels = new int[lipRect.width() * lipRect.height()];
		// Copies the skin under lipRect from workBitmap, one row of lipRect width at a time.
		workBitmap.getPixels(skinPixels, 0, lipRect.width(), lipRect.left,lipRect.top, lipRect.width(), lipRect.height());
		
		if(lipBitmap!= null && !lipBitmap.isRecycled())
			lipBitmap.recycle();
		
		lipBitmap = Bitmap.createBitmap(lipRect.width(), lipRect.height(), Config.ARGB_8888);
		
		if(lipBitmap ==null || lipBitmap.isRecycled())
			return;
		
		lipCanvas = new Canvas(lipBitmap);

		maskPaint = new Paint();

		// Set only once lipBitmap and lipCanvas exist.
		lipReady = true;

	}

	/**
	 * canvasRect must be set by the caller before this runs; nothing in this class assigns it.
	 */
	public void prepareOutlineMask() {
		
		if(blurBitmap!=null)
			blurBitmap.recycle();
		
		if (canvasRect==null || canvasRect.width()==0 || canvasRect.height()==0 || canvasRect.width()*canvasRect.height()<=0)
			return;
		
		blurBitmap = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Config.ARGB_8888);
		
		if(blurBitmap ==null || blurBitmap.isRecycled())
			return;
		
		blurCanvas = new Canvas(blurBitmap);

		// A closed rectangle from (0, 0) to the rect's width and height, in the rect's local
		// coordinates.
		framePath = new Path();
		framePath.moveTo(1f * canvasRect.width() * 0f, 1f * canvasRect.height() * 0f);
		framePath.lineTo(1f * canvasRect.width() * 1f, 1f * canvasRect.height() * 0f);
		framePath.lineTo(1f * canvasRect.width() * 1f, 1f * canvasRect.height() * 1f);
		framePath.lineTo(1f * canvasRect.width() * 0f, 1f * canvasRect.height() * 1f);
		framePath.lineTo(1f * canvasRect.width() * 0f, 1f * canvasRect.height() * 0f);
		framePath.close();

		framePaint = new Paint();
		// Integer division: a rect 600 px wide blurs by 100 px.
		framePaint.setMaskFilter(new BlurMaskFilter(canvasRect.width() / 6, BlurMaskFilter.Blur.NORMAL));

		// Allocated only on the first call that reaches here; later calls keep the existing array.
		if (framePixels == null)
			framePixels = new int[canvasRect.width() * canvasRect.height()];

		auxPaint = new Paint();

		// Each cutout needs its own list; an empty list stops the method before the corners are
		// made and before outlineReady is set.
		if (leftEyePoints == null || leftEyePoints.size() == 0) {
			return;
		}
		leftEyeCutout = EyeMakeupUtils.buildPath(leftEyePoints);

		if (rightEyePoints == null || rightEyePoints.size() == 0) {
			return;
		}
		rightEyeCutout = EyeMakeupUtils.buildPath(rightEyePoints);

		if (lipContourPoints == null || lipContourPoints.size() == 0) {
			return;
		}

		mouthCutout = EyeMakeupUtils.buildPath(lipContourPoints);

		// chopping corners
		topLeftCorner = new Path();
		// Four triangles are cut from the corners. For a 300x400 rect the top-left one is (0, 0),
		// (100, 0), (0, 200), the top-right one starts at x 198, and the bottom ones reach x 150
		// and y 200.
		topLeftCorner.moveTo(0, 0);
		topLeftCorner.lineTo(canvasRect.width() / 3, 0);
		topLeftCorner.lineTo(0, canvasRect.height() / 2);
		topLeftCorner.lineTo(0, 0);
		topLeftCorner.close();

		topRightCorner = new Path();
		topRightCorner.moveTo(canvasRect.width() * 0.66F, 0);
		topRightCorner.lineTo((canvasRect.width()), 0);
		topRightCorner.lineTo((canvasRect.width()), canvasRect.height() / 2);
		topRightCorner.lineTo(canvasRect.width() * 0.66F, 0);
		topRightCorner.close();

		bottomRightCorner = new Path();
		bottomRightCorner.moveTo(canvasRect.width(), canvasRect.height());
		bottomRightCorner.lineTo(canvasRect.width() / 2, canvasRect.height());
		bottomRightCorner.lineTo((canvasRect.width()), canvasRect.height() / 2);
		bottomRightCorner.lineTo((canvasRect.width()), canvasRect.height());
		bottomRightCorner.close();

		bottomLeftCorner = new Path();
		bottomLeftCorner.moveTo(0, canvasRect.height());
		bottomLeftCorner.lineTo(canvasRect.width() / 2, canvasRect.height());
		bottomLeftCorner.lineTo(0, canvasRect.height() / 2);
		bottomLeftCorner.lineTo(0, canvasRect.height());
		bottomLeftCorner.close();

		// Moves the cutouts from image coordinates into the rect's local space, matching framePath
		// and the corner triangles.
		leftEyeCutout.offset(-canvasRect.left, -canvasRect.top);
		rightEyeCutout.offset(-canvasRect.left, -canvasRect.top);
		mouthCutout.offset(-canvasRect.left, -canvasRect.top);

		outlineReady = true;

	}

	@Override
	public void onDraw(Canvas canvas) {

		// resultBitmap is drawn through the fit-centre matrix, with bitmap filtering for smooth
		// scaling.
		canvas.drawBitmap(resultBitmap, transform, bitmapPaint);

	}

	/**
	 * One curve point with the tangent used to place the cubic control points on either side of it
	 * in buildLipContour.
	 */
	class BezierPoint {
		float tangentX;

		float tangentY;

		float pointX;

		float pointY;

		public BezierPoint() {
		}

		@Override
		public String toString() {
			// Only the point is printed; the tangent is left out.
			return pointX + ", " + pointY;
		}
	}

}
