package com.kb.mob;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kb.mob";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.59";
  public static final int VERSION_CODE = 118;
}
