package com.evnonex.stickerlib.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evnonex.bodystyleforman.R;
import com.evnonex.global.stickers.ui.MainStickerFragment;

/**
 * The sticker picker of the Accessories and Tattoos tools (extra "category"). A tapped sticker
 * goes back to the caller as Bitmap extra "stickerImage" with RESULT_OK.
 */
public class AccessoriesActivity extends FragmentActivity implements MainStickerFragment.StickerSelectedListener {
    /**
     * The server categories of the two tools.
     */
    private static final int ACCESSORIES_CATEGORY = 35;
    private static final int TATTOOS_CATEGORY = 36;
    private static final int MAX_RESULT_SIZE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessories);
        String category = getIntent().getStringExtra("category");
        ((TextView) findViewById(R.id.accessories_title)).setText(category);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("sticker_category", "Tattoos".equals(category) ? TATTOOS_CATEGORY : ACCESSORIES_CATEGORY);
            MainStickerFragment fragment = new MainStickerFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.accessories_fragment_holder, fragment).commit();
        }
    }

    @Override
    public void onStickerSelected(Bitmap sticker) {
        // The Bitmap travels through the Binder, so it is kept small.
        float scale = Math.min(1f, (float) MAX_RESULT_SIZE / Math.max(sticker.getWidth(), sticker.getHeight()));
        Bitmap result = scale < 1f ? Bitmap.createScaledBitmap(sticker, Math.round(sticker.getWidth() * scale),
                Math.round(sticker.getHeight() * scale), true) : sticker;
        setResult(RESULT_OK, new Intent().putExtra("stickerImage", result));
        finish();
    }
}
