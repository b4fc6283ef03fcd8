package com.nineoldandroids.view.a;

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
public final class a extends Animation {

    // True on platforms older than API 11.
    public static final boolean a = Integer.valueOf(Build.VERSION.SDK) < 11;

    // One proxy per view.
    private static final WeakHashMap<View, a> b = new WeakHashMap<>();

    // The proxied view.
    private final WeakReference<View> c;
    // Rotation around the x, y and z axis.
    private float i, j, k;
    // Pivot point.
    private float g, h;
    // Scale factors.
    private float l, m;
    // Translation.
    private float n, o;
    // Alpha.
    private float f;
    // Bounds captured before a change.
    private final RectF p = new RectF();
    // Bounds computed after a change.
    private final RectF q = new RectF();
    // Whether a pivot point was set explicitly.
    private boolean e;
    private final Camera d = new Camera();
    private final Matrix r = new Matrix();

    private a(View view) {
        f = 1.0f;
        l = 1.0f;
        m = 1.0f;

        // Zero duration with fill-after keeps the transformation applied after the animation
        // "ends", so the values set through this proxy stay on screen.
        setDuration(0);
        setFillAfter(true);

        // Installing this as the view's animation is what makes applyTransformation run each time
        // the view draws.
        view.setAnimation(this);

        c = new WeakReference<View>(view);
    }

    /**
     * Return the proxy instance for a View. An existing instance is returned while it is still
     * the view's animation; otherwise a new one is created.
     *
     * @param view Instance of a View for which the proxy instance is desired
     * @return Instance of the proxy
     */
    public static a a(View view) {
        a ret = b.get(view);

        // If another animation has replaced this one on the view, the cached proxy no longer
        // affects it, so a fresh proxy is installed and cached.
        if (ret == null || ret != view.getAnimation()) {
            ret = new a(view);
            b.put(view, ret);
        }

        return ret;
    }

    private void a(Matrix transform, View view) {
        final float viewWidth = view.getWidth();
        final float viewHeight = view.getHeight();

        // Without an explicit pivot the view's centre is used, e.g. a 200x100 view pivots at (100,
        // 50).
        final float pvtX = e ? g : viewWidth / 2;
        final float pvtY = e ? h : viewHeight / 2;

        final float radX = i;
        final float radY = j;
        final float radZ = k;

        if (radX != 0 || radY != 0 || radZ != 0) {
            final Camera camera = d;
            camera.save();
            camera.rotateX(radX);
            camera.rotateY(radY);
            // The Z angle is passed to the camera negated, so a positive value turns the opposite
            // way to Camera.rotateZ.
            camera.rotateZ(-radZ);
            camera.getMatrix(transform);
            camera.restore();

            // Moving the pivot to the origin before the rotation and back after it makes the view
            // turn about the pivot, not its top-left corner.
            transform.preTranslate(-pvtX, -pvtY);
            transform.postTranslate(pvtX, pvtY);
        }

        final float sx = l;
        final float sy = m;

        if (sx != 1.0f || sy != 1.0f) {
            transform.postScale(sx, sy);
            // Shifts the scaled view so the pivot stays put. Width 200, pivot 100, scale 1.5: the
            // shift is -(100/200)*(300-200) = -50, so x=100 maps to 150-50 = 100.
            transform.postTranslate(-(pvtX / viewWidth) * ((sx * viewWidth) - viewWidth), -(pvtY / viewHeight)
                    * ((sy * viewHeight) - viewHeight));

        }

        // Translation comes last, so it is neither rotated nor scaled.
        transform.postTranslate(n, o);
    }

