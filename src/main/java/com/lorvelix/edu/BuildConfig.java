package com.lorvelix.edu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorvelix.edu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "3.1";
  // Fields from build type: release
  public static final boolean IS_DEBUG = false;
  public static final String BASE_URL = "https://edu-api.example/";
  public static final String BASE_STORAGE_URL = "http://media-bucket.example/";
}
