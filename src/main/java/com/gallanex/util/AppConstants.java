/*
 * Shared keys, request codes and limits kept as static constants, plus two folder paths that are
 * built once, when the class loads, from the directory FileUtil.getAudioRoot() returns.
 */
package com.gallanex.util;

public class AppConstants {

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_PATH_CUSTOM = "path_custom";
    public static final String KEY_NEW_PATH = "key_new_path";
    public static final int REQUEST_CODE_RECORD = 10;
    public static final int REQUEST_CODE_PLAY = 11;
    public static final int METADATA_DURATION_KEY = 9;
    public static String CROSS_APPS_URL = "http://crossapps.example/list/cross_apps.txt";
    public static final String KEY_PATH_CHANGE_VOICE = "key_path_file_change_voice";
    public static final String KEY_POS_AUDIO = "key_pos_audio";
    public static final int DEFAULT_VALUE = 0;
    public static final int MAX_ITEMS = 999;
    /**
     * These two paths are mutable statics fixed at class load, and tempFolder is a dot-prefixed
     * subfolder of audioFolder.
     */
    public static String audioFolder = FileUtil.getAudioRoot().getAbsolutePath() + "/VoiceChanger";
    public static String tempFolder = FileUtil.getAudioRoot().getAbsolutePath() + "/VoiceChanger/.temp";

}
