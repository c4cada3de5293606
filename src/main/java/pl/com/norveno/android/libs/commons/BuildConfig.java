package pl.com.norveno.android.libs.commons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "pl.com.norveno.android.libs.commons";
  public static final String BUILD_TYPE = "release";
  public static final long BUILD_TIME = 1706623098717L;
}
