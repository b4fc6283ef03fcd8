package com.evnonex.global.stickers.api;

import com.evnonex.global.stickers.model.MasterJson;
import com.evnonex.global.stickers.model.StickerMain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The launcher's side of the sticker server; the paths are those of stickerlib's ApiInterface.
 */
public interface ApiInterface {
    @GET("stickers/meta/{id}.json")
    Call<StickerMain> getStickerMain(@Path("id") int catId);

    @GET("stickers/master.json")
    Call<MasterJson> getMasterJson();
}
