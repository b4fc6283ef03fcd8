/*
 * Turns touch gestures into the centre, angle and radius of a linear blur band, and pushes them to
 * a LinearBlurView and a LineView. One finger drags the centre, two fingers rotate and scale, and
 * a tap without movement moves the centre to the tapped point. Each gesture stage stores a state
 * number (1, 2 or 3) and starts an animation on the line view. The shared listener reads that
 * number on start and end to redraw, show or hide the line, and state 1 chains into state 3. setup
 * must run before show or any touch handling, because the views and animations stay null until
 * then.
 */
package com.evnonex.bodystyleforman.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evnonex.bodystyleforman.R;
import android.graphics.PointF;
import com.evnonex.bodystyleforman.view.LineView;
import com.evnonex.bodystyleforman.view.LinearBlurView;

public class LinearBlurTouchHandler {
    private LinearBlurView blurView;
    private LineView lineView;

    /**
     * Finger distance at the previous two-finger event, used as the divisor when a pinch scales
     * radius.
     */
    private double lastSpacing;
    private boolean moved;
    private long downTime;
    private Animation photoHideAnimation;
    private Animation photoShowAnimation;
    private Animation showAnimation;
    private Bitmap blurredBitmap;
    private Bitmap sourceBitmap;

    /**
     * Set just before each animation starts and read by the listener: 1 after show or a tap, 2
     * when a drag begins, 3 after release.
     */
    private int state;

    /**
     * Screen width in pixels, used for both coordinates of the initial centre.
     */
    private int size;

    private Context context;

    private PointF startPoint = new PointF();
    private PointF currentPoint = new PointF();
    private PointF startPointer2 = new PointF();
    private PointF currentPointer2 = new PointF();
    /**
     * Raw screen positions for one-finger dragging; downRaw becomes (-1, -1) after a finger of a
     * pinch lifts, so the next move re-anchors instead of jumping.
     */
    private PointF downRaw = new PointF();
    private PointF moveRaw = new PointF();

    private PointF center = new PointF();
    private float radius;
    /**
     * Kept in degrees within 0 to 360 by the two-finger branch of onTouchEvent.
     */
    private float rotation;

    public LinearBlurTouchHandler(Context context) {
        this.context = context;
        // On a 1080-pixel-wide screen the centre starts at (540, 540) and radius at 405.
        size = DisplayUtils.getScreenWidth(context);
        center.set(size / 2, size / 2);
        rotation = 0;
        radius = size * 0.375f;
    }

    /**
     * Draws on show, tap and drag alike, so new bitmaps reach the view. sharp goes straight to it: 0
     * while interacting, 1 after release. Exceptions from the views are printed and swallowed.
     */
    private void refreshDrawing(int sharp) {
        try {
            // Only blurView is checked, because lineView is assigned alongside it in setup.
            if (blurView != null) {
                blurView.setData(sharp, center.x, center.y, rotation, radius, blurredBitmap, sourceBitmap);
                blurView.invalidate();
                lineView.updateLine(center.x, center.y, rotation, radius);
                lineView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The state is stored before the animation starts, so the listener's callbacks see the stage
     * this call belongs to.
     */
    private void startAnimationWithState(View view, Animation animation, int state) {
        this.state = state;
        view.startAnimation(animation);
    }

    private void attachListener(Animation animation) {
        // Fill-after keeps the view at the animation's final frame once it ends.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // All three animations share this listener, so what happens depends on state at callback
        // time, not on which animation ran.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                showLine();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideLine();
            }
        });
    }

    private void loadAnimations() {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        photoHideAnimation = AnimationUtils.loadAnimation(context, R.anim.photo_alpha_out);
        photoShowAnimation = AnimationUtils.loadAnimation(context, R.anim.photo_alpha_in);
        attachListener(photoShowAnimation);
        attachListener(showAnimation);
        attachListener(photoHideAnimation);
    }

    /**
     * State 1 redraws and then falls through to the state 2 branch, so it also makes the line
     * visible, while state 3 only redraws.
     */
    private void showLine() {
        switch (state) {
            case 1:
                refreshDrawing(0);
            case 2:
                lineView.setVisibility(View.VISIBLE);
                break;
            case 3:
                refreshDrawing(0);
                break;
        }
    }

