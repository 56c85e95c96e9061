package com.gallanex.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.showhappy.audio.music.voicechanger.R;

/**
 * Draws the spectrum of the sound being recorded as vertical bars, one per band of the FFT output.
 */
public class VisualizerView extends View {
    private static final int BAND_COUNT = 32;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BAND_COUNT];

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.orange));
    }

    /**
     * Takes a real FFT result laid out as (re, im) pairs and keeps each band's loudest magnitude,
     * scaled to 0..1.
     */
    public void updateVisualizer(double[] fft) {
        int bins = fft.length / 2;
        int binsPerBand = Math.max(1, bins / BAND_COUNT);
        for (int band = 0; band < BAND_COUNT; band++) {
            double max = 0;
            for (int bin = band * binsPerBand; bin < Math.min(bins, (band + 1) * binsPerBand); bin++) {
                max = Math.max(max, Math.hypot(fft[2 * bin], fft[2 * bin + 1]));
            }
            levels[band] = (float) Math.min(1.0, Math.log10(1 + max) / 2);
        }
        invalidate();
    }

    public void reset() {
        java.util.Arrays.fill(levels, 0f);
        invalidate();
    }

    public float[] getLevels() {
        return levels.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bandWidth = getWidth() / (float) BAND_COUNT;
        for (int band = 0; band < BAND_COUNT; band++) {
            float top = getHeight() * (1 - levels[band]);
            canvas.drawRect(band * bandWidth + 1, top, (band + 1) * bandWidth - 1, getHeight(), paint);
        }
    }
}
