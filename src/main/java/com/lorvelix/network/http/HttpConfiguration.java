/*
 * Holds constants the HTTP code shares: signing keys, the Authorization header name and value
 * prefix, and a device user-agent fragment.
 */
package com.lorvelix.network.http;

import android.os.Build;

/**
 * HttpConfiguration
 * <p/>
 * Pre-setting http constants.
 */
public final class HttpConfiguration {
  public static final String APP_KEY = "YOUR_APP_KEY";
  public static final String CLIENT_KEY = "YOUR_CLIENT_ID";
  static final String AUTHORIZATION = "Authorization";
  /**
   * Lowercase, because signing lowercases header names before matching this prefix.
   */
  static final String QUDIAN_PREFIX = "x-qudian-";
  static final String AUTHORIZATION_PREFIX = "QUDIAN ";

  public static final String COMMON_USER_AGENT = "(Android;" + Build.MODEL + ";" + Build.VERSION.RELEASE + ";zh_CN)";
}
