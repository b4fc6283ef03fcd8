package com.evnonex.global.stickers.api;

import retrofit2.Retrofit;

/**
 * Hands on to the stickerlib client: one Retrofit on Constants.stickerBaseUrl.
 */
public class ApiClient {
    public static Retrofit getClient() {
        return com.evnonex.stickerlib.api.ApiClient.getClient();
    }
}
