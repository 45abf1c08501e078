package com.priteza.unlimited;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.priteza.unlimited";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 116;
    public static final String VERSION_NAME = "28.0";
}
