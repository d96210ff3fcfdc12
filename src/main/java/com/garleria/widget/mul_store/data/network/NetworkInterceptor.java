/*
 * An OkHttp interceptor that passes each request on unchanged and returns its response as is,
 * logging at debug level only when enabled.
 */
package com.garleria.widget.mul_store.data.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each request and its response code under tag, when enabled. */
public class NetworkInterceptor implements Interceptor {
    private final String tag;
    private final boolean enabled;

    public NetworkInterceptor(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // Logged after proceed so the code is known; a request that throws is not logged.
        if (enabled) {
            Log.d(tag, request.method() + " " + request.url() + " -> " + response.code());
        }
        return response;
    }
}
