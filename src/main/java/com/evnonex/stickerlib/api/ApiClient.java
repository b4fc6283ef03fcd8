package com.evnonex.stickerlib.api;

import com.evnonex.bodystyleforman.util.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit of the sticker server, on Constants.stickerBaseUrl. It is built again when that
 * setting changes.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(Constants.stickerBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.stickerBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
