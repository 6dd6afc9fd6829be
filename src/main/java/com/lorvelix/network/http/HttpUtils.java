package com.lorvelix.network.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtils {

    /**
     * Percent-encodes value as UTF-8 (RFC 3986 style: space as %20, '*' as %2A, '~' kept); with
     * path true the '/' separators are kept.
     */
    public static String urlEncode(String value, boolean path) {
        if (value == null) {
            return "";
        }
        try {
            String encoded = URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            return path ? encoded.replace("%2F", "/") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
