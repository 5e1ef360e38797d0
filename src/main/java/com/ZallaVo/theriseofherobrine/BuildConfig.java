package com.ZallaVo.theriseofherobrine;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ZallaVo.theriseofherobrine";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 740;
  public static final String VERSION_NAME = "7.4";
}
