package com.elneren.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.eq_3.max_elv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elv";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.2.1";
}
