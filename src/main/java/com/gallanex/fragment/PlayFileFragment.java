/*
 * Plays one saved audio file with a MediaPlayer after showing its name and formatted length. init
 * reads the path that newInstance stored, wires both buttons to onClick and prepares the player at
 * once. onClick routes to togglePlayback or to handleBackPressed, which releases and nulls the
 * player before popping the back stack. onCompletion resets the play button's icon when the file
 * ends.
 */
package com.gallanex.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.util.AppLogger;
import com.gallanex.util.AudioUtil;

import java.io.File;

/**
 * Plays a saved file: shows its name and length, and the play button plays or pauses it. Back
 * stops it and returns to the screen below.
 */
public class PlayFileFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {
    /**
     * Argument key shared by newInstance, which writes the path, and init, which reads it back.
     */
    private static final String KEY_PATH = "key_path_play_file";
    /**
     * Created in init, used by togglePlayback, and released and nulled in handleBackPressed.
     */
    private MediaPlayer mediaPlayer;
    private ImageView playButton;

    public static PlayFileFragment newInstance(String path) {
        PlayFileFragment fragment = new PlayFileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PATH, path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_file, container, false);
    }

    @Override
    public void init() {
        // Relies on the fragment having been built by newInstance; otherwise there are no
        // arguments to read.
        String path = getArguments().getString(KEY_PATH);
        ((TextView) findViewById(R.id.tvNamePlay)).setText(new File(path).getName());
        playButton = findViewById(R.id.ivPlayPlay);
        playButton.setOnClickListener(this);
        findViewById(R.id.ivBackPlay).setOnClickListener(this);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(this);
            // prepare is synchronous, so getDuration on the next line already has the length; a
            // failure from setDataSource or prepare is only logged, and the time label is left as
            // it was.
            mediaPlayer.prepare();
            ((TextView) findViewById(R.id.tvTimePlay)).setText(AudioUtil.formatDuration(mediaPlayer.getDuration()));
        } catch (Exception e) {
            AppLogger.logError("PlayFileFragment cannot open " + path + ": " + e);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBackPlay) {
            handleBackPressed();
        } else if (view.getId() == R.id.ivPlayPlay) {
            togglePlayback();
        }
    }

    /**
     * Chooses by the player's live isPlaying state rather than a stored flag, so a file that ran
     * to its end starts again from the beginning on the next tap.
     */
    private void togglePlayback() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_pause_audio);
            } else {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_play_audio);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setImageResource(R.drawable.ic_pause_audio);
    }

    public void handleBackPressed() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        getParentFragmentManager().popBackStack();
    }
}
