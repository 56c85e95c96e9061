/*
 * Lists saved recordings from the shared MediaFiles.recordings list and plays them one at a time
 * through a single MediaPlayer. A bottom bar shows a seek bar, elapsed and total time, and
 * back/play/next buttons. Adapter row callbacks (play, pause, delete) and file-sheet callbacks
 * (rename, set as ringtone) edit the shared list and the files, then refresh the adapter. The
 * fields position, currentAudio and isPaused carry playback state between clicks. The seek bar
 * counts whole seconds, driven by a Handler tick rather than read from the player. Most methods
 * rely on init having created the player, views and adapter.
 */
package com.gallanex.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.SavedAudioAdapter;
import com.gallanex.adapter.VoicePagerAdapter;
import com.gallanex.customview.MessageToast;
import com.gallanex.model.PlaybackInfo;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.TimeFormatter;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.AppConstants;

import java.io.File;

public class SaveAudioFragment extends BaseFragment implements AudioFileSheet.FileActionCallback, SavedAudioAdapter.SavedAudioListener, MediaPlayer.OnCompletionListener {

    private RecyclerView recyclerView;
    private SavedAudioAdapter adapter;
    private AudioFileSheet dialogFragment;

    private View bottomView;
    private AppCompatImageView playButton;
    private TextView timeCurrentText;
    private TextView endTimeText;
    private TextView emptyText;

    private AppCompatSeekBar seekBar;
    private MediaPlayer mediaPlayer;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Row last loaded by playAudio, null until a row has been played. Its isSelected flag means
     * "playing now", and the play button toggles on it.
     */
    private PlaybackInfo currentAudio;
    /**
     * Elapsed playback in whole seconds. The timer tick increments it and user seeks overwrite it.
     */
    private int progress;
    /**
     * Length of the current track in seconds (milliseconds / 1000). Being static, it is shared by
     * all instances.
     */
    private static long duration;
    private Handler handler;
    private Runnable progressRunnable;
    /**
     * True after a pause, so the next playAudio resumes with start() instead of reloading the
     * file. Switching to another row clears it.
     */
    private boolean isPaused;
    /**
     * Index of the loaded row in MediaFiles.recordings, which holds section header rows as well as
     * files.
     */
    private int position;
    /**
     * Recording chosen as ringtone, kept so the receiver can apply it again once write permission
     * may have been granted.
     */
    private PlaybackInfo pendingRingtone;

