// Stand-in for the player listener of the SoundTouch Android player (com.smp.soundtouchandroid),
// written from this app's calls. The player (r) calls it on the main thread.
package com.smp.soundtouchandroid;

public interface q {
    /** Playback reached the end of the file; id is the one the player was made with. */
    void e(int id);

    /** Something went wrong; message says what. */
    void d(String message);

    /** The file is decoded: its sample rate, the tempo (1.0 = normal) and its length in µs. */
    void f(int sampleRate, double tempoChange, long length);

    /** The file can't be played (not readable, not MP3 or WAV, or no audio output). */
    void c();
}
