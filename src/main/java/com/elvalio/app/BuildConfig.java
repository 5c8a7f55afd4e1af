package com.elvalio.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvalio.spinning.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "spinning";
    public static final int VERSION_CODE = 405;
    public static final String VERSION_NAME = "11.006";
    public static final boolean NewHomeCarouselHardCodeOn = false;
    // Fields from build type: release
    public static final String GIT_HASH = "023e21177";
    public static final String GIT_BRANCH = "v11.006";
    public static final long BUILD_TIMESTAMP = 1680787405231L;
}
