package uk.zenrezo.kurdtik;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uk.zenrezo.kurdtik";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final String STORE = "direct";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.15";
}
