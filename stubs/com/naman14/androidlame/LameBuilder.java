// Stand-in for the builder of the AndroidLame MP3 encoder (com.naman14.androidlame), written from
// this app's calls; the encoder it builds hands the work on to jump3r (pure-Java LAME).
package com.naman14.androidlame;

import android.media.AudioFormat;

public class LameBuilder {
    int inSampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int bitrate = 128;
    /** 0 leaves the output rate to LAME (it keeps the input rate when that is an MP3 rate). */
    int outSampleRate = 0;

    /** Sample rate of the PCM handed to encode(), in Hz. */
    public LameBuilder i(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    /**
     * Input channel setting as an AudioFormat.CHANNEL_IN_* constant: CHANNEL_IN_STEREO encodes the
     * left and right arrays as stereo, anything else (CHANNEL_IN_MONO) encodes the left array as
     * mono.
     */
    public LameBuilder m(int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }

    /** Constant bitrate in kbps. */
    public LameBuilder l(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /** Sample rate of the MP3 stream, in Hz. */
    public LameBuilder n(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public AndroidLame a() {
        return new AndroidLame(this);
    }
}
