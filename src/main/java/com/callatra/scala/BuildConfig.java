package com.callatra.scala;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callatra.scala";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "8.0.9";
  public static final int ENV_TYPE = 3;
  public static final String SERVER_URL = "http://203.0.113.1:8100/gateway";
}
