package eu.albetec.viewsensor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.comelitgroup.comelitsensor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comelit";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "2.10";
}
