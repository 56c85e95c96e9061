// Host's side (what a device provides) for tests and the start: the one entry point that installs it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;

import com.gallanex.util.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMimeTypeMap;

/**
 * Call {@link #install(Application)} in each test's @Before (and once in the start): media store,
 * real media durations for MediaPlayer (MediaMetadataRetriever's come from the global shadow in
 * robolectric.properties), MimeTypeMap, storage and microphone permissions, the tone microphone, a
 * real-time speaker, and the started-service runner. Robolectric resets its shadows after each
 * test, so install again per test.
 */
public final class Host {
    private static Application app;
    private static MediaStoreProvider mediaStore;
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = Host::playInRealTime;

    private Host() {
    }

    /** Same as install(RuntimeEnvironment.getApplication()). */
    public static void install() {
        install(RuntimeEnvironment.getApplication());
    }

    public static void install(Application application) {
        app = application;
        // The app fixes its folder once per JVM (AppConstants); a device keeps one external storage,
        // so every test sees the folder the app chose.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConstants.audioFolder).getParentFile().toPath());
        if (mediaStore != null) mediaStore.shutdown(); // the previous test's store
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long millis = RealAudio.durationMillis(RealAudio.fileOf(source));
            return millis > 0 ? new ShadowMediaPlayer.MediaInfo((int) millis, 0) : null;
        });
        ShadowMimeTypeMap mimeTypes = shadowOf(MimeTypeMap.getSingleton());
        RealAudio.MIME_TYPES.forEach(mimeTypes::addExtensionMimeTypeMapping);
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        setMicrophoneTone(ToneMicrophone.DEFAULT_HZ);
        ShadowAudioRecord.setSourceProvider(new ToneMicrophone());
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        StartedServices.reset(application);
    }

    /** The microphone hears a sine tone of this frequency from now on (default 440 Hz). */
    public static void setMicrophoneTone(double hz) {
        ToneMicrophone.frequencyHz = hz;
    }

    /**
     * Adds an existing audio file to the media store as the OS's media scanner does (see
     * MediaStoreProvider.addScannedFile); dateAddedSeconds is the date_added column, in seconds.
     */
    public static Uri addMediaFile(File file, long dateAddedSeconds) {
        return MediaStoreProvider.addScannedFile(file, dateAddedSeconds);
    }

    /**
     * Does for started services what Android does: creates each service once, delivers every intent
     * given to startService to onStartCommand (in order), destroys a service once it stopped itself
     * or was stopped with stopService, and keeps ActivityManager's running-services list in step.
     * Returns the number of intents delivered. Idle the main looper afterwards for what they posted.
     */
    public static int runStartedServices() {
        return StartedServices.run(app);
    }

    /**
     * Runs started services and idles the main looper until no service is running (e.g. RecordService
     * finishing its file on its own thread after a stop), or the timeout passes. True if all stopped.
     * Call on the main (test) thread.
     */
    public static boolean awaitServicesStopped(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!StartedServices.anyRunning()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Whether a service of this class is running (created and not yet destroyed) on the host. */
    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(serviceClass.getName())) return true;
        }
        return false;
    }

    /** A speaker plays what is written to an AudioTrack in real time: the write takes as long as the audio. */
    private static void playInRealTime(AudioTrack track, byte[] data, AudioFormat format) {
        int rate = format.getSampleRate() > 0 ? format.getSampleRate() : track.getSampleRate();
        int frameBytes = Math.max(1, format.getChannelCount()) * bytesPerSample(format.getEncoding());
        long nanos = (long) data.length / frameBytes * 1_000_000_000L / Math.max(1, rate);
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int bytesPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return 3;
            case AudioFormat.ENCODING_PCM_FLOAT:
            case AudioFormat.ENCODING_PCM_32BIT:
                return 4;
            default:
                return 2;
        }
    }
}
