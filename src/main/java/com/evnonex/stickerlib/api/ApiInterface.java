/*
 * Declares the sticker server's three JSON GET endpoints for Retrofit; each returns an unexecuted
 * Call that the caller executes or enqueues.
 */
package com.evnonex.stickerlib.api;

import com.evnonex.stickerlib.model.MasterJson;
import com.evnonex.stickerlib.model.StickerMain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ApiInterface {
    @GET("stickers/meta/{id}.json")
    Call<StickerMain> getStickerMain(@Path("id") int catId);

    @GET("stickers/beard_master.json")
    Call<MasterJson> getBeardMasterJson();

    @GET("stickers/hair_master.json")
    Call<MasterJson> getHairMasterJson();
}
