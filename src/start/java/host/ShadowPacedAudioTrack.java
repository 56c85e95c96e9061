// Host's side (what a device provides) for tests and the start: AudioTrack writes of shorts and floats reach the speaker too.
package host;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Global shadow (robolectric.properties {@code shadows=}): Robolectric handles only byte writes;
 * here short[] and float[] writes go the same way (as little-endian PCM bytes), so they count in the
 * playback position, reach ShadowAudioTrack's data listeners and take real time like byte writes.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
        return written < 0 ? written : written / 2;
    }

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 4, format, blocking);
        return written < 0 ? written : written / 4;
    }
}