    private void a(RectF bounds, View view) {
        bounds.set(0, 0, view.getWidth(), view.getHeight());

        final Matrix matrix = r;
        matrix.reset();
        a(matrix, view);
        matrix.mapRect(bounds);

        // mapRect gives view-local bounds; offsetting by left/top puts them in the parent's
        // coordinates for invalidation.
        bounds.offset(view.getLeft(), view.getTop());

        // Keeps left <= right and top <= bottom, so union and invalidate get a well-formed
        // rectangle.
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
    private void o() {
        final View v = c.get();

        if (v != null)
            a(p, v);
    }

    // Invalidates the union of the old and new bounds in the parent.
    private void p() {
        final View v = c.get();

        if (v != null) {
            final ViewParent parent = v.getParent();

            if (parent == null)
                return;

            final RectF rect = q;
            a(rect, v);
            // The union with the bounds captured before the change makes the parent redraw both
            // the area the view leaves and the area it moves into.
            rect.union(p);

            ((View) parent).invalidate((int) Math.floor(rect.left), (int) Math.floor(rect.top), (int) Math.ceil(rect.right),
                    (int) Math.ceil(rect.bottom));
        }
    }

    public float a() {
        return f;
    }

    public void a(float alpha) {
        if (f != alpha) {
            // Alpha does not change the bounds, so only the view itself is invalidated.
            f = alpha;
            final View v = c.get();

            if (v != null)
                v.invalidate();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final View v = c.get();

        if (v != null) {
            t.setAlpha(f);
            a(t.getMatrix(), v);
        }
    }

    public float b() {
        return g;
    }

    public void b(float pivotX) {
        // The first call always applies, even with the current value, because it switches from the
        // centre pivot to the explicit one.
        if (!e || g != pivotX) {
            o();
            e = true;
            g = pivotX;
            p();
        }
    }

    public float c() {
        return h;
    }

    public void c(float pivotY) {
        if (!e || h != pivotY) {
            o();
            e = true;
            h = pivotY;
            p();
        }
    }

    public float e() {
        return i;
    }

    public float f() {
        return j;
    }

    public float d() {
        return k;
    }

    public void d(float rotationZ) {
        if (k != rotationZ) {
            // o() must run before the field changes and p() after, so the old and the new bounds
            // are both captured.
            o();
            k = rotationZ;
            p();
        }
    }

    public float g() {
        return l;
    }

    public float h() {
        return m;
    }

    public int i() {
        final View v = c.get();
        // Returns 0 once the view has been collected.
        return v == null ? 0 : v.getScrollX();
    }

    public int j() {
        final View v = c.get();
        return v == null ? 0 : v.getScrollY();
    }

    public float k() {
        return n;
    }

    public float l() {
        return o;
    }

    public void e(float rotationX) {
        if (i != rotationX) {
            o();
            i = rotationX;
            p();
        }
    }

    public void f(float rotationY) {
        if (j != rotationY) {
            o();
            j = rotationY;
            p();
        }
    }

    public void g(float scaleX) {
        if (l != scaleX) {
            o();
            l = scaleX;
            p();
        }
    }

    public void h(float scaleY) {
        if (m != scaleY) {
            o();
            m = scaleY;
            p();
        }
    }

    public void a(int value) {
        final View v = c.get();

        if (v != null)
            v.scrollTo(value, v.getScrollY());
    }

    public void b(int value) {
        final View v = c.get();

        if (v != null)
            v.scrollTo(v.getScrollX(), value);
    }

    public void i(float translationX) {
        if (n != translationX) {
            o();
            n = translationX;
            p();
        }
    }

    public void j(float translationY) {
        if (o != translationY) {
            o();
            o = translationY;
            p();
        }
    }

    public float m() {
        final View v = c.get();
        // Visual x is layout left plus translation; 0 once the view is gone.
        return v == null ? 0 : v.getLeft() + n;
    }

    public float n() {
        final View v = c.get();
        return v == null ? 0 : v.getTop() + o;
    }

    public void k(float value) {
        final View v = c.get();

        // Converts an absolute x into a translation, e.g. left 40 and value 100 give translationX
        // 60.
        if (v != null)
            i(value - v.getLeft());
    }

    public void l(float value) {
        final View v = c.get();

        if (v != null)
            j(value - v.getTop());
    }
}
