package za.co.torvanex.werkfoon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.co.torvanex.werkfoon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final boolean TOETS = false;
  public static final String MEESTER = "MEESTER_PLACEHOLDER";
}
