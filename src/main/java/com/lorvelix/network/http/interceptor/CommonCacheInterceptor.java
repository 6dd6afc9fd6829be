package com.lorvelix.network.http.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that lets a request's own Cache-Control decide how its response is cached:
 * the request's value replaces the server's Cache-Control and Pragma. Requests without one are
 * left to the server's headers.
 */
public class CommonCacheInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String cacheControl = request.header("Cache-Control");
        if (TextUtils.isEmpty(cacheControl)) {
            return response;
        }
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", cacheControl)
                .build();
    }
}
