/*
 * Wraps each call in OkHttp's interceptor chain: it reads the level once, logs the request, times
 * chain.proceed, then logs the response and, at BODY, its body. At NONE the call passes straight
 * through unlogged. The Logger decides where lines go, and private helpers pick which headers to
 * skip, whether a body exists, whether it is content-encoded, its charset and whether it looks
 * like text.
 */
package com.lorvelix.network.http.interceptor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Logs each call line by line through a Logger: request and response lines, headers (HEADERS),
 * and bodies (BODY). At BODY the whole response body is read into memory before it is handed on;
 * the response ends with a line starting "<-- END HTTP".
 */
public class HttpLoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        NONE, HEADERS, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    /**
     * volatile so a setLevel from another thread is seen by calls that start later; NONE by
     * default, so nothing is logged until a level is set.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Copied to a local so a setLevel during the call cannot mix levels within one call's log.
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logBody = level == Level.BODY;
        RequestBody requestBody = request.body();
        Connection connection = chain.connection();
        logger.log("--> " + request.method() + ' ' + request.url() + (connection != null ? " " + connection.protocol() : ""));
        if (requestBody != null) {
            if (requestBody.contentType() != null) {
                logger.log("Content-Type: " + requestBody.contentType());
            }
            // -1 means the length is unknown, so the line is left out.
            if (requestBody.contentLength() != -1) {
                logger.log("Content-Length: " + requestBody.contentLength());
            }
        }
        logHeaders(request.headers(), requestBody != null);
        if (!logBody || requestBody == null) {
            logger.log("--> END " + request.method());
        } else if (isEncoded(request.headers())) {
            logger.log("--> END " + request.method() + " (encoded body omitted)");
        } else {
            // The body is written into a separate buffer just for logging; sending the request
            // writes it again.
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            logger.log("");
            if (isPlaintext(buffer)) {
                logger.log(buffer.readString(charsetOf(requestBody.contentType())));
                logger.log("--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");
            } else {
                logger.log("--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)");
            }
        }

        // Timing covers only chain.proceed, not the request logging above.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            logger.log("<-- HTTP FAILED: " + e);
            // The failure is logged and rethrown unchanged, so callers still see the IOException.
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        logger.log("<-- " + response.code() + (response.message().isEmpty() ? "" : " " + response.message())
                + ' ' + response.request().url() + " (" + tookMs + "ms)");
        logHeaders(response.headers(), false);

        ResponseBody responseBody = response.body();
        if (!logBody || responseBody == null || !hasBody(response)) {
            logger.log("<-- END HTTP");
            return response;
        }
        BufferedSource source = responseBody.source();
        // Asking for Long.MAX_VALUE bytes buffers the entire body; the bytes stay in the source's
        // buffer, so the caller can still read them.
        source.request(Long.MAX_VALUE);
        Buffer buffer = source.getBuffer();
        if (isEncoded(response.headers())) {
            logger.log("<-- END HTTP (encoded " + buffer.size() + "-byte body omitted)");
        } else if (!isPlaintext(buffer)) {
            logger.log("");
            logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
        } else {
            if (buffer.size() != 0) {
                logger.log("");
                // A clone is read so the shared buffer keeps its bytes for the caller.
                logger.log(buffer.clone().readString(charsetOf(responseBody.contentType())));
            }
            logger.log("<-- END HTTP (" + buffer.size() + "-byte body)");
        }
        return response;
    }

    /**
     * Content-Type and Content-Length of a request body were already logged from the body.
     */
    private void logHeaders(Headers headers, boolean skipBodyHeaders) {
        for (int i = 0, count = headers.size(); i < count; i++) {
            String name = headers.name(i);
            // Comparison ignores case, since header names may arrive in any case.
            if (skipBodyHeaders && ("Content-Type".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name))) {
                continue;
            }
            logger.log(name + ": " + headers.value(i));
        }
    }

    private static boolean hasBody(Response response) {
        if (response.request().method().equals("HEAD")) {
            return false;
        }
        int code = response.code();
        // Codes outside 1xx that are not 204 or 304 count as having a body; e.g. 200 returns true
        // here, while 204 falls through to the length and chunked checks.
        if ((code < 100 || code >= 200) && code != 204 && code != 304) {
            return true;
        }
        return response.body().contentLength() > 0 || "chunked".equalsIgnoreCase(response.header("Transfer-Encoding"));
    }

    private static boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // An absent header or "identity" means unencoded bytes; gzip or any other value counts as
        // encoded.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    private static Charset charsetOf(MediaType contentType) {
        // Uses the charset named in the media type, falling back to UTF-8 when it names none or
        // there is no content type.
        return contentType != null ? contentType.charset(UTF8) : UTF8;
    }

    /**
     * True when the first 16 code points hold no control characters other than whitespace.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // At most 64 bytes are copied, since 16 code points take at most 4 bytes each in
            // UTF-8; copying leaves buffer itself unchanged.
            buffer.copyTo(prefix, 0, Math.min(buffer.size(), 64));
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            // Thrown when a UTF-8 sequence is cut off by the end of the data, and such data is
            // treated as binary.
            return false;
        }
    }
}
