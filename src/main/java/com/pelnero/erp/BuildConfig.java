package com.pelnero.erp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pelnero.erp";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String HOST = "erp.vendor.example";
  public static final String START_URL = "https://erp.vendor.example/erp/";
  public static final String UPDATE_URL = "https://erp.vendor.example/static/app/android.json";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
}
