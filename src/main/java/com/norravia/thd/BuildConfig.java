package com.norravia.thd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norravia.thd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thd";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "2.01";
}
