/*
 * One carousel page: it shows a template image at a square half the screen width and, when tapped,
 * opens the sticker detail screen for a category chosen by the page position. Each view creation
 * requests the master JSON through Retrofit, and the callback keeps every category after the first
 * four. The tap handler looks up a fixed category id for its position in that array, so a tap
 * before the response has arrived only shows a toast.
 */
package com.evnonex.bodystyleforman.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.evnonex.bodystyleforman.R;
import com.evnonex.bodystyleforman.activities.DetailedStickerAdsActivity;
import com.evnonex.bodystyleforman.activities.LaunchActivity;
import com.evnonex.bodystyleforman.util.Constants;
import com.evnonex.bodystyleforman.view.CarouselLinearLayout;
import com.evnonex.global.stickers.api.ApiClient;
import com.evnonex.global.stickers.api.ApiInterface;
import com.evnonex.global.stickers.model.MasterCategory;
import com.evnonex.global.stickers.model.MasterJson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemFragment extends Fragment {

    // Store instance variables
    MasterCategory categories[] = null;
    private int screenWidth, screenHeight;
    /**
     * Blocks repeat taps for one second after a tap.
     */
    private boolean clickLocked = false;

    /**
     * Retrofit on Android runs these callbacks on the main thread, the same thread that reads
     * categories in the tap handler.
     */
    private Callback<MasterJson> categoriesCallback = new Callback<MasterJson>() {
        @Override
        public void onResponse(Call<MasterJson> call, Response<MasterJson> response) {
            try {
                Log.i("LaunchActivity", "onResponse: " + response.body().toString());

                MasterJson masterJson = response.body();
                int categoryCount = masterJson.getCategories().length;

                // The first four categories are skipped: with 10 categories, indices 4–9 fill a
                // 6-entry array. With fewer than four, the array size is negative, and that
                // exception, like a null body, is caught and leaves categories null.
                categories = new MasterCategory[categoryCount - 4];

                for (int sourceIndex = 4, i = 0; sourceIndex < categoryCount; sourceIndex++, i++) {

                    categories[i] = masterJson.getCategories()[sourceIndex];
                }
            } catch (Exception e) {

                e.printStackTrace();
                categories = null;
            }
        }

        // A failed request leaves categories unchanged, which is null unless an earlier response
        // was stored.
        @Override
        public void onFailure(Call<MasterJson> call, Throwable t) {

        }
    };


    // newInstance constructor for creating fragment with arguments
    public static Fragment newInstance(LaunchActivity context, int pos, float scale,int resourceId) {
        // Stores the page position, the carousel scale and the drawable resource id to show.
        Bundle args = new Bundle();
        args.putInt("position", pos);
        args.putFloat("scale", scale);
        args.putInt("template_id",resourceId);
        return Fragment.instantiate(context, ItemFragment.class.getName(), args);
    }

    /**
     * Linear search by category id; returns null when no category has that id. Callers must make
     * sure categories is non-null first.
     */
    private MasterCategory findCategory(int categoryId) {
        for (int i = 0; i < categories.length; i++) {
            if (categoryId == categories[i].getCat_Id()) return categories[i];
        }
        return null;
    }

    /**
     * Stores the display size in pixels; only the width is used, to size the page image.
     */
    private void readScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readScreenSize();
    }

    // Inflate the view for the fragment based on layout XML
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a parent container no view is created.
        if (container == null) {
            return null;
        }

        int position = getArguments().getInt("position");
        float scale = getArguments().getFloat("scale");
        int imageResId = getArguments().getInt("template_id");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 2,screenWidth / 2);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.viewpager_fragment_image, container, false);
        CarouselLinearLayout rootContainer = root.findViewById(R.id.root_container);

        ImageView pagerImage = root.findViewById(R.id.pagerImg);
        // A new request is made each time the view is created; the tap handler works only after
        // its response has been stored.
        ApiClient
                .getClient()
                .create(ApiInterface.class)
                .getMasterJson()
                .enqueue(categoriesCallback);

        pagerImage.setLayoutParams(params);
        Glide.with(this)
                .load(imageResId)
                .into(pagerImage);
        pagerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(clickLocked) return;

                clickLocked = true;
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 1000);

                // Categories are null or empty until a successful response arrives.
                if (categories == null || categories.length <= 0) {

                    Constants.showToast(getActivity(), "Please check internet connection");

                    return;
                }


                MasterCategory category = null;

                // Positions 0–5 map to fixed category ids; any other position leaves category
                // null.
                switch (position) {

                    case 0:

                        category = findCategory(25);

                        break;
                    case 1:

                        category = findCategory(2000);

                        break;


                    case 2:

                        category = findCategory(30);

                        break;


                    case 3:


                        category = findCategory(31);

                        break;
                    case 4:

                        category = findCategory(32);

                        break;
                    case 5:

                        category = findCategory(21);

                        break;

                }
                // The loaded categories may lack this page's id: then there is nothing to open.
                if (category == null) return;

                // Passes the category's id, banner image, sticker count and lock value to the
                // detail screen.
                Intent intent = new Intent(getActivity(), DetailedStickerAdsActivity.class);
                intent.putExtra(Constants.catIdStickerKey, category.getCat_Id());
                intent.putExtra(Constants.stickerBannerUriKey, category.getBanner_Image());
                intent.putExtra(Constants.stickerCountKey, category.getCount());
                intent.putExtra(Constants.catLockTypeKey, category.getLock());

                getActivity().startActivity(intent);

            }
        });
        // Applies the scale the pager passed in newInstance.
        rootContainer.setScaleBoth(scale);
        return root;
    }


}
