package se.norsazo.player.util;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient the library shares, so all its calls use one connection pool.
 */
public final class HttpClient {

    private static OkHttpClient instance;

    private HttpClient() {
    }

    public static synchronized OkHttpClient instance(Context context) {
        if (instance == null) {
            instance = new OkHttpClient();
        }
        return instance;
    }
}
