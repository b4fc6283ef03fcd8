/*
 * Stand-in for the xiaopo sticker library's StickerView (com.xiaopo.flying:sticker, not served),
 * written from its callers. Draws its stickers, each through its own matrix, on a transparent
 * view: one finger drags the touched sticker, two fingers pinch-scale and rotate it, the corner
 * icons delete it (top-left) or scale and rotate it (bottom-right). Its drawing (drawing cache) is
 * the stickers alone, with no border or icons once the selection is hidden with
 * setSelectionShown(false). replace(Sticker) swaps the current sticker, keeping its place.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handling runs as a small state machine. onDown picks a mode: the delete icon, the zoom
 * icon, or a drag of the topmost sticker under the point, searched from the end of the list. Each
 * move rebuilds the sticker's matrix from the matrix saved at the press, so changes do not pile up
 * across events. onUp fires the matching listener callback and resets the mode. Stickers are
 * placed lazily by place() once the view has a size, whether from addSticker, onSizeChanged or
 * onDraw.
 */
public class StickerView extends View {

    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerTouchedDown(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);
    }

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int ICON_ZOOM = 3;
    private static final int ICON_DELETE = 4;
    private static final long DOUBLE_TAP_TIME = 300;

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private final PointF mid = new PointF();
    private final float iconRadius;
    private final int touchSlop;

    private Sticker currentSticker;
    private OnStickerOperationListener listener;
    private boolean locked;
    private boolean showIcons;
    private boolean showBorder;
    private boolean bringToFront;
    private boolean selectionShown = true;
    private int mode = NONE;
    private float downX;
    private float downY;
    private float oldDistance;
    private float oldRotation;
    private boolean moved;
    private long lastClickTime;
    private Sticker lastClicked;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        iconPaint.setColor(0xFF3F51B5);
        iconMarkPaint.setColor(Color.WHITE);
        iconMarkPaint.setStrokeWidth(2 * density);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    public void setShowIconsAndBorder(boolean showIcons, boolean showBorder) {
        this.showIcons = showIcons;
        this.showBorder = showBorder;
        invalidate();
    }

    public void setBringToFrontCurrentSticker(boolean bringToFront) {
        this.bringToFront = bringToFront;
    }

    public void setSelectionShown(boolean showSelection) {
        this.selectionShown = showSelection;
        invalidate();
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public StickerView addSticker(Sticker sticker) {
        stickers.add(sticker);
        currentSticker = sticker;
        place(sticker);
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
        invalidate();
        return this;
    }

    public void removeAllStickers() {
        stickers.clear();
        currentSticker = null;
        invalidate();
    }

    public boolean remove(Sticker sticker) {
        if (!stickers.remove(sticker)) {
            return false;
        }
        if (currentSticker == sticker) {
            currentSticker = null;
        }
        if (listener != null) {
            listener.onStickerDeleted(sticker);
        }
        invalidate();
        return true;
    }

    public boolean replace(Sticker sticker) {
        if (currentSticker == null || sticker == null) {
            return false;
        }
        if (sticker != currentSticker) {
            sticker.matrix.set(currentSticker.matrix);
            sticker.placed = true;
            stickers.set(stickers.indexOf(currentSticker), sticker);
            currentSticker = sticker;
        }
        invalidate();
        return true;
    }

    /** A new sticker fits half the view, placed by its gravity (centred for Gravity.CENTER). */
    private void place(Sticker sticker) {
        if (sticker.placed || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int gravity = sticker instanceof DrawableSticker ? ((DrawableSticker) sticker).getGravity() : Gravity.CENTER;
        float scale = Math.min(getWidth() / (float) sticker.getWidth(),
                getHeight() / (float) sticker.getHeight()) / 2f;
        Rect out = new Rect();
        Gravity.apply(gravity, Math.round(sticker.getWidth() * scale),
                Math.round(sticker.getHeight() * scale), new Rect(0, 0, getWidth(), getHeight()), out);
        sticker.matrix.reset();
        sticker.matrix.postScale(scale, scale);
        sticker.matrix.postTranslate(out.left, out.top);
        sticker.placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Sticker sticker : stickers) {
            place(sticker);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers) {
            place(sticker);
            sticker.draw(canvas);
        }
        if (currentSticker == null || !selectionShown || locked) {
            return;
        }
        float[] c = currentSticker.getMappedCorners();
        if (showBorder) {
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                canvas.drawLine(c[i * 2], c[i * 2 + 1], c[j * 2], c[j * 2 + 1], borderPaint);
            }
        }
        // Only the delete and zoom corners are drawn here, as plain circles with line marks; the
        // library's default icons also include a flip icon at the top-right corner, and it draws
        // its icons from bitmaps.
        if (showIcons) {
            float r = iconRadius / 2;
            canvas.drawCircle(c[0], c[1], iconRadius, iconPaint);
            canvas.drawLine(c[0] - r, c[1] - r, c[0] + r, c[1] + r, iconMarkPaint);
            canvas.drawLine(c[0] - r, c[1] + r, c[0] + r, c[1] - r, iconMarkPaint);
            canvas.drawCircle(c[4], c[5], iconRadius, iconPaint);
            canvas.drawLine(c[4] - r, c[5] - r, c[4] + r, c[5] + r, iconMarkPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(x, y);
            case MotionEvent.ACTION_POINTER_DOWN:
                if (currentSticker != null && event.getPointerCount() >= 2) {
                    mode = ZOOM;
                    downMatrix.set(currentSticker.matrix);
                    mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                onMove(event, x, y);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM && currentSticker != null && listener != null) {
                    listener.onStickerZoomFinished(currentSticker);
                }
                mode = NONE;
                return true;
            case MotionEvent.ACTION_UP:
                onUp(x, y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    private boolean onDown(float x, float y) {
        downX = x;
        downY = y;
        moved = false;
        mode = NONE;
        if (currentSticker != null && selectionShown && showIcons) {
            float[] c = currentSticker.getMappedCorners();
            if (distance(x, y, c[0], c[1]) <= iconRadius * 1.5f) {
                mode = ICON_DELETE;
                return true;
            }
            if (distance(x, y, c[4], c[5]) <= iconRadius * 1.5f) {
                mode = ICON_ZOOM;
                downMatrix.set(currentSticker.matrix);
                PointF center = currentSticker.getMappedCenter();
                mid.set(center.x, center.y);
                oldDistance = distance(mid.x, mid.y, x, y);
                oldRotation = rotation(mid.x, mid.y, x, y);
                return true;
            }
        }
        Sticker touched = null;
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                touched = stickers.get(i);
                break;
            }
        }
        if (touched == null) {
            return false;
        }
        currentSticker = touched;
        if (bringToFront) {
            stickers.remove(touched);
            stickers.add(touched);
        }
        downMatrix.set(touched.matrix);
        mode = DRAG;
        if (listener != null) {
            listener.onStickerTouchedDown(touched);
        }
        invalidate();
        return true;
    }

    private void onMove(MotionEvent event, float x, float y) {
        if (currentSticker == null) {
            return;
        }
        if (distance(x, y, downX, downY) > touchSlop) {
            moved = true;
        }
        Matrix m = currentSticker.matrix;
        if (mode == DRAG) {
            m.set(downMatrix);
            m.postTranslate(x - downX, y - downY);
        } else if (mode == ZOOM && event.getPointerCount() >= 2) {
            float scale = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) / oldDistance;
            float angle = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            m.set(downMatrix);
            m.postScale(scale, scale, mid.x, mid.y);
            m.postRotate(angle - oldRotation, mid.x, mid.y);
        } else if (mode == ICON_ZOOM && oldDistance > 0) {
            float scale = distance(mid.x, mid.y, x, y) / oldDistance;
            m.set(downMatrix);
            m.postScale(scale, scale, mid.x, mid.y);
            m.postRotate(rotation(mid.x, mid.y, x, y) - oldRotation, mid.x, mid.y);
        } else {
            return;
        }
        invalidate();
    }

    private void onUp(float x, float y) {
        Sticker sticker = currentSticker;
        if (sticker != null && mode == ICON_DELETE) {
            float[] c = sticker.getMappedCorners();
            if (distance(x, y, c[0], c[1]) <= iconRadius * 1.5f) {
                remove(sticker);
            }
        } else if (sticker != null && listener != null) {
            if (mode == ICON_ZOOM) {
                listener.onStickerZoomFinished(sticker);
            } else if (mode == DRAG && moved) {
                listener.onStickerDragFinished(sticker);
            } else if (mode == DRAG) {
                long now = SystemClock.uptimeMillis();
                if (lastClicked == sticker && now - lastClickTime < DOUBLE_TAP_TIME) {
                    listener.onStickerDoubleTapped(sticker);
                } else {
                    listener.onStickerClicked(sticker);
                }
                lastClicked = sticker;
                lastClickTime = now;
            }
        }
        mode = NONE;
        invalidate();
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    private static float rotation(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
