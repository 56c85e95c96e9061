package com.gallanex.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.showhappy.audio.music.voicechanger.R;

import androidx.core.content.ContextCompat;

/**
 * Small equalizer bars marking the row being played. The bars move while playing and stand still
 * when paused.
 */
public class WaveBar extends View {
    private static final int BAR_COUNT = 4;
    private static final long FRAME_MILLIS = 150;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;
    private int frame;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.orange));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (BAR_COUNT * 2f - 1);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar's height cycles through quarters of the view, out of step with its neighbours.
            int step = playing ? (frame + i * 2) % BAR_COUNT : i % 2;
            float top = getHeight() * step / (float) BAR_COUNT;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
        if (playing) {
            frame++;
            postInvalidateDelayed(FRAME_MILLIS);
        }
    }
}
