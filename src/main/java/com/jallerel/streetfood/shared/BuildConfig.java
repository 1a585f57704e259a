package com.jallerel.streetfood.shared;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jallerel.streetfood.vancouver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vancouver";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.12";
}
