package com.gallanex.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.gallanex.R;

/**
 * SeekBar whose integer progress maps linearly onto a float range from minValue to maxValue.
 */
public class FloatSeekBar extends AppCompatSeekBar {
    // default min and maxValue
    private float maxValue = 12.0f;
    private float minValue = -12.0f;

    public FloatSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public FloatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Code-only construction reads no attributes, so the default range of -12 to 12 stays.
     */
    public FloatSeekBar(Context context) {
        super(context);
    }

    /**
     * Initialize read the max and min or set default values
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray attArray = getContext().obtainStyledAttributes(attrs, R.styleable.FloatSeekBar);
        int index = attArray.getIndexCount();
        for (int i = 0; i < index; i++) {
            int attr = attArray.getIndex(i);
            // attribute 0 of the styleable is the maximum, attribute 1 the minimum
            switch (attr) {
                case 1:
                    this.minValue = attArray.getFloat(attr, 0.0f);
                    break;
                case 0:
                    this.maxValue = attArray.getFloat(attr, 0.5f);
                    break;
            }
        }
        attArray.recycle();
    }

    /**
     * Get current value
     *
     * @return the current value
     */
    public float getValue() {
        // Linear map of progress onto the range: with the defaults and a max of 100, progress 50
        // gives -12 + 24 * 0.5 = 0.
        return this.minValue + ((maxValue - minValue) * ((float) this.getProgress() / (float) this.getMax()));
    }


    /**
     * Set value to Seekbar
     */
    public void setValue(float value) {
        // Inverse of getValue. The int cast truncates: 0.1 with the defaults and max 100 gives
        // 50.41, stored as progress 50.
        this.setProgress((int) ((value - minValue) / (maxValue - minValue) * this.getMax()));
    }
}
