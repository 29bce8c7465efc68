package dk.dradavik.epicare.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.dradavik.epicare.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NO";
  public static final int VERSION_CODE = 14100;
  public static final String VERSION_NAME = "1.41";
}
