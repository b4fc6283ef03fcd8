package com.evnonex.stickerlib.app_util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.evnonex.stickerlib.db.DbDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the whole body of a URL; null on any failure. Call it off the main thread.
     */
    public static byte[] downloadBytes(String url) {
        if (url == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public interface ImageBytesListener {
        void onImageBytes(byte[] bytes);
    }

    /**
     * Hands the stored bytes of an image URL to the listener at once, or downloads them on a
     * worker thread and hands them (null on failure) over on the main thread.
     */
    public static void loadImageBytes(DbDataSource dbDataSource, final String url, final ImageBytesListener listener) {
        byte[] stored = dbDataSource.getImageByUrl(url);
        if (stored != null) {
            listener.onImageBytes(stored);
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final byte[] bytes = downloadBytes(url);
            mainHandler.post(() -> listener.onImageBytes(bytes));
        }).start();
    }
}
