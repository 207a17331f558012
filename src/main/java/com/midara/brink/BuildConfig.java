package com.midara.brink;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.midara.brink";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3032;
  public static final String VERSION_NAME = "0.6";
}
