package com.zalsavan.utils;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Provides the OkHttp clients of the library: one shared client with the
 * default 30 second timeout, and clients for custom timeouts that share its
 * connection pool.
 */
public final class HttpClientFactory {

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private static final OkHttpClient SHARED = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    private HttpClientFactory() {
        // Utility class
    }

    public static OkHttpClient getSharedClient() {
        return SHARED;
    }

    public static OkHttpClient withTimeout(int timeout, TimeUnit unit) {
        return SHARED.newBuilder()
                .connectTimeout(timeout, unit)
                .readTimeout(timeout, unit)
                .writeTimeout(timeout, unit)
                .build();
    }
}
