/*
 * Supplies one ItemFragment per entry of a TypedArray of resource ids to the launch activity's
 * ViewPager. It also listens to that pager and scales pages while scrolling, so the current page
 * shrinks from 1 to 0.7 and the next grows from 0.7 to 1. Fragments are found again through the
 * tag FragmentPagerAdapter gives them, so getFragmentTag must follow that scheme. Selected
 * positions are forwarded to the activity when it implements PageChangeListener.
 */
package com.evnonex.bodystyleforman.adapter;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.fragments.ItemFragment;
import com.evnonex.bodystyleforman.view.CarouselLinearLayout;

public class CarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private LaunchActivity activity;
    private FragmentManager fragmentManager;
    private TypedArray resourceIds;
    private float scale;
    private PageChangeListener listener;

    public CarouselPagerAdapter(LaunchActivity activity, FragmentManager supportFragmentManager, TypedArray
            resourceIds) {
        super(supportFragmentManager);
        fragmentManager = supportFragmentManager;
        this.activity = activity;
        this.resourceIds = resourceIds;
        // The listener is set only when the activity implements PageChangeListener; otherwise it
        // stays null.
        if (activity instanceof PageChangeListener) {
            listener = (PageChangeListener) activity;
        }
    }

    private CarouselLinearLayout getCarousel(int position) {
        String tag = getFragmentTag(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment.getView().findViewById(R.id.root_container);
    }

    /**
     * Rebuilds the tag of an attached fragment from a fixed prefix, the pager's view id and the
     * position; for example, pager id 42 and position 3 give a tag ending in ":42:3".
     */
    private String getFragmentTag(int position) {
        return "android:switcher:" + activity.viewPager.getId() + ":" + position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // At offset 0.5 the current page scales to 1 - 0.15 = 0.85 and the next to 0.7 + 0.15 =
        // 0.85, so they meet halfway; the two scales always sum to 1.7.
        if (positionOffset >= 0f && positionOffset <= 1f) {
            // On the last page, or before a neighbour fragment or its view exists, a lookup
            // throws; the catch logs it, and any scale already applied stays.
            try {
                CarouselLinearLayout cur = getCarousel(position);
                cur.setScaleBoth(1 - 0.3f * positionOffset);
                CarouselLinearLayout next = getCarousel(position + 1);
                next.setScaleBoth(0.7f + 0.3f * positionOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        listener.onPageChanged(position);
    }

    @Override
    public int getCount() {

        try {
            return resourceIds.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // The page at LaunchActivity.currentPage starts at full size and every other page
            // starts at 0.7, matching the resting scales that onPageScrolled produces.
            if (position == LaunchActivity.currentPage) {
                scale = 1f;
            } else {
                scale = 0.7f;
            }
            // Taking the remainder keeps the resource lookup in range; when getCount equals the
            // array length, positions are unchanged.
            position = position % resourceIds.length();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ItemFragment.newInstance(activity, position, scale, resourceIds.getResourceId(position, 0));
    }

    public interface PageChangeListener {
        public void onPageChanged(int position);
    }

}
