/*
 * Builds Retrofit service proxies and OkHttp clients for the app's REST calls.
 * getOkHttpClientBuilder puts together the common client: an interceptor that can send traffic to
 * another server, a logging interceptor, a cache interceptor, timeouts, a shared disk cache and a
 * user-agent interceptor. createService and getOkHttpClient add one more interceptor on top. It
 * either signs each request through setSignHeaders and Signature4OkHttpClient or adds common
 * headers, and it feeds every response back to Signature4OkHttpClient to update the clock offset.
 * Retrofit proxies come from one static builder under a lock, with a scalars converter plus a Gson
 * instance whose numeric adapters turn "" and "null" into zero.
 */
package com.lorvelix.network.http;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.lorvelix.log.CommonLogger;
import com.lorvelix.network.http.converter.ScalarsConverterFactory;
import com.lorvelix.network.http.dns.HttpDns;
import com.lorvelix.network.http.interceptor.CommonCacheInterceptor;
import com.lorvelix.network.http.interceptor.HttpLoggingInterceptor;
import com.lorvelix.network.http.interceptor.UserAgentInterceptor;
import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RESTUtility {

    /**
     * Values are in milliseconds, so each one is 20 seconds. They are used only when the caller
     * passes a timeout of -1 or 0.
     */
    private static final int DEFAULT_WRITE_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;

    /**
     * Shared by every createService call and changed on each one, so it is only touched inside the
     * synchronized block there.
     */
    private static Retrofit.Builder sRetrofit2builder = new Retrofit.Builder();

    /**
     * Boxed and primitive forms are both registered so fields of either type get the zero-default
     * handling. Dates are parsed with a numeric zone offset, as in the pattern's trailing Z.
     */
    private static Gson sGson = new GsonBuilder()
            .registerTypeAdapter(Integer.class, new IntegerDefault0Adapter())
            .registerTypeAdapter(int.class, new IntegerDefault0Adapter())
            .registerTypeAdapter(Double.class, new DoubleDefault0Adapter())
            .registerTypeAdapter(double.class, new DoubleDefault0Adapter())
            .registerTypeAdapter(Long.class, new LongDefault0Adapter())
            .registerTypeAdapter(long.class, new LongDefault0Adapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

    /**
     * 主要是用来处理错误的数据返回类型，比如应该是String，返回int类型就可能失败。这里统一设置为0,不需要管类型
     */
    public static class IntegerDefault0Adapter implements JsonSerializer<Integer>, JsonDeserializer<Integer> {
        /**
         * Examples: "" and "null" give 0, "12" and 12 give 12, and "abc" reaches getAsInt, whose
         * NumberFormatException becomes a JsonSyntaxException.
         */
        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // getAsString throws for arrays and objects, and the empty catch swallows that, so
                // the numeric parse below decides the result.
                if (json.getAsString().equals("") || json.getAsString().equals("null")) {//定义为int类型,如果后台返回""或者null,则返回0
                    return 0;
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsInt();
            } catch (NumberFormatException e) {
                // Rewrapped so the failure surfaces as a Gson parse error rather than a raw
                // NumberFormatException.
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
            // Written back as a plain JSON number, so the zero-default rule applies only when
            // reading.
            return new JsonPrimitive(src);
        }
    }

    /**
     * Same scheme as the integer adapter: "" or "null" gives 0.0, "3.5" gives 3.5, and a
     * non-numeric string raises JsonSyntaxException.
     */
    public static class DoubleDefault0Adapter implements JsonSerializer<Double>, JsonDeserializer<Double> {
        @Override
        public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                if (json.getAsString().equals("") || json.getAsString().equals("null")) {//定义为double类型,如果后台返回""或者null,则返回0
                    return 0.0d;
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsDouble();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src);
        }
    }


    /**
     * Same scheme again for long fields: "" or "null" gives 0, and a value that does not parse as
     * a long raises JsonSyntaxException.
     */
    public static class LongDefault0Adapter implements JsonSerializer<Long>, JsonDeserializer<Long> {
        @Override
        public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                if (json.getAsString().equals("") || json.getAsString().equals("null")) {//定义为long类型,如果后台返回""或者null,则返回0
                    return 0l;
                }
            } catch (Exception ignore) {
            }
            try {
                return json.getAsLong();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }

        @Override
        public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src);
        }
    }

    /**
     * Signed service with default timeouts, no extra headers, no user agent and no custom SSL
     * socket factory.
     */
    public static <S> S createService(String apiUrl, Class<S> serviceClass, String appSecrect) {
        return createService(apiUrl, serviceClass, true, -1, null, appSecrect, null, false);
    }

    /**
     * Unsigned service with default timeouts and no extra headers, so requests leave unchanged by
     * the per-service interceptor.
     */
    public static <S> S createService(String apiUrl, Class<S> serviceClass) {
        return createService(apiUrl, serviceClass, false, -1, null, null, null, false);
    }

    /**
     * Signed service that also merges commonHeaderMaps into every request before signing.
     */
    public static <S> S createService(String apiUrl, Class<S> serviceClass, ArrayMap<?, ?> commonHeaderMaps, String appSecret, String userAgent, boolean needSSL){
        return createService(apiUrl, serviceClass, true, -1, commonHeaderMaps, appSecret, userAgent, needSSL);
    }

    /**
     * Unsigned service that copies the given map into every request as headers.
     */
    public static <S> S createService(String apiUrl, Class<S> serviceClass, ArrayMap<?, ?> maps) {
        return createService(apiUrl, serviceClass, false, -1, maps, null, null, false);
    }

    /**
     * 创建服务，按需对请求签名或添加公共请求头
     */
    public static <S> S createService(String apiUrl, Class<S> serviceClass, final boolean needSign, long timeout, final ArrayMap<?, ?> commonHeaderMaps, final String appSecrect, String userAgent, boolean needSSL) {
        OkHttpClient.Builder builder = getOkHttpClientBuilder(timeout, userAgent);
        // Appended after the builder's own application interceptors, so it sees the request after
        // the redirect, logging and UserAgentInterceptor steps have run.
        builder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request req = chain.request();
                if (needSign) {
                    // The common headers go in before signing, so any of them that carry the
                    // signing prefix become part of the signature.
                    req = setSignHeaders(chain.request(), commonHeaderMaps, TextUtils.isEmpty(appSecrect) ? HttpConfiguration.APP_KEY : appSecrect);
                } else {
                    // Without signing, a null map leaves the request exactly as it came.
                    if (commonHeaderMaps != null) {
                        req = addPublicHeaders(chain.request(), commonHeaderMaps);
                    }
                }
                Response response;
                // Any exception from the rest of the chain, runtime ones included, is turned into
                // an IOException with the original as cause. Callers therefore only ever see a
                // network error type.
                try {
                    response = chain.proceed(req);
                } catch (Exception e) {
                    Log.e("RESTUtility", String.valueOf(e.getMessage()));
                    throw new IOException("network error!", e);
                }
                // Runs for signed and unsigned services alike, so any response updates the clock
                // offset used by the next signature.
                Signature4OkHttpClient.setTimeOffset(response);
                return response;
            }
        });

        // This only swaps the socket factory. The builder above was made with needSSL false, so
        // logging stays application-level and the disk cache is still set.
        if (needSSL) {
            HttpsFactory httpsFactory = HttpsFactory.getSslSocketFactory(null, null, null);
            builder.sslSocketFactory(httpsFactory.sslSocketFactory);
        }
        OkHttpClient client = builder.build();
        // The builder sets followRedirects(false), so this logs false and 3xx responses reach the
        // caller unfollowed.
        CommonLogger.d("rest","redirect >>> "+client.followRedirects());
        Retrofit retrofit;
        // Locked because the static builder is changed by baseUrl, the factories and client before
        // build.
        synchronized (sRetrofit2builder) {
            retrofit = sRetrofit2builder.baseUrl(apiUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(sGson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(client)
                    .build();
        }
        return retrofit.create(serviceClass);
    }

    /**
     * Every key and value is cast to String, so a non-String entry throws ClassCastException.
     * header() replaces an existing header of the same name instead of adding a second one. A null
     * map is not handled here, and callers check for it first.
     */
    public static Request addPublicHeaders(Request source, ArrayMap<?, ?> commonHeaderMaps) throws IOException {

        Request.Builder builder = source.newBuilder();

        for (Iterator<?> it = commonHeaderMaps.keySet().iterator(); it
                .hasNext(); ) {
            String key = (String) it.next();
            String value = (String) commonHeaderMaps.get(key);

            builder.header(key, value);
        }

        return builder.build();
    }

    /**
     * Merges the common headers, then asks Signature4OkHttpClient for a signature. Without
     * credentials it returns the merged request unsigned. Otherwise it returns the request
     * carrying Date, jid and Authorization headers.
     */
    public static Request setSignHeaders(Request source, ArrayMap<?, ?> commonHeaderMaps, String appSecrect)
            throws IOException {
        Request.Builder builder = source.newBuilder();
        if (commonHeaderMaps != null) {
            for (Iterator<?> it = commonHeaderMaps.keySet().iterator(); it
                    .hasNext(); ) {
                String key = (String) it.next();
                String value = (String) commonHeaderMaps.get(key);

                builder.header(key, value);
            }
        }
        Request temRequest = builder.build();
        // Element 0 is the request with the added Date and jid headers, and element 1 is the
        // signature string.
        Object[] response = Signature4OkHttpClient.getSignature(temRequest, appSecrect);

        // null means Signature4OkHttpClient.init has not supplied both credentials yet.
        if (null == response) {
            return temRequest;
        }

        return signRequest((Request) response[0], (String) response[1]);
    }

    /**
     * The Authorization value is the prefix, then CLIENT_KEY, a colon and the signature, all in
     * one header that replaces any existing one.
     */
    private static Request signRequest(Request request, String signature) {
        return request.newBuilder()
                .header(HttpConfiguration.AUTHORIZATION, HttpConfiguration.AUTHORIZATION_PREFIX + HttpConfiguration.CLIENT_KEY + ":"
                        + signature)
                .build();
    }

    /**
     * Body-level logging, application-level logging interceptor and disk cache enabled.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(long timeout, String userAgent) {
        return getOkHttpClientBuilder(false, false, timeout, userAgent);
    }


    /**
     * Order of the interceptors matters. Application interceptors run in the order they are added,
     * so the server redirect runs first, then logging when it is application-level, then the user
     * agent, then anything callers append.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(boolean headerOnly, boolean needSSL, long timeout, String userAgent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // System property lorvelix.server (e.g. http://127.0.0.1:8080) sends every request to that server, original host in X-Forwarded-Host
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Read on every request, so setting or clearing the property takes effect at once.
                // Path and query are kept and only scheme, host and port change. A malformed value
                // makes HttpUrl.get throw IllegalArgumentException.
                HttpUrl server = System.getProperty("lorvelix.server") == null ? null : HttpUrl.get(System.getProperty("lorvelix.server"));
                Request req = chain.request();
                return chain.proceed(server == null ? req : req.newBuilder().header("X-Forwarded-Host", req.url().host())
                        .url(req.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()).build());
            }
        });

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            // One buffer per client, filled with JSON body lines until the end marker of a
            // response arrives.
            private StringBuilder mBodyMessageBuilder = new StringBuilder();

            @Override
            public void log(String message) {
                // Lines shaped like a JSON object or array are unescaped, pretty-printed and held
                // back, and any other line is logged at once.
                if ((message.startsWith("{") && message.endsWith("}"))
                        || (message.startsWith("[") && message.endsWith("]"))) {
                    message = JsonUtils.formatJson(JsonUtils.decodeUnicode(message));
                    mBodyMessageBuilder.append(message.concat("\n"));
                } else {
                    CommonLogger.d("okhttp_log", message);
                }
                // The end marker of a response flushes the buffered body and clears it for the
                // next response.
                if (message.startsWith("<-- END HTTP")) {
                    String messageBody = mBodyMessageBuilder.toString();
                    mBodyMessageBuilder.setLength(0);
                    // Long bodies go out in 4000-character pieces tagged with their start offset.
                    // A 9000-character body logs pieces at 0 and 4000 of 4000 characters each,
                    // then one at 8000 of 1000 characters.
                    int max_length = 4000;
                    if (messageBody.length() > max_length) {
                        int start = 0;
                        while (start < messageBody.length()) {
                            int end = start + max_length;
                            if (end < messageBody.length()) {
                                CommonLogger.i("okhttp-->" + start, messageBody.substring(start, end));
                            } else {
                                CommonLogger.i("okhttp-->" + start, messageBody.substring(start, messageBody.length()));
                            }
                            start = end;
                        }
                    } else {
                        CommonLogger.d("okhttp_log", messageBody);
                    }
                }

            }
        });
        // HEADERS leaves bodies out of the log, and BODY logs them in full.
        if (headerOnly) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        // 设置缓存
        File cacheDirectory = ContextUtils.getContext().getExternalCacheDir();
        // Only -1 and 0 select the defaults. Any other value sets all three timeouts in
        // milliseconds, and a negative one makes OkHttp throw IllegalArgumentException.
        if (timeout == -1 || timeout == 0) {
            // A network interceptor logs what actually goes over the wire, but it does not run for
            // responses served from cache.
            if (needSSL || headerOnly) {
                builder.addNetworkInterceptor(httpLoggingInterceptor);
            } else {
                builder.addInterceptor(httpLoggingInterceptor);
            }
            // Redirects are turned off, so a 3xx response comes back to the caller as-is.
            builder.addNetworkInterceptor(new CommonCacheInterceptor())
                    .retryOnConnectionFailure(true)
                    .followRedirects(false).followSslRedirects(false)
                    .connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            // Disk caching is skipped when needSSL is set. getExternalCacheDir can return null
            // when external storage is unavailable.
            if(!needSSL) {
                builder.cache(cache(new File(cacheDirectory, "httpdns")));
            }
        } else {
            if (needSSL || headerOnly) {
                builder.addNetworkInterceptor(httpLoggingInterceptor);
            } else {
                builder.addInterceptor(httpLoggingInterceptor);
            }
            builder.addNetworkInterceptor(new CommonCacheInterceptor())
                    .retryOnConnectionFailure(true)
                    .followRedirects(false).followSslRedirects(false)
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS);
            if(!needSSL) {
                builder.cache(cache(new File(cacheDirectory, "httpdns")));
            }
        }
        CommonLogger.d("okhttp","userAgent >>> "+userAgent);
        // Added last among the builder's own interceptors, after logging.
        builder.addInterceptor(new UserAgentInterceptor(userAgent));

        return builder;
    }

    /**
     * The single cache instance behind cache(), replaced only when a different directory is asked
     * for.
     */
    private static Cache sCache;

    /** One Cache per directory, shared by every client: OkHttp allows only one to use a directory. */
    private static synchronized Cache cache(File directory) {
        // Every caller here passes the same "httpdns" directory, so one 5 MiB (5,242,880-byte)
        // cache is built and then reused.
        if (sCache == null || !sCache.directory().equals(directory)) {
            sCache = new Cache(directory, 5 * 1024 * 1024);
        }
        return sCache;
    }

    /**
     * Uses default timeouts, body logging and the HttpDns resolver. commonHeaderMaps is read only
     * inside the signing interceptor, so it has no effect when needSign is false. Unlike
     * createService, the secret is passed on as-is with no APP_KEY fallback.
     */
    public static OkHttpClient getOkHttpClient(boolean needSign, final ArrayMap<?, ?> commonHeaderMaps, final String secrect, String userAgent) {
        OkHttpClient.Builder builder = getOkHttpClientBuilder(-1, userAgent);
        if (needSign) {
            builder.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = setSignHeaders(chain.request(), commonHeaderMaps, secrect);
                    Response response;
                    try {
                        response = chain.proceed(request);
                    } catch (Exception e) {
                        // Wrapped into an IOException like in createService, but nothing is logged
                        // here.
                        throw new IOException("proceed failed !", e);
                    }
                    Signature4OkHttpClient.setTimeOffset(response);
                    return response;
                }
            });
        }
        return builder.dns(new HttpDns()).build();
    }
}
