/*
 * Stand-in for the Java side of the FMOD audio engine, which ResultActivity initialises before it
 * starts its effect thread and closes on teardown. The real engine is not available and nothing
 * needs setting up: the native stand-in (stubs/native) applies no effect.
 */
package org.fmod;

import android.content.Context;

public final class FMOD {
    private FMOD() {
    }

    public static void init(Context context) {
    }

    public static void close() {
    }
}
