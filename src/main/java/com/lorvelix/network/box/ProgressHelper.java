/*
 * Wires progress reporting into OkHttp. upload wraps a request body so that writing it reports
 * progress. download builds a client whose network interceptor swaps every response body for one
 * that appends the bytes it reads to fileName. Progress is offset by range, so counts include
 * bytes already present from an earlier partial download.
 */
package com.lorvelix.network.box;

import com.lorvelix.network.http.RESTUtility;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ProgressHelper {
	// 进度回调间隔
	public static final int sIntervalMs = 100;

	/**
	 * listener may be null, in which case bytes are still counted but nothing is reported.
	 */
	public static ProgressRequestBody upload(RequestBody body, OnProgressUpdateListener listener){
		return new ProgressRequestBody(body, listener);
	}

	/**
	 *
	 * @param range 分片断点
     */
	public static OkHttpClient download(final long range, final String fileName, final OnProgressUpdateListener progressListener){
		OkHttpClient.Builder builder = RESTUtility.getOkHttpClientBuilder(false, true, -1L, null);
		builder.followRedirects(true);
		builder.followSslRedirects(true);
		// As a network interceptor, this wraps each response that comes off the network. The file
		// is written only while the caller reads the wrapped body.
		builder.addNetworkInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Response response = chain.proceed(chain.request());
				return response.newBuilder().body(new ProgressResponseBody(response.body(), fileName ,range, progressListener)).build();
			}
		});
		return builder.build();
	}
}
