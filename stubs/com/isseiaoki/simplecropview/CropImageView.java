// Stand-in for simplecropview's CropImageView (the library is not served): loads a picture from a
// Uri, shows it with a crop frame in the chosen ratio that the user drags, and cuts the frame's
// rectangle out of the picture. Loading and cropping run off the UI thread; callbacks come back on
// it. Only the members the app calls.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class CropImageView extends ImageView {
    private static final String TAG = "CropImageView";

    public enum CropMode {
        FIT_IMAGE, SQUARE, RATIO_4_3, RATIO_3_4, RATIO_16_9, RATIO_9_16, CUSTOM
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
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint.setColor(0xAA000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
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
                    // The frame is in the loaded picture's pixels; scale it if this one differs.
                    float sx = (float) source.getWidth() / width, sy = (float) source.getHeight() / height;
                    int left = Math.round(rect.left * sx), top = Math.round(rect.top * sy);
                    int right = Math.min(source.getWidth(), Math.round(rect.right * sx));
                    int bottom = Math.min(source.getHeight(), Math.round(rect.bottom * sy));
                    final Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
                    if (cropped != source) source.recycle();
                    mainHandler.post(() -> callback.onSuccess(cropped));
                } catch (final Throwable e) {
                    mainHandler.post(() -> callback.onError(e));
                }
            }).start();
        }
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
                dragging = frameRect.contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The frame moves with the finger and stays on the picture.
                    float dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, event.getX() - lastX));
                    float dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, event.getY() - lastY));
                    frameRect.offset(dx, dy);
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
