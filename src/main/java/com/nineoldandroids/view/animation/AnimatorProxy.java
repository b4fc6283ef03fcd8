/*
 * Emulates view transform properties on Android releases older than API 11. It installs itself as
 * a view's zero-length, fill-after Animation and rebuilds the transform matrix in
 * applyTransformation. wrap keeps one proxy per view in a weak map and replaces it when another
 * animation has taken the view's slot. The pivot, rotation, scale and translation setters capture
 * the transformed bounds before changing a field. They then invalidate the union of the old and
 * new bounds in the parent, so both the vacated and the newly covered areas redraw. The view is
 * held weakly, and methods that need it do nothing or return 0 once it is gone.
 */
package com.nineoldandroids.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * {@link Animation}-based proxy that applies alpha, pivot, rotation, scale and translation
 * to a view. It installs itself as the view's animation.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class AnimatorProxy extends Animation {

    // True on platforms older than API 11.
    public static final boolean NEEDS_PROXY = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    // One proxy per view.
    private static final WeakHashMap<View, AnimatorProxy> PROXIES = new WeakHashMap<>();

    // The proxied view.
    private final WeakReference<View> mView;
    // Rotation around the x, y and z axis.
    private float mRotationX, mRotationY, mRotationZ;
    // Pivot point.
    private float mPivotX, mPivotY;
    // Scale factors.
    private float mScaleX, mScaleY;
    // Translation.
    private float mTranslationX, mTranslationY;
    // Alpha.
    private float mAlpha;
    // Bounds captured before a change.
    private final RectF mBefore = new RectF();
    // Bounds computed after a change.
    private final RectF mAfter = new RectF();
    // Whether a pivot point was set explicitly.
    private boolean mHasPivot;
    /**
     * The Camera and the matrix are reused for every transform computation; the Camera produces
     * the 3D rotations.
     */
    private final Camera mCamera = new Camera();
    private final Matrix mTempMatrix = new Matrix();

    private AnimatorProxy(View view) {
        mAlpha = 1.0f;
        mScaleX = 1.0f;
        mScaleY = 1.0f;

        // Zero duration with fill-after makes the transformation apply at once and stay applied.
        setDuration(0);
        setFillAfter(true);

        // Being the view's animation is what makes drawing call applyTransformation, so the
        // proxy's values take effect.
        view.setAnimation(this);

        mView = new WeakReference<View>(view);
    }

    /**
     * Return the proxy instance for a View. An existing instance is returned while it is still
     * the view's animation; otherwise a new one is created.
     *
     * @param view Instance of a View for which the proxy instance is desired
     * @return Instance of the proxy
     */
    public static AnimatorProxy wrap(View view) {
        AnimatorProxy ret = PROXIES.get(view);

        // A new proxy is made when none exists or when the view's animation is no longer this
        // proxy, since a detached proxy would no longer affect drawing.
        if (ret == null || ret != view.getAnimation()) {
            ret = new AnimatorProxy(view);
            PROXIES.put(view, ret);
        }

        return ret;
    }

    private void transformMatrix(Matrix transform, View view) {
        final float viewWidth = view.getWidth();
        final float viewHeight = view.getHeight();

        // Without an explicit pivot the centre is used; for example, a 200 by 100 view pivots at
        // (100, 50).
        final float pvtX = mHasPivot ? mPivotX : viewWidth / 2;
        final float pvtY = mHasPivot ? mPivotY : viewHeight / 2;

        final float radX = mRotationX;
        final float radY = mRotationY;
        final float radZ = mRotationZ;

        // The Camera builds the rotations, and the pre- and post-translation make the result turn
        // about the pivot rather than the origin; Z is passed negated.
        if (radX != 0 || radY != 0 || radZ != 0) {
            final Camera camera = mCamera;
            camera.save();
            camera.rotateX(radX);
            camera.rotateY(radY);
            camera.rotateZ(-radZ);
            camera.getMatrix(transform);
            camera.restore();

            transform.preTranslate(-pvtX, -pvtY);
            transform.postTranslate(pvtX, pvtY);
        }

        final float sx = mScaleX;
        final float sy = mScaleY;

        // Scaling is applied about the origin and then shifted so the pivot stays fixed. With
        // width 200, pivot 100 and sx 1.5, the shift is -(100/200) * (300 - 200) = -50 px.
        if (sx != 1.0f || sy != 1.0f) {
            transform.postScale(sx, sy);
            transform.postTranslate(-(pvtX / viewWidth) * ((sx * viewWidth) - viewWidth), -(pvtY / viewHeight)
                    * ((sy * viewHeight) - viewHeight));

        }

        // Translation is added last, so it is not scaled or rotated.
        transform.postTranslate(mTranslationX, mTranslationY);
    }

    /**
     * Maps the view's local rectangle through the current transform, then offsets it by the view's
     * left and top to get bounds in parent coordinates.
     */
    private void computeRect(RectF bounds, View view) {
        bounds.set(0, 0, view.getWidth(), view.getHeight());

        final Matrix matrix = mTempMatrix;
        matrix.reset();
        transformMatrix(matrix, view);
        matrix.mapRect(bounds);

        bounds.offset(view.getLeft(), view.getTop());

        // Edges are swapped when reversed, so that left <= right and top <= bottom before the
        // rectangles are unioned.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }

        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    // Captures the current bounds before a change.
    private void prepareForUpdate() {
        final View v = mView.get();

        if (v != null)
            computeRect(mBefore, v);
    }

    // Invalidates the union of the old and new bounds in the parent.
    private void invalidateAfterUpdate() {
        final View v = mView.get();

        if (v != null) {
            final ViewParent parent = v.getParent();

            // Without a parent there is nothing to invalidate.
            if (parent == null)
                return;

            final RectF rect = mAfter;
            computeRect(rect, v);
            // The union covers the old and new positions, and the floor and ceil round outward so
            // partly covered edge pixels are redrawn too.
            rect.union(mBefore);

            ((View) parent).invalidate((int) Math.floor(rect.left), (int) Math.floor(rect.top), (int) Math.ceil(rect.right),
                    (int) Math.ceil(rect.bottom));
        }
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        // Alpha does not change the bounds, so only the view itself is invalidated.
        if (mAlpha != alpha) {
            mAlpha = alpha;
            final View v = mView.get();

            if (v != null)
                v.invalidate();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final View v = mView.get();

        if (v != null) {
            // Stored state is copied into the framework's Transformation on each draw, and
            // interpolatedTime is not used.
            t.setAlpha(mAlpha);
            transformMatrix(t.getMatrix(), v);
        }
    }

    public float getPivotX() {
        return mPivotX;
    }

    public void setPivotX(float pivotX) {
        // The first call runs even when the value equals the stored 0, because it switches from
        // the centre pivot to an explicit one.
        if (!mHasPivot || mPivotX != pivotX) {
            prepareForUpdate();
            mHasPivot = true;
            mPivotX = pivotX;
            invalidateAfterUpdate();
        }
    }

    public float getPivotY() {
        return mPivotY;
    }

    public void setPivotY(float pivotY) {
        // This passes for the same reason as in setPivotX; setting either axis enables the
        // explicit pivot for both.
        if (!mHasPivot || mPivotY != pivotY) {
            prepareForUpdate();
            mHasPivot = true;
            mPivotY = pivotY;
            invalidateAfterUpdate();
        }
    }

    public float getRotationX() {
        return mRotationX;
    }

    public float getRotationY() {
        return mRotationY;
    }

    public float getRotation() {
        return mRotationZ;
    }

    public void setRotation(float rotationZ) {
        if (mRotationZ != rotationZ) {
            // prepareForUpdate() must run before the field changes and invalidateAfterUpdate()
            // after, so the old and the new bounds are both captured.
            prepareForUpdate();
            mRotationZ = rotationZ;
            invalidateAfterUpdate();
        }
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    /**
     * Scroll is read from and written to the view itself and is not stored in the proxy.
     */
    public int getScrollX() {
        final View v = mView.get();
        return v == null ? 0 : v.getScrollX();
    }

    public int getScrollY() {
        final View v = mView.get();
        return v == null ? 0 : v.getScrollY();
    }

    public float getTranslationX() {
        return mTranslationX;
    }

    public float getTranslationY() {
        return mTranslationY;
    }

    public void setRotationX(float rotationX) {
        if (mRotationX != rotationX) {
            prepareForUpdate();
            mRotationX = rotationX;
            invalidateAfterUpdate();
        }
    }

    public void setRotationY(float rotationY) {
        if (mRotationY != rotationY) {
            prepareForUpdate();
            mRotationY = rotationY;
            invalidateAfterUpdate();
        }
    }

    public void setScaleX(float scaleX) {
        if (mScaleX != scaleX) {
            prepareForUpdate();
            mScaleX = scaleX;
            invalidateAfterUpdate();
        }
    }

    public void setScaleY(float scaleY) {
        if (mScaleY != scaleY) {
            prepareForUpdate();
            mScaleY = scaleY;
            invalidateAfterUpdate();
        }
    }

    public void setScrollX(int value) {
        final View v = mView.get();

        if (v != null)
            v.scrollTo(value, v.getScrollY());
    }

    public void setScrollY(int value) {
        final View v = mView.get();

        if (v != null)
            v.scrollTo(v.getScrollX(), value);
    }

    public void setTranslationX(float translationX) {
        if (mTranslationX != translationX) {
            prepareForUpdate();
            mTranslationX = translationX;
            invalidateAfterUpdate();
        }
    }

    public void setTranslationY(float translationY) {
        if (mTranslationY != translationY) {
            prepareForUpdate();
            mTranslationY = translationY;
            invalidateAfterUpdate();
        }
    }

    public float getX() {
        final View v = mView.get();
        // X is the layout left plus the proxy's translation.
        return v == null ? 0 : v.getLeft() + mTranslationX;
    }

    public float getY() {
        final View v = mView.get();
        return v == null ? 0 : v.getTop() + mTranslationY;
    }

    public void setX(float value) {
        final View v = mView.get();

        // X is set as a translation relative to the layout left; for example, left 30 and value 50
        // give translationX 20.
        if (v != null)
            setTranslationX(value - v.getLeft());
    }

    public void setY(float value) {
        final View v = mView.get();

        if (v != null)
            setTranslationY(value - v.getTop());
    }
}
