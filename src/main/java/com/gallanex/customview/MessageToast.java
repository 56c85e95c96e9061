/*
 * Shows a short toast whose text sits in an inflated custom layout instead of the default toast
 * view, and showMessage builds and shows one in a single call.
 */
package com.gallanex.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.showhappy.audio.music.voicechanger.R;

public class MessageToast extends Toast {
    public MessageToast(Context context, String msg) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is given, so the inflated layout is handed to setView below as the toast's
        // whole view.
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView tv = layout.findViewById(R.id.tvToast);
        tv.setText(msg);
        setDuration(LENGTH_SHORT);
        setView(layout);
    }

    public static void showMessage(Context context, String msg) {
        new MessageToast(context, msg).show();
    }
}
