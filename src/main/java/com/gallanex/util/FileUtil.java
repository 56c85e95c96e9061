package com.gallanex.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    /**
     * The root under which the app keeps its audio: the shared external storage.
     */
    public static File getAudioRoot() {
        return Environment.getExternalStorageDirectory();
    }
}
