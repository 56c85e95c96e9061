package com.gallanex;

/**
 * Build configuration constants of the application.
 */
public final class AppConfig {

    /** Application ID (package name) */
    public static final String applicationId = "com.showhappy.audio.music.voicechanger";

    /** Build type name */
    public static final String buildType = "release";

    /** Whether this is a debug build */
    public static final boolean debug = false;

    /** Version code */
    public static final int versionCode = 50;

    /** Version name */
    public static final String versionName = "4.0";
}
