package com.belrero.gxetc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belrero.gxetc";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.4.0";
  public static final int VERSION_CODE = 20210122;
}
