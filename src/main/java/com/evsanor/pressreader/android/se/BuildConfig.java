package com.evsanor.pressreader.android.se;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsanor.sampleedition.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "se";
  public static final int VERSION_CODE = 3673;
  public static final String VERSION_NAME = "4.7.16.0328";
}
