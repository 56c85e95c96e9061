/*
 * Shows the voice effects in the static VoiceEffects.effects list, which the constructor loads and
 * then gives each effect a level from 1 to 5. The level picks the row's background and the checked
 * flag picks the play icon. Taps on the row, the play icon and the save icon share one 300 ms
 * debounce and pass the position to the listener. setSelectedOnly and clearSelection change
 * checked flags without a redraw, so rows show the change only after the caller refreshes the
 * adapter.
 */
package com.gallanex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.model.PlaylistItem;
import com.gallanex.util.PrefsHelper;
import com.gallanex.util.VoiceEffects;

public class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.VoiceViewHolder> {

    private Context context;
    /**
     * One timestamp for all three tap kinds, so a save tap within 300 ms of a row tap is dropped
     * too.
     */
    private long lastClickTime = 0;
    private static final String UPDATE_CUSTOM_KEY = "update_custom";
    private VoiceTypeListener listener;
    private SharedPreferences preferences;

    public VoiceAdapter(Context context) {
        this.context = context;
        // Effects are loaded before initLevels, which returns early while the list is still null.
        VoiceEffects.loadEffects(context);
        initLevels();
    }

    private boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        // A dropped tap doesn't update the timestamp: taps at 0, 200 and 350 ms give 0 and 350
        // through.
        if (now - lastClickTime > 300) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    private void onPlayClick(int position, View view) {
        if (isClickAllowed() && listener != null) {
            // A tap on the whole row sends isPlay false, and a tap on the play icon sends true.
            listener.onSelectTypeVoiceListener(position, false);
        }
    }

    private void onSelectClick(int position, View view) {
        if (isClickAllowed() && listener != null) {
            listener.onSelectTypeVoiceListener(position, true);
        }
    }

    private void onSaveClick(int position, View view) {
        if (isClickAllowed() && listener != null) {
            listener.onSaveTypeVoiceListener(position);
        }
    }

    /**
     * Clear all selection states and set only the clicked item as selected.
     */
    public void setSelectedOnly(int clickedPosition) {
        // Without a redraw the list keeps its old icons. A position outside the list leaves every
        // effect unchecked.
        if (VoiceEffects.effects == null) {
            return;
        }
        int size = VoiceEffects.effects.size();
        for (int i = 0; i < size; i++) {
            VoiceEffects.effects.get(i).checked = (i == clickedPosition);
        }
    }

    /**
     * Loop through all effect items and assign a level counter (1-5) based on their index.
     */
    public void initLevels() {
        if (VoiceEffects.effects == null) {
            return;
        }
        int size = VoiceEffects.effects.size();
        for (int i = 0; i < size; i++) {
            PlaylistItem item = VoiceEffects.effects.get(i);
            // The tests run from 5 down, so the first divisor that fits wins: index 0 gets 5, 6
            // gets 3 (6%5 is 1, 6%4 is 2), 8 gets 4, and 20 gets 5 rather than 4.
            if (i % 5 == 0) {
                item.count = 5;
            } else if (i % 4 == 0) {
                item.count = 4;
            } else if (i % 3 == 0) {
                item.count = 3;
            } else if (i % 2 == 0) {
                item.count = 2;
            } else {
                item.count = 1;
            }
        }
    }

    @Override
    public void onBindViewHolder(VoiceViewHolder holder, int position) {
        // There is no null check here; while the list is null getItemCount returns 0, so no row is
        // bound.
        PlaylistItem item = VoiceEffects.effects.get(position);
        preferences = context.getSharedPreferences(PrefsHelper.prefsName, Context.MODE_PRIVATE);

        // A holder whose adapter position is 0 gets the equalizer icon and all others get the save icon;
        // updateView is hidden in both cases.
        if (holder.getAdapterPosition() == 0) {
            holder.updateView.setVisibility(View.GONE);
            holder.saveView.setImageResource(R.drawable.ic_equalizer);
        } else {
            holder.updateView.setVisibility(View.GONE);
            holder.saveView.setImageResource(R.drawable.ic_save);
        }

        bindItem(holder, item, position);

        // The lambdas capture the bind-time position, which is the index sent to the listener.
        holder.itemView.setOnClickListener(v -> onPlayClick(position, v));
        holder.playView.setOnClickListener(v -> onSelectClick(position, v));
        holder.saveView.setOnClickListener(v -> onSaveClick(position, v));
    }

    @Override
    public VoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_voice, null, false);
        return new VoiceViewHolder(view);
    }

    /**
     * Clear selection state of all effects.
     */
    public void clearSelection() {
        if (VoiceEffects.effects == null) {
            // Like setSelectedOnly, it changes no views; rows keep their icons until the adapter
            // is redrawn.
            return;
        }
        int size = VoiceEffects.effects.size();
        for (int i = 0; i < size; i++) {
            VoiceEffects.effects.get(i).checked = false;
        }
    }

    public void bindItem(VoiceViewHolder holder, PlaylistItem item, int position) {
        int level = item.count;
        // Levels from initLevels are 1 to 5, so each test only matches one level: 5 blue, 4 green,
        // 3 pink, 2 purple, 1 violet.
        if (level % 5 == 0) {
            holder.backgroundView.setImageResource(R.drawable.bg_blue);
        } else if (level % 4 == 0) {
            holder.backgroundView.setImageResource(R.drawable.bg_green);
        } else if (level % 3 == 0) {
            holder.backgroundView.setImageResource(R.drawable.bg_pink);
        } else if (level % 2 == 0) {
            holder.backgroundView.setImageResource(R.drawable.bg_purple);
        } else {
            holder.backgroundView.setImageResource(R.drawable.bg_violet);
        }

        // The icon is looked up by position, so effectIcons must have at least as many entries as
        // the effects list, or this throws ArrayIndexOutOfBoundsException.
        holder.voiceChangeView.setImageResource(VoiceEffects.effectIcons[position]);
        holder.nameText.setText(item.name);

        if (item.checked) {
            // A checked effect shows ic_play_change and every other effect ic_pause_change.
            holder.playView.setImageResource(R.drawable.ic_play_change);
        } else {
            holder.playView.setImageResource(R.drawable.ic_pause_change);
        }
    }

    public void setListener(VoiceTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return VoiceEffects.effects != null ? VoiceEffects.effects.size() : 0;
    }

    public interface VoiceTypeListener {
        void onSelectTypeVoiceListener(int position, boolean isPlay);

        void onSaveTypeVoiceListener(int position);
    }

    public class VoiceViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        AppCompatImageView backgroundView;
        AppCompatImageView playView;
        AppCompatImageView voiceChangeView;
        AppCompatImageView saveView;
        AppCompatImageView updateView;

        public VoiceViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvNameVoice);
            playView = view.findViewById(R.id.ivPlay);
            saveView = view.findViewById(R.id.ivSave);
            updateView = view.findViewById(R.id.ivUpdate);
            backgroundView = view.findViewById(R.id.bgVoiceChange);
            voiceChangeView = view.findViewById(R.id.ivVoiceChange);
        }
    }
}