    // True once the write-settings screen has been opened; a second denied attempt stops instead of reopening it.
    private boolean waitingWriteSettings = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }
            // On this action the previously chosen ringtone is applied again. If none was chosen,
            // nothing happens.
            if (intent.getAction().equals("action_request_write_setting_voice_changer")) {
                com.gallanex.util.AppLogger.logErrorMessage("xxx on reSetting Ringtone 00000");
                if (pendingRingtone == null) {
                    return;
                }

                com.gallanex.util.AppLogger.logErrorMessage("xxx on reSetting Ringtone");
                setAsRingtone(pendingRingtone);
            } else if(intent.getAction().equals("key_add_new_file")){
                com.gallanex.util.AppLogger.logErrorMessage("xxxx position pre= "+position);

                updateEmptyView();
                if (MediaFiles.recordings == null || MediaFiles.recordings.size() == 0 || currentPath == null) {
                    return;
                }
                for(int i=0;i<MediaFiles.recordings.size();i++){
                    if(currentPath.equals(MediaFiles.recordings.get(i).path)){
                        position = i;
                        break;
                    }
                }
                com.gallanex.util.AppLogger.logErrorMessage("xxxx position after update= "+position);
            }
        }
    };

    /**
     * Path of the row picked through onPlay, used to re-find its index after the list changes.
     */
    private String currentPath = null;
    private boolean hasSelected = false;

    public SaveAudioFragment() {

    }

    public static SaveAudioFragment newInstance() {
        return new SaveAudioFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_audio, container, false);
    }

    @Override
    @SuppressLint("NewApi")
    public void init() {

        // One player per view. onDestroyView releases it and sets the field to null.
        mediaPlayer = new MediaPlayer();
        setupFileDialog();
        registerFileReceiver();

        findViewById(R.id.ivBackAudio).setOnClickListener(this);
        findViewById(R.id.ivNextAudio).setOnClickListener(this);
        findViewById(R.id.ivPlayAudio).setOnClickListener(this);

        seekBar = findViewById(R.id.sbPlay);

        // Tints both the track and the thumb orange.
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.orange), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(requireContext(), R.color.orange), PorterDuff.Mode.SRC_IN);
        bottomView = findViewById(R.id.viewBottom);
        playButton = findViewById(R.id.ivPlayAudio);

        emptyText = findViewById(R.id.tv_no_file);
        timeCurrentText = findViewById(R.id.tvTimeCurrent);
        endTimeText = findViewById(R.id.tvEnd);

        recyclerView = findViewById(R.id.listSaveAudio);
        adapter = new SavedAudioAdapter(getContext());
        adapter.setListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        try {
            // The listener is kept in a field so onDestroyView can remove the same instance.
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {

                    // Acts only once the back stack is empty, i.e. back at the root fragment. The
                    // list is then refreshed if that root is a HomeFragment.
                    if (getActivity() == null || getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                        return;
                    }

                    Fragment fragment = getMainFragment();

                    boolean isHomeFragment = fragment instanceof HomeFragment;
                    com.gallanex.util.AppLogger.logError("onBACKKKKKKKKKKKKKKK " + isHomeFragment);
                    if (fragment != null && isHomeFragment) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // setProgress calls from the timer arrive with fromUser false and are ignored, so
                // only drags seek. Progress is in seconds and seekTo takes milliseconds: 42
                // becomes 42000.
                if (mediaPlayer == null || !fromUser) {
                    return;
                }
                SaveAudioFragment.this.progress = progress;
                mediaPlayer.seekTo(progress * 1000);
                timeCurrentText.setText(TimeFormatter.formatMinutesSeconds(SaveAudioFragment.this.progress));
                com.gallanex.util.AppLogger.logError("SEEKBARRRRRRRRRRR " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updateEmptyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRenameFile(String name, String format, int position) {

        // Rejects an empty name. Otherwise name and format are joined with a dot: "clip" and "mp3"
        // give "clip.mp3".
        if (MediaFiles.recordings == null || name.equals("")) {
            com.gallanex.util.AppLogger.logError("LOADDDDDDDDDDD\u0110  empty  ");
            MessageToast.showMessage(getContext(), getString(R.string.file_name_empty));
            return;
        }

        String fullPath = name + "." + format;


        PlaybackInfo playbackInfo = MediaFiles.recordings.get(position);

        com.gallanex.util.AppLogger.logError("LOADDDDDDDDDDD\u0110 reanem " + playbackInfo.path);

        // The target lives in audioFolder. If a file with that name already exists, the rename
        // stops.
        String pathRename = AppConstants.audioFolder + "/" + fullPath;
        File fileCheck = new File(pathRename);

        if (fileCheck.exists()) {
            MessageToast.showMessage(getContext(), getString(R.string.file_name_is_exist));
            return;
        }

        String path = AppConstants.audioFolder + "/" + fullPath;
        boolean hasSpecialCharacter = false;
        // Every listed special character is checked, and any match blocks the rename.
        for (int i = 0; i < ResultActivity.listSpecialCharacter.length; i++) {
            if (fullPath.contains(ResultActivity.listSpecialCharacter[i])) {
                hasSpecialCharacter = true;
            }
        }
        if (!hasSpecialCharacter) {
            // After the on-disk rename, the in-memory entry gets the new title and path, so the
            // list shows the change without reloading.
            MediaFiles.renameRecording(getContext(), fullPath, playbackInfo);

            playbackInfo.title = fullPath;
            playbackInfo.path = AppConstants.audioFolder + File.separator + playbackInfo.title;
            adapter.notifyDataSetChanged();
            MessageToast.showMessage(getContext(), getString(R.string.rename_file_successfully));
        } else {
            MessageToast.showMessage(getContext(), getString(R.string.file_can_not_contain_special_character));
        }
    }

    @Override
    public void onShowMore(int position) {
        com.gallanex.util.AppLogger.logError("POSITIO " + position);
        // The sheet is one instance reused for every row, so a tap while it is showing is ignored.
        if (dialogFragment.isAdded()) {
            return;
        }
        try {
            Bundle bundle = new Bundle(position);
            // The row index reaches the sheet as the argument "key_pos_audio".
            bundle.putInt("key_pos_audio", position);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(requireActivity().getSupportFragmentManager(), dialogFragment.getTag());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player can finish after the fragment has detached. requireContext would then throw,
        // so nothing is done.
        if (!isAdded()) {
            return;
        }
        //event listener when audio stop play
        adapter.setPlaying(false);
        adapter.notifyDataSetChanged();
        ((MainActivity) requireContext()).onAdClosed(true);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        switch (id) {
            case R.id.ivBackAudio:
                playPrevious();
                break;
            case R.id.ivNextAudio:
                playNext();
                break;
            case R.id.ivPlayAudio:

                // Not selected: plays the remembered position, which resumes if paused. Selected:
                // pauses. currentAudio is null until some row has been played.
                if (!currentAudio.isSelected) {
                    playAudio(position);
                } else {
                    onPlayerPause();
                }
                break;
        }
    }

    @Override
    public void onPlayerPause() {
        try {
            if (mediaPlayer != null && currentAudio != null) {
                // Setting isPaused and stopping the tick makes the next playAudio resume from the
                // same second rather than restart.
                isPaused = true;
                mediaPlayer.pause();
                stopProgressTimer();
                currentAudio.isSelected = false;
                playButton.setImageResource(R.drawable.ic_pause_audio);
                adapter.setPlaying(false);
                adapter.notifyDataSetChanged();

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemDelete(int position) {

        if (MediaFiles.recordings == null) {
            return;
        }

        PlaybackInfo info = MediaFiles.recordings.get(position);

        // Deletes the file first, then its row. If the row's date section has no other rows left,
        // that section is removed too.
        MediaFiles.deleteRecording(requireContext(), info.path);

        MediaFiles.recordings.remove(position);
        MediaFiles.removeEmptySection(info.sectionDate);
        adapter.notifyDataSetChanged();
        // Compares against the index before removal. If the deleted row was the loaded one,
        // playback stops and the bottom bar hides.
        if (this.position == position) {
            bottomView.setVisibility(View.GONE);
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            stopProgressTimer();
        } else if (MediaFiles.recordings.contains(currentAudio)) {
            // Rows above the loaded one shifted, maybe with their header, so its index is found again.
            this.position = MediaFiles.recordings.indexOf(currentAudio);
        }

        com.gallanex.util.AppLogger.logError("HANLLEELELEL 00 " + AudioLibrary.tracks.size());
        // The same path is removed from AudioLibrary.tracks. When a track was removed, the folder
        // tab in HomeFragment is refreshed as well.
        boolean isRemove = AudioLibrary.removeTrackByPath(info.path);
        com.gallanex.util.AppLogger.logError("HANLLEELELEL 11 " + isRemove + " " + info.path + " " + AudioLibrary.tracks.size());
        if (isRemove) {
            refreshAudioList();
        }

        updateEmptyView();
        MessageToast.showMessage(requireContext(), getString(R.string.delete_succes));
    }

    private void refreshAudioList() {
        // Reaches into HomeFragment's folder tab page to refresh its adapter. Nothing happens if
        // the main fragment is not a HomeFragment or that page does not exist.
        Fragment mainFragment = getMainFragment();
        com.gallanex.util.AppLogger.logError("HANLLEELELEL 11 ");
        if (mainFragment != null) {
            if (mainFragment instanceof HomeFragment) {
                Fragment pagerFragment = ((HomeFragment) mainFragment).getPageFragment(VoicePagerAdapter.TAB_FOLDER);
                if (pagerFragment != null) {
                    if (pagerFragment instanceof AudioListFragment) {
                        AudioListFragment audioListFragment = ((AudioListFragment) pagerFragment);
                        audioListFragment.getAdapter().notifyDataSetChanged();
                        com.gallanex.util.AppLogger.logError("HANLLEELELEL 22 " + audioListFragment.getAdapter());
                    }
                }
            }
        }
    }


    @Override
    public void onPlay(int position) {
        // Picking a different row clears isPaused so it starts from zero. Tapping the same paused
        // row keeps the flag, so it resumes.
        if (this.position != position) {
            isPaused = false;
        }
        this.position = position;
        // Indexes past the end are ignored, although position has already been stored.
        if (MediaFiles.recordings == null || position > MediaFiles.recordings.size() - 1) {
            return;
        }
        hasSelected = true;
        currentPath = MediaFiles.recordings.get(this.position).path;
        playAudio(position);
    }

    /**
     * reset() returns the player to the idle state that setDataSource needs. stop() on a player
     * that never started throws, which is caught. prepare() is synchronous, so the file is opened
     * on the calling thread. A file that can't be played is reported and gives false.
     */
    public boolean playFile(String path) {

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
            com.gallanex.util.AppLogger.logError("VOICECALLLLFRAGMETN " + path);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.msg_cannot_play_this_file, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void stopProgressTimer() {

        if (currentAudio != null) {
            currentAudio.isSelected = false;
        }

        // handler and progressRunnable stay null until the first startProgressTimer call.
        if (handler == null || progressRunnable == null) {
            return;
        }
        handler.removeCallbacks(progressRunnable);
    }

    public MediaPlayer getMediaPlayer() {
        // Returns null after onDestroyView.
        return mediaPlayer;
    }

    public void hideBottomBar() {

        if (adapter == null) {
            return;
        }

        // Used when a file fails to play. It clears the playing marks in MediaFiles and in the
        // adapter.
        MediaFiles.clearPlaying();
        bottomView.setVisibility(View.GONE);
        adapter.setPlaying(false);
        adapter.notifyDataSetChanged();
    }

    public void stopAudio() {
        try {
            if (mediaPlayer != null) {
                // Unlike a pause, this clears isPaused, so the next play reloads the file from
                // zero. The reset() in playFile makes the stopped player usable again.
                isPaused = false;
                mediaPlayer.stop();
                stopProgressTimer();
                timeCurrentText.setText("00:00");
                seekBar.setProgress(0);
                playButton.setImageResource(R.drawable.ic_pause_audio);
                adapter.setPlaying(false);
                adapter.notifyDataSetChanged();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void registerFileReceiver() {
        IntentFilter filter = new IntentFilter();
        // The two action strings must match the ones used by the code that sends these broadcasts.
        filter.addAction("action_request_write_setting_voice_changer");
        filter.addAction("key_add_new_file");
        requireContext().registerReceiver(receiver, filter);
    }

    private void setupFileDialog() {
        dialogFragment = AudioFileSheet.newInstance(new AudioFileSheet.RingtoneListener() {
            @Override
            public void onSetRingtone(PlaybackInfo playbackInfo) {
                // Stored before the first attempt, so the receiver can retry the same recording.
                pendingRingtone = playbackInfo;
                setAsRingtone(pendingRingtone);
            }
        });
        dialogFragment.setCallback(this);
    }

    public static String getFileExtension(String str) {
        // Returns the text after the last dot: "/a/voice.mp3" gives "mp3". "voice" gives "", and
        // so does "voice." because split drops trailing empty parts.
        String[] strArray = str.split("\\.");
        if (strArray.length >= 2) {
            return strArray[strArray.length - 1];
        } else {
            return "";
        }
    }

    private void setAsRingtone(PlaybackInfo playbackInfo) {
        boolean canWrite = false;
        // From API 23, write access is checked with Settings.System.canWrite. Older versions use
        // the permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(getContext());
        } else {
            int checkValue = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_SETTINGS);
            canWrite = checkValue == PackageManager.PERMISSION_GRANTED;
        }

        if (canWrite) {

            File file = new File(playbackInfo.path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DURATION, playbackInfo.duration);
            values.put(MediaStore.MediaColumns.TITLE, playbackInfo.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.Media.ARTIST, "voicechanger");
            values.put(MediaStore.MediaColumns.DATA, playbackInfo.path);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(MediaStore.MediaColumns.DATE_ADDED, playbackInfo.createdAt);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, playbackInfo.createdAt);
            String ext = getFileExtension(file.getAbsolutePath());
            // A file without an extension is refused.
            if (TextUtils.isEmpty(ext)) {
                Toast.makeText(getContext(), R.string.msg_cannot_set_ringtone, Toast.LENGTH_SHORT).show();
                return;
            }
            // The URI is built from the recording's MediaStore id under external audio. Any
            // Throwable while setting it, such as a SecurityException, is reported as failure.
            Uri newUri = Uri.parse("content://media/external/audio/media/" + playbackInfo.id);
            boolean success = true;
            try {

                RingtoneManager.setActualDefaultRingtoneUri(getContext(),
                        RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Throwable e) {
                e.printStackTrace();
                success = false;
            }

            if (success) {
                MessageToast.showMessage(getContext(), getString(R.string.setting_ringtone_successful));
            } else {
                Toast.makeText(getContext(), R.string.msg_cannot_set_ringtone, Toast.LENGTH_SHORT).show();
            }

        } else {
            // Clearing the flag here means a later ringtone request opens the settings screen
            // again.
            if (waitingWriteSettings) {
                com.gallanex.util.AppLogger.logErrorMessage("xxx 123456");
                waitingWriteSettings = false;
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                waitingWriteSettings = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // Started through the activity, so the result with request code 323 goes to the
                // activity, not to this fragment.
                getActivity().startActivityForResult(intent, 323);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_SETTINGS}, 323);
            }
        }
    }

    private void playNext() {

        if (MediaFiles.recordings == null || position + 1 >= MediaFiles.recordings.size()) {
            return;
        }
        // Skips header rows. If the next row is a header, it moves one further. If that header is
        // the last row, it steps back to the row before it. Rows [H0, A1, A2, H3, A4] from 2: 3 is
        // a header, so 4 is played.
        position++;
        PlaybackInfo info = MediaFiles.recordings.get(position);

        if (info.isHeader && position + 1 < MediaFiles.recordings.size()) {
            position = position + 1;
        } else if (info.isHeader && position + 1 >= MediaFiles.recordings.size()) {
            position = position - 1;
        }
        MediaFiles.setPlayingIndex(position);
        adapter.setPlaying(true);
        adapter.notifyDataSetChanged();
        // Cleared so playAudio loads the new file instead of resuming the old one.
        isPaused = false;
        playAudio(position);
    }

    private void playPrevious() {
        if (MediaFiles.recordings == null || position - 1 < 0) {
            return;
        }
        // Mirror of playNext. Rows [H0, A1, H2, A3] from 3: 2 is a header, so 1 is played. If the
        // header is at 0, it moves forward to 1.
        position--;
        PlaybackInfo info = MediaFiles.recordings.get(position);
        if (info.isHeader && position - 1 >= 0) {
            position = position - 1;
        } else if (info.isHeader && position - 1 < 0) {
            position = position + 1;
        }
        MediaFiles.setPlayingIndex(position);
        adapter.setPlaying(true);
        adapter.notifyDataSetChanged();
        isPaused = false;
        com.gallanex.util.AppLogger.logError("BACKAUDIOOOOOO " + position);
        playAudio(position);
    }

    private void playAudio(int position) {

        if (MediaFiles.recordings == null) {
            return;
        }

        bottomView.setVisibility(View.VISIBLE);
        currentAudio = MediaFiles.recordings.get(position);

        com.gallanex.util.AppLogger.logError("PAUSUUUU " + currentAudio.isPlaying + " " + isPaused + " " + this.position + " " + position);

        com.gallanex.util.AppLogger.logError("PAUSUUUU  path=" + currentAudio.path + "     position=" + this.position);

        // A row that is already playing is left untouched.
        if (!currentAudio.isSelected) {

            stopProgressTimer();
            MediaFiles.setSelectedIndex(position);

            currentAudio.isSelected = true;
            playButton.setImageResource(R.drawable.ic_play_audio);
            endTimeText.setText(currentAudio.durationText);
            // For example, 75400 ms gives 75, which becomes the seek bar maximum.
            duration = currentAudio.duration / 1000;
            // A fresh start resets the time and loads the file. After a pause, start() continues
            // and progress keeps its value.
            if (!isPaused) {
                timeCurrentText.setText("00:00");
                progress = 0;
                if (!playFile(currentAudio.path)) {
                    // If loading fails, the row is unmarked and the bar hidden.
                    currentAudio.isSelected = false;
                    hideBottomBar();
                    return;
                }
            } else {
                mediaPlayer.start();
                isPaused = false;
            }
            adapter.setPlaying(true);
            adapter.notifyDataSetChanged();

            seekBar.setProgress(progress);
            seekBar.setMax((int) duration);
            startProgressTimer();
        }
    }

    private void startProgressTimer() {
        // The no-argument Handler binds to the calling thread's looper, the main thread here, so
        // the tick can touch views.
        handler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                progress++;
                seekBar.setProgress(progress);
                timeCurrentText.setText(TimeFormatter.formatMinutesSeconds(progress));
                com.gallanex.util.AppLogger.logError("TIMEEEEEEEEEEEEEE " + progress);
                // With duration 3: ticks 1 and 2 repost after a second, and tick 3 reposts after
                // 250 ms. Tick 4 exceeds the duration, resets the bar and calls stopProgressTimer,
                // which cancels the post made just above.
                if (progress == duration) {
                    handler.postDelayed(this, 250);
                } else {
                    handler.postDelayed(this, 1000);
                }
                if (progress > duration) {
                    playButton.setImageResource(R.drawable.ic_pause_audio);
                    seekBar.setProgress(0);
                    timeCurrentText.setText("00:00");
                    stopProgressTimer();
                }
            }
        };
        handler.postDelayed(progressRunnable, 1000);
    }

    private void updateEmptyView() {
        if (MediaFiles.recordings != null && MediaFiles.recordings.size() != 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroy() {

        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // init did not run. That is caught here.
            requireContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mediaPlayer != null) {
                // onDestroyView runs first and usually has already released the player and set it
                // to null.
                mediaPlayer.release();
            }
            stopProgressTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * init made the player and the back-stack listener for this view, so both go with it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops playback fully rather than pausing, so playing again starts the
        // track from zero.
        stopAudio();
    }
}
