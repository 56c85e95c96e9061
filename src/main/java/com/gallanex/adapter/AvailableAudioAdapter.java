/*
 * Shows the tracks in the static AudioLibrary.tracks list as rows. The adapter keeps no copy, so
 * count and binding always read the live list. Each row shows either its 1-based number or a wave
 * bar for the checked track, with its duration, size and file extension. A tap on the effect view
 * passes the track to the listener to play, after a 500 ms debounce and checks that no recording
 * or voice change is running. A tap on the centre view selects the track in AudioLibrary, redraws
 * every row and asks the listener for a preview.
 */
package com.gallanex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.customview.MessageToast;
import com.gallanex.customview.WaveBar;
import com.gallanex.model.AudioFile;
import com.gallanex.service.RecordService;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.AudioUtil;
import com.gallanex.util.PrefsHelper;

import java.io.File;

public class AvailableAudioAdapter extends RecyclerView.Adapter<AvailableAudioAdapter.AudioViewHolder> {

    private Context context;
    private AudioActionListener listener;
    private boolean enabled;
    private boolean playing = false;
    private SharedPreferences preferences;
    private int selectedPosition = -1;
    /**
     * Starts at 0, so the first tap is always allowed.
     */
    private long lastClickTime = 0;

    public AvailableAudioAdapter(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PrefsHelper.prefsName, Context.MODE_PRIVATE);
    }

    private boolean isClickAllowed() {
        // A tap within 500 ms of the last accepted tap is dropped, and a dropped tap doesn't move
        // the window. Taps at 0, 300 and 600 ms after an accepted one: 300 is dropped, 600 passes.
        if (System.currentTimeMillis() - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void onAudioClicked(AudioFile audioFile, View view) {
        // The debounce runs before the busy checks, so a tap that only shows a warning still uses
        // up the 500 ms window.
        if (!isClickAllowed()) {
            return;
        }
        // Checked in order: a running RecordService wins over a busy voice-change engine; only
        // when both are idle does the listener get the path and title.
        if (AudioUtil.isServiceRunning(RecordService.class, context)) {
            MessageToast.showMessage(context, context.getString(R.string.please_stop_recording));
        } else if (ResultActivity.libIsRunning
                || (ResultActivity.effectThread != null
                && ResultActivity.effectThread.isAlive())) {
            MessageToast.showMessage(context, context.getString(R.string.voice_change_is_busy));
        } else {
            if (listener != null) {
                listener.onPlayAudio(audioFile.path, audioFile.title);
            }
        }
    }

    private void onPreviewClicked(int position, View view) {
        if (listener != null) {
            // The selection is stored and every row redrawn before the listener hears about it, so
            // rows already show the new checked track. Without a listener nothing changes.
            AudioLibrary.selectTrackAt(position);
            notifyDataSetChanged();
            listener.onPreviewAudio(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        if (AudioLibrary.tracks == null) return;
        AudioFile item = AudioLibrary.tracks.get(position);

        // Position 0 hides the top connector and the last row hides the bottom one. With a single
        // track, position 0 is tested first, so its bottom connector stays visible.
        if (position == 0) {
            holder.topView.setVisibility(View.GONE);
            holder.bottomView.setVisibility(View.VISIBLE);
        } else if (position == AudioLibrary.tracks.size() - 1) {
            holder.topView.setVisibility(View.VISIBLE);
            holder.bottomView.setVisibility(View.GONE);
        } else {
            holder.topView.setVisibility(View.VISIBLE);
            holder.bottomView.setVisibility(View.VISIBLE);
        }

        if (item.checked) {
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.numberText.setVisibility(View.INVISIBLE);
            // The wave bar gets the negation of the adapter's playing flag, so setPlaying(false)
            // passes true to it.
            holder.waveBar.setPlaying(!playing);
        } else {
            holder.waveBar.setVisibility(View.INVISIBLE);
            holder.numberText.setVisibility(View.VISIBLE);
            holder.numberText.setText((position + 1) + "");
        }

        // The extension is whatever follows the last dot: "song.mp3" gives mp3 and "a.b.wav" gives
        // wav. "song" or "song." split into one part, so the extension is left out.
        String[] parts = new File(item.path).getName().split("\\.");
        if (parts.length >= 2) {
            String ext = parts[parts.length - 1];
            holder.timeText.setText(item.durationText + "   " + item.sizeText + "   " + ext);
        } else {
            holder.timeText.setText(item.durationText + "   " + item.sizeText);
        }

        holder.nameText.setText(item.title);

        // Both lambdas capture this item and the position at bind time; they stay valid until the
        // row is bound again.
        holder.effectView.setOnClickListener(v -> onAudioClicked(item, v));
        // Tapping the centre view previews the track; the position is the one captured at bind time.
        holder.centerView.setOnClickListener(v -> onPreviewClicked(position, v));
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_avaiable_audio, null, false);
        return new AudioViewHolder(itemView);
    }

    public void setListener(AudioActionListener listener) {
        this.listener = listener;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public int getItemCount() {
        return AudioLibrary.tracks != null ? AudioLibrary.tracks.size() : 0;
    }

    public interface AudioActionListener {
        void onPlayAudio(String path, String name);

        void onPreviewAudio(int position);

        void onDataChanged();
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {

        TextView numberText;
        TextView nameText;
        TextView sizeText;
        TextView timeText;
        View effectView;
        View topView;
        View bottomView;
        View centerView;

        private WaveBar waveBar;

        public AudioViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tvNumberAudio);
            nameText = itemView.findViewById(R.id.tvNameAudio);
            sizeText = itemView.findViewById(R.id.tvSizeAudio);
            timeText = itemView.findViewById(R.id.tvTimeAudio);
            effectView = itemView.findViewById(R.id.viewEffectAudio);

            waveBar = itemView.findViewById(R.id.viewWave);
            topView = itemView.findViewById(R.id.viewTop);
            bottomView = itemView.findViewById(R.id.viewBottom);
            centerView = itemView.findViewById(R.id.viewCenter);
        }
    }
}
