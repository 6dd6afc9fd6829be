/*
 * Puts one fixed User-Agent on every request passing through the chain, chosen once in the
 * constructor.
 */
package com.lorvelix.network.http.interceptor;

import android.text.TextUtils;

import com.lorvelix.network.http.HttpConfiguration;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header: the given string, or HttpConfiguration.COMMON_USER_AGENT when it is
 * empty.
 */
public class UserAgentInterceptor implements Interceptor {
    private final String mUserAgent;

    public UserAgentInterceptor(String userAgent) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the common agent.
        mUserAgent = TextUtils.isEmpty(userAgent) ? HttpConfiguration.COMMON_USER_AGENT : userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request instead of adding a second one.
        Request request = chain.request().newBuilder()
                .header("User-Agent", mUserAgent)
                .build();
        return chain.proceed(request);
    }
}
