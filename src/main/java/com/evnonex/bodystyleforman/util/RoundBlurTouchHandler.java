/*
 * Keeps a circle's centre and radius, updates them from touch events, and pushes them through
 * refreshDrawing to a RoundBlurView and a RoundView outline. Touch handling changes only center
 * and radius. Each gesture stage starts an animation on the outline view, whose listener redraws
 * and shows or hides the outline. State 1 chains into state 3 when its animation ends, and state 3
 * finishes with a sharp draw.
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
import com.evnonex.bodystyleforman.view.RoundBlurView;
import com.evnonex.bodystyleforman.view.RoundView;

/**
 * Circular counterpart of the linear handler. One finger drags the circle, a pinch scales its
 * radius, and a tap without movement moves its centre (the center field). The state
 * field (1, 2 or 3) tells the shared animation listener what to do on start and end. setup must
 * run before show or touch handling.
 */
public class RoundBlurTouchHandler {
    private RoundBlurView blurView;
    private RoundView roundView;

    /**
     * Finger distance at the previous two-finger event, used as the divisor for the next pinch
     * scale.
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
     * Written just before each animation starts, so the callbacks act on the latest gesture stage.
     */
    private int state;

    private int size;

    private Context context;

    private PointF center = new PointF();

    /**
     * Screen positions for dragging; (-1, -1) in downRaw means a pinch finger has lifted and the
     * next move must re-anchor.
     */
    private PointF downRaw = new PointF();
    private PointF moveRaw = new PointF();

    private float radius;

    public RoundBlurTouchHandler(Context context) {
        this.context = context;
        // On a 1080-pixel-wide screen the centre starts at (540, 540) and radius at 202.5, so the
        // circle's diameter is 0.375 of the width.
        size = DisplayUtils.getScreenWidth(context);
        center.set(size / 2, size / 2);
        radius = size * 0.1875f;
    }

    /**
     * Draws on show, tap and drag alike, so new bitmaps reach the view. sharp is 0 while
     * interacting and 1 after release. View exceptions are printed and swallowed.
     */
    private void refreshDrawing(int sharp) {
        try {
            if (blurView != null) {
                blurView.setData(sharp, center.x, center.y, radius, blurredBitmap, sourceBitmap);
                blurView.invalidate();
                // The outline gets the same centre and radius as the blur, so the two stay
                // aligned.
                roundView.setCircle(center.x, center.y, radius);
                roundView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startAnimationWithState(View view, Animation animation, int state) {
        this.state = state;
        view.startAnimation(animation);
    }

    private void attachListener(Animation animation) {
        // Fill-after holds each animation's final frame on the outline view.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                showRoundView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideRoundView();
            }
        });
    }

    private void loadAnimations() {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
        photoHideAnimation = AnimationUtils.loadAnimation(context, R.anim.photo_alpha_out);
        photoShowAnimation = AnimationUtils.loadAnimation(context, R.anim.photo_alpha_in);
        attachListener(showAnimation);
        attachListener(photoHideAnimation);
        attachListener(photoShowAnimation);
    }

    /**
     * In state 1 the redraw falls through to the visibility branch, while state 3 only redraws.
     */
    private void showRoundView() {
        switch (state) {
            case 1:
                refreshDrawing(0);
            case 2:
                roundView.setVisibility(View.VISIBLE);
                break;
            case 3:
                refreshDrawing(0);
                break;
        }
    }

    /**
     * State 1 ends by starting the hide animation as state 3. States 2 and 3 redraw and remove the
     * outline, with sharp 0 and 1 respectively.
     */
    private void hideRoundView() {
        int sharp;
        switch (state) {
            case 1:
                startAnimationWithState(roundView, photoHideAnimation, 3);
                break;
            case 2:
                sharp = 0;
                refreshDrawing(sharp);
                roundView.setVisibility(View.GONE);
                break;
            case 3:
                sharp = 1;
                refreshDrawing(sharp);
                roundView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Requires setup first, because blurView and the animations are null until then.
     */
    public void show() {
        blurView.setVisibility(View.VISIBLE);
        startAnimationWithState(roundView, photoShowAnimation, 1);
    }

    public void setup(RoundBlurView blurView, RoundView roundView, Bitmap sourceBitmap, Bitmap blurredBitmap) {
        this.blurView = blurView;
        this.roundView = roundView;
        this.sourceBitmap = sourceBitmap;
        this.blurredBitmap = blurredBitmap;
        loadAnimations();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRaw.x = event.getRawX();
                downRaw.y = event.getRawY();
                // Only a first-finger press resets moved, so a later UP with no movement counts as
                // a tap.
                if (event.getPointerCount() == 1) {
                    moved = false;
                    downTime = System.currentTimeMillis();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    // A tap without a drag moves the centre to the finger's position on the photo.
                    if (!moved) {
                        center.x = event.getX();
                        center.y = event.getY();
                        // Unlike a drag, the tap redraws at the new centre through state 1's start
                        // callback rather than immediately.
                        startAnimationWithState(roundView, showAnimation, 1);
                        return true;
                    }
                    // After a drag or pinch, the outline fades out as state 3 while the circle is
                    // drawn sharp at once.
                    startAnimationWithState(roundView, photoHideAnimation, 3);
                    refreshDrawing(1);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // On the first move after a pinch finger lifted, the remaining finger's position
                // becomes the origin and the centre is left alone, so it does not jump.
                if (downRaw.x == -1 && downRaw.y == -1) {
                    downRaw.x = event.getRawX();
                    downRaw.y = event.getRawY();
                    return true;
                } else {
                    if (event.getPointerCount() == 1) {
                        moveRaw.x = event.getRawX();
                        moveRaw.y = event.getRawY();

                        if (!moved) {
                            moved = true;
                            startAnimationWithState(roundView, showAnimation, 2);
                        }

                        // Applies the delta since the previous event; copying moveRaw into downRaw
                        // below makes each step incremental.
                        center.x += moveRaw.x - downRaw.x;
                        center.y += moveRaw.y - downRaw.y;

                        downRaw.x = moveRaw.x;
                        downRaw.y = moveRaw.y;

                        refreshDrawing(0);
                        return true;
                    } else if (event.getPointerCount() == 2) {
                        moved = true;

                        double spacing = DisplayUtils.spacing(event);
                        // Scales relative to the previous event: a spacing of 150 after 100
                        // multiplies radius by 1.5, and radius is then kept at 40 or more.
                        double scale = spacing / lastSpacing;
                        radius *= scale;

                        radius = Math.max(radius, 40);

                        refreshDrawing(0);


                        // Saved so the next move scales only by its own change.
                        lastSpacing = spacing;

                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The baseline distance is taken only when exactly two fingers are down, so a
                // third finger leaves it unchanged.
                if (event.getPointerCount() == 2) {
                    lastSpacing = DisplayUtils.spacing(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Sentinel read by the ACTION_MOVE branch.
                downRaw.x = -1;
                downRaw.y = -1;
                return true;
        }
        return true;
    }
}
