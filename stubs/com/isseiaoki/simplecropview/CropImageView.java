// Stand-in for simplecropview's CropImageView (the library is not served): loads a picture from a
// Uri or takes a bitmap, shows it with a crop frame in the chosen ratio that the user drags (in FREE
// mode also by its corners and edges), turns it, and cuts the frame's rectangle out of the picture.
// Loading and cropping from a Uri run off the UI thread; callbacks come back on it. Only the members
// the app calls.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps a picture fitted and centred in the view (imageRect) and a crop frame over it (frameRect),
 * both in view coordinates. sourceWidth x sourceHeight hold the picture's own size, which the
 * shown bitmap may fall short of after downsampling. getActualCropRect divides the frame's offset
 * by imageRect's scale to get picture pixels, and setFrameFromActual multiplies back, so a frame
 * survives relayout, rotation and an initialFrameRect given to load. load(uri).execute decodes on
 * a new thread, halving until the longer side is under 4096 (a 5000 px side decodes at 2500), then
 * posts state and layout to the main thread before calling back. crop(uri).execute reads the frame
 * on the calling thread, decodes the Uri at full size on a new thread and cuts the frame out,
 * scaled by the decoded size over the recorded one.
 */
public class CropImageView extends ImageView {
    private static final String TAG = "CropImageView";

    public enum CropMode {
        FIT_IMAGE, SQUARE, RATIO_4_3, RATIO_3_4, RATIO_16_9, RATIO_9_16, CUSTOM, FREE
    }

    /**
     * Only a quarter turn clockwise is offered; the library's enum also has 180 and 270 degree and
     * counter-clockwise turns.
     */
    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Uri sourceUri;
    private int sourceWidth, sourceHeight;
    private CropMode cropMode = CropMode.FIT_IMAGE;
    private int customRatioX = 1, customRatioY = 1;
    /** Where the picture is drawn and where the frame is, in view coordinates. */
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    /** A frame in picture pixels to apply once the picture is laid out (initialFrameRect). */
    private RectF pendingFrame;
    private boolean debug;
    private boolean dragging;
    /** The frame's edges a FREE drag moves: 1 left, 2 top, 4 right, 8 bottom; 0 moves the whole frame. */
    private int draggedEdges;
    private float lastX, lastY;
    private final float touchMargin;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint.setColor(0xAA000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        touchMargin = 16 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        sourceWidth = bitmap.getWidth();
        sourceHeight = bitmap.getHeight();
        layoutImage();
    }

