/*
 * Picks a category id from the arguments and shows its stickers. Rows already in the local
 * database are used first, and the server is asked only when none exist. A server answer is shown
 * at once and then handed to StoreStickersService in an Intent. stickerItems always holds the
 * array the grid is showing, and taps index into it. The sticker's bytes are then fetched through
 * AppUtils and decoded before they reach the listener.
 */
package com.evnonex.global.stickers.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evnonex.bodystyleforman.R;
import com.evnonex.global.stickers.adapter.StickerAdapter;
import com.evnonex.global.stickers.api.ApiClient;
import com.evnonex.global.stickers.api.ApiInterface;
import com.evnonex.global.stickers.app_util.AppUtils;
import com.evnonex.global.stickers.db.DbDataSource;
import com.evnonex.global.stickers.model.StickerItem;
import com.evnonex.global.stickers.model.StickerMain;
import com.evnonex.global.stickers.syncdb.StoreStickersService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The stickers of category "sticker_category" in a grid: the stored ones, else those of the
 * server (then stored by StoreStickersService). A tapped sticker goes as a Bitmap to the host
 * activity, which implements StickerSelectedListener.
 */
public class MainStickerFragment extends Fragment {

    public interface StickerSelectedListener {
        void onStickerSelected(Bitmap sticker);
    }

    private StickerSelectedListener listener;
    private DbDataSource dbDataSource;
    private GridView stickerGrid;
    private TextView hintText;
    private StickerItem[] stickerItems;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and taps are then
        // ignored.
        if (context instanceof StickerSelectedListener) {
            listener = (StickerSelectedListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_sticker_fragment, container, false);
        stickerGrid = root.findViewById(R.id.main_sticker_grid);
        hintText = root.findViewById(R.id.main_sticker_hint);
        stickerGrid.setOnItemClickListener((parent, view, position, id) -> onStickerTapped(position));

        // Uses category 5 when there are no arguments or the key is missing.
        int categoryId = getArguments() == null ? 5 : getArguments().getInt("sticker_category", 5);
        dbDataSource = new DbDataSource(getActivity());
        // The database must be open before this read, and it stays open because taps reuse
        // dbDataSource to fetch sticker bytes.
        dbDataSource.openDatabase();
        StickerItem[] stored = dbDataSource.getImagesByCatId(categoryId, 3);
        if (stored != null && stored.length > 0) {
            showStickers(stored);
        } else {
            // This runs only when the database has no rows for the category; the answer comes back
            // through stickerCallback.
            ApiClient.getClient().create(ApiInterface.class).getStickerMain(categoryId).enqueue(stickerCallback);
        }
        return root;
    }

    /**
     * Field initialisers run when the fragment is constructed, so this callback already exists
     * when onCreateView enqueues the call.
     */
    private Callback<StickerMain> stickerCallback = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            StickerMain stickerMain = response.body();
            // The answer can arrive after the fragment has left its activity; then nothing is
            // touched.
            if (getActivity() == null) return;
            // A null body, such as one from an error status, or a body with no items shows the
            // hint instead of a grid.
            if (stickerMain == null || stickerMain.getItems() == null) {
                hintText.setVisibility(View.VISIBLE);
                return;
            }
            showStickers(stickerMain.getItems());
            // Only stickers fetched from the server go to the service, so a later visit finds them
            // in the database. putExtra needs StickerMain to be Serializable or Parcelable.
            Intent intent = new Intent(getActivity(), StoreStickersService.class);
            intent.putExtra("sticker_main", stickerMain);
            getActivity().startService(intent);
        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            // On a network failure the grid stays empty and the hint is shown.
            if (hintText != null) hintText.setVisibility(View.VISIBLE);
        }
    };

    private void showStickers(StickerItem[] items) {
        stickerItems = items;
        // Each call replaces the adapter, so the grid always matches stickerItems.
        hintText.setVisibility(View.GONE);
        stickerGrid.setAdapter(new StickerAdapter(items, getActivity()));
    }

    private void onStickerTapped(int position) {
        // The bytes come back later; the checks drop them if none came, there is no listener, or
        // the fragment was removed in the meantime.
        AppUtils.loadImageBytes(dbDataSource, stickerItems[position].getActualitem_url(), bytes -> {
            if (bytes == null || listener == null || !isAdded()) return;
            Bitmap sticker = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for bytes it cannot read, and then nothing is reported.
            if (sticker != null) listener.onStickerSelected(sticker);
        });
    }
}
