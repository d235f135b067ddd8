package vn.zalnono;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "vn.zalnono";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29945005;
    public static final String VERSION_NAME = "1.20261208.1025";
    public static final String UPDATE_BASES = "https://updates.example";
    public static final String UPDATE_PATH = "app";
}
