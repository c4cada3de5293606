package pl.com.norveno.android.apps.mlaslite8;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.com.norveno.android.apps.mlaslite8";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "8.4.2";
  public static final boolean DISABLE_UPDATES = false;
}
