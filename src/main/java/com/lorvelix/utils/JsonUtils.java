package com.lorvelix.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for making JSON bodies readable in the HTTP log.
 */
public class JsonUtils {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /**
     * Indents the JSON text; text that is not JSON comes back unchanged.
     */
    public static String formatJson(String json) {
        try {
            return PRETTY_GSON.toJson(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            return json;
        }
    }

    /**
     * Turns \\uXXXX escapes into the characters they stand for.
     */
    public static String decodeUnicode(String text) {
        Matcher matcher = UNICODE_ESCAPE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
