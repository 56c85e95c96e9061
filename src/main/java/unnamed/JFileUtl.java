package unnamed;

import android.os.Environment;

import java.io.File;

public class JFileUtl {
    /**
     * The root under which the app keeps its audio: the shared external storage.
     */
    public static File getAudioFile() {
        return Environment.getExternalStorageDirectory();
    }
}
