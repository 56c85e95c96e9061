/*
 * Reduces an array of 16-bit samples to a fixed number of max/min pairs, one for each equal-width
 * segment.
 */
package com.gallanex.util;

import java.util.Arrays;

public class AudioPeaks {
    public static short[][] segmentPeaks(short[] source, int numberOfSegments) {
        int sampleStep;
        short minValue;
        short[][] result;
        short maxValue;
        result = new short[numberOfSegments][];
        // This is integer division, so 10 samples in 3 segments give a step of 3, cover indices 0
        // to 8 and leave sample 9 out. With fewer samples than segments the step is 0, every range
        // is empty, and each pair stays at Short.MIN_VALUE and Short.MAX_VALUE.
        sampleStep = source.length / numberOfSegments;

        for (int i = 0; i < numberOfSegments; i++) {
            maxValue = Short.MIN_VALUE;
            minValue = Short.MAX_VALUE;
            for (short s : Arrays.copyOfRange(source, i * sampleStep, Math.min((i + 1) * sampleStep, source.length))) {

                minValue = (short) Math.min(minValue, s);
                maxValue = (short) Math.max(maxValue, s);
            }

            // Index 0 holds the segment's maximum and index 1 its minimum.
            result[i] = new short[2];
            result[i][0] = maxValue;
            result[i][1] = minValue;
        }
        return result;
    }


}
