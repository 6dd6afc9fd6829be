/*
 * Holds two static integer constants for the live package.
 */
package com.lorvelix.edu.live;

public class LiveConstant {
    public static final int APPID = 0;
    public static final int ACCOUNT_TYPE = 0;
}