    /** Turns the picture clockwise, and the frame with it. */
    public void rotateImage(RotateDegrees degrees) {
        RectF frame = getActualCropRect();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.value);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        RectF bounds = new RectF(0, 0, sourceWidth, sourceHeight);
        matrix.mapRect(bounds);
        matrix.mapRect(frame);
        frame.offset(-bounds.left, -bounds.top);
        sourceWidth = Math.round(bounds.width());
        sourceHeight = Math.round(bounds.height());
        pendingFrame = frame;
        layoutImage();
    }

    /** The frame's rectangle cut out of the shown picture. */
    public Bitmap getCroppedBitmap() {
        return cut(bitmap, getActualCropRect(), sourceWidth, sourceHeight);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        customRatioX = ratioX;
        customRatioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    /**
     * The frame in the picture's pixels.
     */
    public RectF getActualCropRect() {
        if (bitmap == null) {
            return null;
        }
        float scale = imageRect.width() / sourceWidth;
        RectF rect = new RectF((frameRect.left - imageRect.left) / scale, (frameRect.top - imageRect.top) / scale,
                (frameRect.right - imageRect.left) / scale, (frameRect.bottom - imageRect.top) / scale);
        rect.intersect(0, 0, sourceWidth, sourceHeight);
        return rect;
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri uri) {
        return new CropRequest(uri);
    }

    public class LoadRequest {
        private final Uri uri;
        private RectF initialFrameRect;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        /** null keeps the default frame (the largest of the ratio, centred). */
        public LoadRequest initialFrameRect(RectF rect) {
            initialFrameRect = rect;
            return this;
        }

        /** The picture is decoded no larger than the screen needs either way. */
        public LoadRequest useThumbnail(boolean useThumbnail) {
            return this;
        }

        public void execute(final LoadCallback callback) {
            new Thread(() -> {
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    decode(uri, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw new IOException("Cannot decode " + uri);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= 2048) {
                        options.inSampleSize *= 2;
                    }
                    final Bitmap loaded = decode(uri, options);
                    if (loaded == null) {
                        throw new IOException("Cannot decode " + uri);
                    }
                    mainHandler.post(() -> {
                        sourceUri = uri;
                        sourceWidth = bounds.outWidth;
                        sourceHeight = bounds.outHeight;
                        bitmap = loaded;
                        pendingFrame = initialFrameRect;
                        layoutImage();
                        if (debug) Log.d(TAG, "loaded " + uri + " " + sourceWidth + "x" + sourceHeight);
                        if (callback != null) callback.onSuccess();
                    });
                } catch (final Throwable e) {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onError(e);
                    });
                }
            }).start();
        }
    }

    public class CropRequest {
        private final Uri uri;

        CropRequest(Uri uri) {
            this.uri = uri;
        }

        public void execute(final CropCallback callback) {
            final RectF rect = getActualCropRect();
            final int width = sourceWidth, height = sourceHeight;
            new Thread(() -> {
                try {
                    if (rect == null || rect.width() < 1 || rect.height() < 1) {
                        throw new IllegalStateException("No picture to crop");
                    }
                    Bitmap source = decode(uri, new BitmapFactory.Options());
                    if (source == null) {
                        throw new IOException("Cannot decode " + uri);
                    }
                    final Bitmap cropped = cut(source, rect, width, height);
                    if (cropped != source) source.recycle();
                    mainHandler.post(() -> callback.onSuccess(cropped));
                } catch (final Throwable e) {
                    mainHandler.post(() -> callback.onError(e));
                }
            }).start();
        }
    }

    /** The rect, in pixels of a width x height picture, cut out of source (scaled if its size differs). */
    private static Bitmap cut(Bitmap source, RectF rect, int width, int height) {
        float sx = (float) source.getWidth() / width, sy = (float) source.getHeight() / height;
        int left = Math.round(rect.left * sx), top = Math.round(rect.top * sy);
        int right = Math.min(source.getWidth(), Math.round(rect.right * sx));
        int bottom = Math.min(source.getHeight(), Math.round(rect.bottom * sy));
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        if (uri == null) {
            throw new IOException("No source Uri");
        }
        InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null) {
            RectF actual = getActualCropRect();
            layoutImage();
            if (oldw > 0 && oldh > 0) {
                // Keeps the frame on the same part of the picture.
                setFrameFromActual(actual);
            }
        }
    }

    /**
     * Fits the picture centred in the view (or at its own size before the view is laid out).
     */
    private void layoutImage() {
        float viewWidth = getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight() : sourceWidth;
        float viewHeight = getHeight() > 0 ? getHeight() - getPaddingTop() - getPaddingBottom() : sourceHeight;
        float scale = Math.min(viewWidth / sourceWidth, viewHeight / sourceHeight);
        float left = getPaddingLeft() + (viewWidth - sourceWidth * scale) / 2;
        float top = getPaddingTop() + (viewHeight - sourceHeight * scale) / 2;
        imageRect.set(left, top, left + sourceWidth * scale, top + sourceHeight * scale);
        if (pendingFrame != null) {
            setFrameFromActual(pendingFrame);
            pendingFrame = null;
        } else {
            resetFrame();
        }
    }

    private void setFrameFromActual(RectF actual) {
        float scale = imageRect.width() / sourceWidth;
        frameRect.set(imageRect.left + actual.left * scale, imageRect.top + actual.top * scale,
                imageRect.left + actual.right * scale, imageRect.top + actual.bottom * scale);
        frameRect.intersect(imageRect);
        invalidate();
    }

    /**
     * The largest frame of the mode's ratio inside the picture, centred.
     */
    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float ratio;
        switch (cropMode) {
            case SQUARE: ratio = 1f; break;
            case RATIO_4_3: ratio = 4f / 3f; break;
            case RATIO_3_4: ratio = 3f / 4f; break;
            case RATIO_16_9: ratio = 16f / 9f; break;
            case RATIO_9_16: ratio = 9f / 16f; break;
            case CUSTOM: ratio = (float) customRatioX / customRatioY; break;
            // FREE keeps the frame's present shape.
            case FREE: ratio = frameRect.isEmpty() ? imageRect.width() / imageRect.height() : frameRect.width() / frameRect.height(); break;
            default: ratio = imageRect.width() / imageRect.height(); break;
        }
        float width = imageRect.width(), height = width / ratio;
        if (height > imageRect.height()) {
            height = imageRect.height();
            width = height * ratio;
        }
        frameRect.set(imageRect.centerX() - width / 2, imageRect.centerY() - height / 2,
                imageRect.centerX() + width / 2, imageRect.centerY() + height / 2);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Outside FREE the frame can only be moved at its set size; the library also lets
                // a fixed-ratio frame be resized by its corners.
                draggedEdges = cropMode == CropMode.FREE ? edgesAt(event.getX(), event.getY()) : 0;
                dragging = draggedEdges != 0 || frameRect.contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    if (draggedEdges != 0) {
                        // The grabbed edges follow the finger, stay on the picture and keep the
                        // frame at least the touch margin wide and high.
                        if ((draggedEdges & 1) != 0) frameRect.left = Math.max(imageRect.left, Math.min(frameRect.right - touchMargin, frameRect.left + dx));
                        if ((draggedEdges & 2) != 0) frameRect.top = Math.max(imageRect.top, Math.min(frameRect.bottom - touchMargin, frameRect.top + dy));
                        if ((draggedEdges & 4) != 0) frameRect.right = Math.min(imageRect.right, Math.max(frameRect.left + touchMargin, frameRect.right + dx));
                        if ((draggedEdges & 8) != 0) frameRect.bottom = Math.min(imageRect.bottom, Math.max(frameRect.top + touchMargin, frameRect.bottom + dy));
                    } else {
                        // The frame moves with the finger and stays on the picture.
                        dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, dx));
                        dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, dy));
                        frameRect.offset(dx, dy);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    /** The frame's edges within the touch margin of (x, y). */
    private int edgesAt(float x, float y) {
        RectF near = new RectF(frameRect);
        near.inset(-touchMargin, -touchMargin);
        if (!near.contains(x, y)) {
            return 0;
        }
        int edges = 0;
        if (Math.abs(x - frameRect.left) < touchMargin) edges |= 1;
        else if (Math.abs(x - frameRect.right) < touchMargin) edges |= 4;
        if (Math.abs(y - frameRect.top) < touchMargin) edges |= 2;
        else if (Math.abs(y - frameRect.bottom) < touchMargin) edges |= 8;
        return edges;
    }

    /**
     * Only the dimmed surround and a plain outline are drawn; the library also draws corner
     * handles and guide lines by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(imageRect, Path.Direction.CW);
        outside.addRect(frameRect, Path.Direction.CW);
        canvas.drawPath(outside, overlayPaint);
        canvas.drawRect(frameRect, framePaint);
    }
}
