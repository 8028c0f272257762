package com.rendario.galabasesdk.logmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rendario.galabasesdk.logmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nojar";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
