/*
 * Shows MediaFiles.recordings, one list that mixes date header rows with recording rows. Each
 * item's isHeader flag picks the row type and layout. Header rows show their date, and recording
 * rows show a number that doesn't count headers, a file name, duration, size and extension. A tap
 * on a row marks it as playing in MediaFiles, redraws every row and tells the listener. A tap on
 * the more view only passes the position on.
 */
package com.gallanex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.customview.WaveBar;
import com.gallanex.model.PlaybackInfo;
import com.gallanex.util.AppLogger;
import com.gallanex.util.MediaFiles;

import java.io.File;

public class SavedAudioAdapter extends RecyclerView.Adapter<SavedAudioAdapter.SavedAudioViewHolder> {


    private Context context;
    private SavedAudioListener listener;
    /**
     * The two view type ids are 1 and 2; they only need to differ, because getItemViewType and
     * onCreateViewHolder compare them.
     */
    private static int TYPE_SECTION = 1;
    private static int TYPE_AUDIO = 2;
    /**
     * Set to true by a play tap or through setPlaying; it decides whether the playing row's wave
     * bar animates or stays still.
     */
    private boolean playing;

    public SavedAudioAdapter(Context context) {
        this.context = context;
    }

    private void onPlayClicked(int position, View view) {
        if (listener == null) {
            return;
        }
        // The flag and the playing index are set before the redraw, so the newly chosen row is
        // bound with a running wave bar; the listener is told last.
        playing = true;
        MediaFiles.setPlayingIndex(position);
        notifyDataSetChanged();
        listener.onPlay(position);
    }

    private void onMoreClicked(int position, View view) {
        if (listener != null) {
            listener.onShowMore(position);
        }
    }

    private void bindAudio(SavedAudioViewHolder holder, int position) {
        // Positions are list indices that include the header rows.
        PlaybackInfo item = MediaFiles.recordings.get(position);

        // Connector visibility uses the raw list index, which counts header rows, so a recording
        // right after a header still shows its top connector unless it is at index 0.
        if (position == 0) {
            holder.topView.setVisibility(View.GONE);
            holder.bottomView.setVisibility(View.VISIBLE);
        } else if (position == MediaFiles.recordings.size() - 1) {
            holder.topView.setVisibility(View.VISIBLE);
            holder.bottomView.setVisibility(View.GONE);
        } else {
            holder.topView.setVisibility(View.VISIBLE);
            holder.bottomView.setVisibility(View.VISIBLE);
        }

        if (item.isPlaying) {
            AppLogger.logErrorMessage("xxxaaa isssssssssssssssssssssssss");
            // A row marked as playing always shows the wave bar, but it animates only while the
            // adapter flag is true.
            if(playing){
                holder.waveBar.setPlaying(true);

            }else  holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.numberText.setVisibility(View.INVISIBLE);
        } else {
            holder.waveBar.setVisibility(View.INVISIBLE);
            holder.numberText.setVisibility(View.VISIBLE);
            int numberOfHeads = MediaFiles.countHeaders(position);
            // The number subtracts the headers counted for this position from the 1-based index.
            // For the list header, recording, recording, if countHeaders(2) returns 1, index 2
            // shows 2+1-1 = 2.
            holder.numberText.setText((position + 1 - numberOfHeads) + "");
        }

        holder.nameText.setText(new File(item.path).getName());

        // The extension is taken after the last dot: "rec.m4a" gives m4a, and a name without a dot
        // shows only duration and size.
        String[] parts = new File(item.path).getName().split("\\.");
        if (parts.length >= 2) {
            String ext = parts[parts.length - 1];
            holder.timeText.setText(item.durationText + "   " + item.sizeText + "   " + ext);
        } else {
            holder.timeText.setText(item.durationText + "   " + item.sizeText);
        }

        // Both lambdas capture the raw list index, headers included, which is what the listener
        // receives.
        holder.moreView.setOnClickListener(view -> onMoreClicked(position, view));
        holder.centerView.setOnClickListener(view -> onPlayClicked(position, view));
    }

    @Override
    public void onBindViewHolder(SavedAudioViewHolder holder, int position) {
        PlaybackInfo item = MediaFiles.recordings.get(position);
        // Only header rows with entries for their date get the date title; a header without
        // entries stays blank, and audio rows go to bindAudio.
        if (item.isHeader) {
            holder.sectionTitle.setText(MediaFiles.hasEntriesForDate(item.sectionDate) ? item.sectionDate : "");
        } else {
            this.bindAudio(holder, position);
        }
    }

    @Override
    public SavedAudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header items get the section layout and every other item the audio layout; the holder
        // flag decides which views are looked up.
        if (viewType == TYPE_SECTION) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_save_section, null, false);
            return new SavedAudioViewHolder(view, true);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_save_audio, null, false);
        return new SavedAudioViewHolder(view, false);
    }

    public void setListener(SavedAudioListener listener) {
        this.listener = listener;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public int getItemCount() {
        return MediaFiles.recordings != null ? MediaFiles.recordings.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With a null list the type is TYPE_AUDIO, but getItemCount returns 0 then, so no row is
        // bound.
        if (MediaFiles.recordings != null && MediaFiles.recordings.get(position).isHeader) {
            return TYPE_SECTION;
        }
        return TYPE_AUDIO;
    }

    public interface SavedAudioListener {
        void onPlay(int position);

        void onShowMore(int position);
    }

    public class SavedAudioViewHolder extends RecyclerView.ViewHolder {

        TextView numberText;
        TextView nameText;
        TextView sizeText;
        TextView timeText;
        TextView sectionTitle;
        View moreView;
        View topView;
        View bottomView;
        View centerView;


        private WaveBar waveBar;

        public SavedAudioViewHolder(View itemView, boolean isSection) {
            super(itemView);
            // A section holder looks up only sectionTitle and its other fields stay null. Binding
            // and the view type both read isHeader, so bindAudio is only reached for audio
            // holders.
            if (isSection) {
                sectionTitle = itemView.findViewById(R.id.section_title);
                return;
            }
            numberText = itemView.findViewById(R.id.tvNumberAudio);
            nameText = itemView.findViewById(R.id.tvNameAudio);
            sizeText = itemView.findViewById(R.id.tvSizeAudio);
            timeText = itemView.findViewById(R.id.tvTimeAudio);
            moreView = itemView.findViewById(R.id.viewShowBottomSheet);
            waveBar = itemView.findViewById(R.id.viewWave);
            topView = itemView.findViewById(R.id.viewTop);
            bottomView = itemView.findViewById(R.id.viewBottom);
            centerView = itemView.findViewById(R.id.viewCenter);
        }
    }

}
