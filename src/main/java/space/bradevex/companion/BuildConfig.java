package space.bradevex.companion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "space.bradevex.companion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.3";
  public static final int VERSION_CODE = 15;
}
