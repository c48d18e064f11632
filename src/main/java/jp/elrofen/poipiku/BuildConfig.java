package jp.elrofen.poipiku;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.elrofen.poipiku";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "232";
    public static final int VERSION_CODE = 34;
}
