/*
 * Steps an ImageView's background through imageIds with a timed Runnable and relabels a TextView
 * whenever an index wraps. startRotation posts the Runnable on a Handler; each pass switches onto
 * the launcher's UI thread, fades the current image into the next one, advances both indices and
 * reposts itself. The context must be a LaunchActivity, because every pass casts it to one.
 */
package com.evnonex.bodystyleforman.util;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.LaunchActivity;

/**
 * Cross-fades an ImageView's background through imageIds, one step every 6 seconds, looping until
 * the launcher is destroyed.
 */
public class BackgroundRotator {
    int[] imageIds = {R.drawable.picstun,R.drawable.cookingfest};
    private Context context;
    private Animation animation;


    public BackgroundRotator(Context context){
        this.context = context;
    }


    public String startRotation(final ImageView imageView, final TextView textView){

        animation = AnimationUtils.loadAnimation(context, R.anim.scale);
        animation.setRepeatCount(Animation.INFINITE);
        // A Handler built with no Looper binds to the calling thread's Looper, so startRotation
        // must run on a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        // One-element arrays let the anonymous Runnable change the indices between passes, which
        // captured local ints do not allow.
        final int[] currentIndex = {0};
        final int[] nextIndex = {1};
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((LaunchActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TransitionDrawable transitionDrawable = new TransitionDrawable( new Drawable[]{context.getResources().getDrawable(imageIds[currentIndex[0]]),
                                context.getResources().getDrawable(imageIds[nextIndex[0]])});
                        transitionDrawable.setCrossFadeEnabled(true);
                        imageView.setBackgroundDrawable(transitionDrawable);
                        transitionDrawable.startTransition( 2000);
                        // With two images, the first pass fades 0 into 1; next then reaches 2,
                        // sets "Cooking Fest" and wraps to 0. The second pass fades 1 into 0;
                        // current reaches 2, sets "PicStun" and wraps to 0, and the cycle repeats.
                        currentIndex[0]++;
                        nextIndex[0]++;
                        if(nextIndex[0] ==imageIds.length){
                            textView.setText("Cooking Fest");
                            nextIndex[0]=0;
                        }
                        if(currentIndex[0] ==imageIds.length){
                            textView.setText("PicStun");
                            currentIndex[0]=0;
                        }
                        // The Runnable reposts itself until the launcher is destroyed. The 6000 ms
                        // period leaves the 2000 ms fade time to finish.
                        if (((LaunchActivity)context).getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                            handler.postDelayed(this, 6000);
                        }
                    }
                });


            }
        }, 0);
        // The first pass is only posted here, so this returns the label as it was before the
        // rotation changed it.
        return (String) textView.getText();

    }

}
