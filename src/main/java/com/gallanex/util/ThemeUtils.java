package com.gallanex.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {
    /**
     * Resolves the attribute to a style and reads that style's textSize in pixels. It gives -1
     * when the style has none. recycle must come after the read.
     */
    public static float getThemeTextSize(Context context,int id) {
        TypedValue typedValue = new TypedValue();
        // Resolve the given theme attribute
        context.getTheme().resolveAttribute(id, typedValue, true);
        // Get the text size from the resolved attribute
        TypedArray ta = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textSize});
        float textSize = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return textSize;
    }
}
