package de.galvirix.tvproapp.tvpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.galvirix.tvproapp.tvpro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "2.6";
    public static final int BuildID = 0;
    public static final String GitHash = "2680295e";
}