    /**
     * State 1 does not hide the line. It starts the hide animation as state 3, whose end then
     * draws with sharp 1 and hides the line. States 2 and 3 differ only in the sharp value.
     */
    private void hideLine() {
        int sharp;
        switch (state) {
            case 1:
                startAnimationWithState(lineView, photoHideAnimation, 3);
                break;
            case 2:
                sharp = 0;
                refreshDrawing(sharp);
                lineView.setVisibility(View.GONE);
                break;
            case 3:
                sharp = 1;
                refreshDrawing(sharp);
                lineView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Requires setup first, because blurView and the animations are null until then.
     */
    public void show() {
        blurView.setVisibility(View.VISIBLE);
        startAnimationWithState(lineView, photoShowAnimation, 1);
    }

    /**
     * Loads the animations and attaches the listener, so it must run before show and before any
     * touch event.
     */
    public void setup(LinearBlurView blurView, LineView lineView, Bitmap sourceBitmap, Bitmap blurredBitmap) {
        this.blurView = blurView;
        this.lineView = lineView;
        this.sourceBitmap = sourceBitmap;
        this.blurredBitmap = blurredBitmap;
        loadAnimations();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are relative to the screen, while getX and getY are relative to
                // the view.
                downRaw.x = event.getRawX();
                downRaw.y = event.getRawY();
                startPoint.x = event.getX(0);
                startPoint.y = event.getY(0);
                if (event.getPointerCount() >= 2) {
                    startPointer2.x = event.getX(1);
                    startPointer2.y = event.getY(1);
                }
                // A fresh one-finger press clears moved, so that the coming UP can be recognised
                // as a tap.
                if (event.getPointerCount() == 1) {
                    moved = false;
                    downTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    // A tap without any drag moves the centre to the finger's position on the
                    // photo.
                    if (!moved) {
                        center.x = event.getX();
                        center.y = event.getY();
                        startAnimationWithState(lineView, showAnimation, 1);
                        return true;
                    }
                    // After a drag or pinch, the hide animation runs as state 3 and the band is
                    // drawn with sharp 1 right away.
                    startAnimationWithState(lineView, photoHideAnimation, 3);
                    refreshDrawing(1);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // (-1, -1) means a pinch finger has just lifted, so this move only re-anchors the
                // drag origin to the remaining finger and leaves the centre where it is.
                if (downRaw.x == -1 && downRaw.y == -1) {
                    downRaw.x = event.getRawX();
                    downRaw.y = event.getRawY();
                    return true;
                } else {
                    if (event.getPointerCount() == 1) {
                        moveRaw.x = event.getRawX();
                        moveRaw.y = event.getRawY();

                        // Only the first move of a gesture starts the show animation, as state 2.
                        if (!moved) {
                            moved = true;
                            startAnimationWithState(lineView, showAnimation, 2);
                        }

                        moveRaw.x = event.getRawX();
                        moveRaw.y = event.getRawY();
                        // Adds the movement since the previous event, then copies moveRaw into
                        // downRaw so the next delta is incremental; for example, raw x going 100,
                        // 110, 125 shifts the centre by 10 and then by 15.
                        center.x += moveRaw.x - downRaw.x;
                        center.y += moveRaw.y - downRaw.y;

                        downRaw.x = moveRaw.x;
                        downRaw.y = moveRaw.y;

                        refreshDrawing(0);
                        return true;
                    } else if (event.getPointerCount() == 2) {
                        moved = true;

                        currentPoint.x = event.getX(0);
                        currentPoint.y = event.getY(0);
                        currentPointer2.x = event.getX(1);
                        currentPointer2.y = event.getY(1);

                        float MIN = 0.0f;
                        float MAX = 1.0f;

                        // Measures the angle between the finger-to-finger vector at the previous
                        // event and now: (100, 0) followed by (0, 100) gives dot 0 and acos 90
                        // degrees, and the cross product 100 * 100 - 0 * 0 = 10000 is positive, so
                        // rotation grows by 90.
                        float dx1 = startPointer2.x - startPoint.x;
                        float dy1 = startPointer2.y - startPoint.y;
                        float dx2 = currentPointer2.x - currentPoint.x;
                        float dy2 = currentPointer2.y - currentPoint.y;
                        double magn1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
                        double magn2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);

                        double dot = (dx1 * dx2 + dy1 * dy2) / magn1 / magn2;
                        // 防止出现 < min 或 > max
                        dot = Math.max(Math.min(dot, MAX), MIN);

                        float delAngle = (float) ((float) Math.acos(dot) * 180 / Math.PI);

                        // The sign of the 2D cross product gives the turn direction, since acos
                        // alone yields only a magnitude.
                        float ds = dx1 * dy2 - dx2 * dy1;
                        if (ds < 0) {
                            delAngle = -delAngle;
                        }

                        rotation += delAngle;
                        // Wraps rotation back into 0 to 360; for example, 350 + 20 = 370 becomes
                        // 10.
                        while (rotation > 360) {
                            rotation -= 360;
                        }
                        while (rotation < 0) {
                            rotation += 360;
                        }

                        double spacing = DisplayUtils.spacing(event);
                        // A spacing that grows from 200 to 300 multiplies radius by 1.5, and the
                        // next line keeps radius at 40 or more.
                        double scale = spacing / lastSpacing;
                        radius *= scale;

                        radius = Math.max(radius, 40);

                        refreshDrawing(0);


                        lastSpacing = spacing;

                        // The current positions become the reference for the next move, so each
                        // event applies only its own change in angle.
                        startPoint.x = currentPoint.x;
                        startPoint.y = currentPoint.y;
                        startPointer2.x = currentPointer2.x;
                        startPointer2.y = currentPointer2.y;

                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startPoint.x = event.getX(0);
                startPoint.y = event.getY(0);

                if (event.getPointerCount() >= 2) {
                    startPointer2.x = event.getX(1);
                    startPointer2.y = event.getY(1);

                    // Starting distance for the pinch, taken when the second finger lands; the
                    // first two-finger move divides by it.
                    lastSpacing = DisplayUtils.spacing(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Sentinel checked in the ACTION_MOVE branch.
                downRaw.x = -1;
                downRaw.y = -1;
                return true;
        }
        return true;
    }
}
