// Stand-in for the AndroidLame MP3 encoder (com.naman14.androidlame), written from this app's
// calls; hands the work on to jump3r, the pure-Java port of LAME (de.sciss.jump3r).
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class AndroidLame {
    private final LameEncoder encoder;
    private final int channels;
    private byte[] pcm = new byte[0];

    AndroidLame(LameBuilder builder) {
        channels = builder.channelConfig == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, builder.bitrate);
        properties.put(LameEncoder.P_CHMODE, channels == 2 ? "jointstereo" : "mono");
        float outRate = builder.outSampleRate > 0 ? builder.outSampleRate : AudioSystem.NOT_SPECIFIED;
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outRate, AudioSystem.NOT_SPECIFIED,
                channels, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(source, target);
    }

    /**
     * Encodes samples frames of 16-bit PCM (left only when mono, left and right when stereo) and
     * puts the MP3 bytes that are ready into mp3buf. Returns how many bytes were written there;
     * LAME keeps back what does not yet fill a frame until the next call or flush().
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int length = samples * channels * 2;
        if (pcm.length < length) {
            pcm = new byte[length];
        }
        int j = 0;
        for (int i = 0; i < samples; i++) {
            j = put(left[i], j);
            if (channels == 2) {
                j = put(right[i], j);
            }
        }
        return encoder.encodeBuffer(pcm, 0, length, mp3buf);
    }

    /** Writes the last frames into mp3buf and returns their size in bytes. */
    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        encoder.close();
    }

    /** Stores one sample little-endian at pcm[j] and returns the next index. */
    private int put(short sample, int j) {
        pcm[j] = (byte) sample;
        pcm[j + 1] = (byte) (sample >> 8);
        return j + 2;
    }
}
