package net.zalrivo.gateway;

/**
 * The configuration compiled into this build.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "net.zalrivo.gateway";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.2.1";
}
