package com.lorvelix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses HTTP (RFC 822) dates such as "Tue, 15 Nov 1994 08:12:31 GMT", the form
 * Signature4OkHttpClient signs and servers send in the Date header.
 */
public class DateUtils {
    private final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    public DateUtils() {
        rfc822DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public Date parseRfc822Date(String dateString) throws ParseException {
        return rfc822DateFormat.parse(dateString);
    }
}
