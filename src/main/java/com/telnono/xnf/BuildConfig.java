package com.telnono.xnf;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telnono.xnf";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "43363044394631";
  public static final String OAK = "YOUR_APP_KEY";
  public static final int VERSION_CODE = 10001;
  public static final String VERSION_NAME = "1.0.1";
}
