package com.brivatix.vpndnsandroidclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.brivatix.vpndnsandroidclient";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 83;

  public static final String VERSION_NAME = "10.1";

  public static final long BUILD_TIMESTAMP = 1774877970152L;
}
