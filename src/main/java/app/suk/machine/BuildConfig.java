package app.suk.machine;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.suk.machine.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String BUILD_TIME = "1777217724611";
  public static final String DEFAULT_KIOSK_URL = "https://kiosk.example/machine";
}
