/*
 * Lists audio tracks from the static AudioLibrary lists, lets the user preview a track in one
 * reused MediaPlayer, filters the list by title as the user types, and opens a supported file for
 * voice editing in a newly added fragment. init needs the fragment's view because it uses
 * findViewById. It wires the adapter, a scroll listener that hides the keyboard, the search
 * watcher and an activity-level back-stack listener. The adapter is given this fragment as its
 * AudioActionListener, so row actions arrive in onPreviewAudio and onPlayAudio. Filtering replaces
 * AudioLibrary.tracks, which the preview code also reads, so both work on the same shared list.
 * Playback stops in onStop, and the player and listener are dropped in onDestroyView.
 */
package com.gallanex.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.voicechanger.ResultActivity;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.AvailableAudioAdapter;
import com.gallanex.customview.MessageToast;
import com.gallanex.model.AudioTrack;
import com.gallanex.util.AppLogger;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.AudioUtil;
import com.gallanex.util.IntentHelper;
import com.gallanex.util.MediaFiles;

import java.util.ArrayList;

public class AudioListFragment extends BaseFragment implements AvailableAudioAdapter.AudioActionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Time in milliseconds of the last tap that canClick accepted; starting at 0 lets the first
     * tap through.
     */
    private long lastClickTime = 0;
    private TextView emptyView;
    private AvailableAudioAdapter adapter;
    private RecyclerView recyclerView;
    private EditText searchEdit;
    private AudioTrack selectedFile;
    private int selectedIndex;
    /**
     * A single player reused for every preview: stopPlayback puts it back to idle before each new
     * data source, and it is null after onDestroyView until init builds another.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept so that onDestroyView can remove the exact listener instance registered in init; a
     * different object would not be removed.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static AudioListFragment newInstance() {
        return new AudioListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_open_studio, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void init() {
        // A new player is built here because onDestroyView released and nulled the one from the
        // previous view.
        mediaPlayer = new MediaPlayer();
        this.emptyView = findViewById(R.id.tv_no_file);
        this.searchEdit = findViewById(R.id.edtSearch);
        this.recyclerView = findViewById(R.id.listAvaiableAudio);
        adapter = new AvailableAudioAdapter(getContext());
        adapter.setListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Any change in scroll state hides the soft keyboard; isAdded guards requireContext, which
        // throws when the fragment is detached.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchEdit != null && isAdded()) {
                    hideKeyboard(requireContext(), searchEdit);
                }
            }
        });
        setupSearch();
        // Registered on the activity's manager, so it would outlive this view if it were not
        // removed. When the back stack becomes empty and getMainFragment returns a HomeFragment,
        // the whole list is redrawn.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {


                    Fragment f = getMainFragment();
                    boolean isHome = (f instanceof HomeFragment);
                    AppLogger.logError("onBACKKKKKKKKKKKKKKK "+isHome);
                    if (f != null) {
                        if(isHome) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        // Sets the empty label once for whatever AudioLibrary.tracks holds when the view is built.
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updateEmptyView() {
        // A null list and an empty list both count as having no files.
        if (AudioLibrary.tracks == null || AudioLibrary.tracks.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPreviewAudio(int index) {
        // index is applied directly to AudioLibrary.tracks, which may be the filtered list, so it
        // must be a position in that list; get throws when it is out of range.
        if (AudioLibrary.tracks != null) {
            adapter.setPlaying(false);
            selectedIndex = index;
            selectedFile = AudioLibrary.tracks.get(index);
            String path = selectedFile.path;
            if (path != null) {
                playAudio(path);
            }
        }

    }

    private void playAudio(String filePath) {
        AppLogger.logError("PLAYAVAIABLEEEEEEE " + filePath);
        // setDataSource is only allowed on an idle player, so each preview first stops and resets
        // whatever played before.
        stopPlayback();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(filePath);
                // prepare is synchronous. Any failure, such as an unreadable path, is reported and
                // clears the row's selection, so nothing plays.
                mediaPlayer.prepare();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.msg_cannot_play_this_file), Toast.LENGTH_SHORT).show();
            reloadList();
        }

    }

    @Override
    public void onPlayAudio(String fileName, String title) {
        if (canClick() && isAdded()) {
            stopPlayback();
            reloadList();
            String mime = MediaFiles.getMimeType(fileName);
            AppLogger.logErrorMessage("xxx mine= " + mime);
            // Only these seven MIME types, compared in lower case, are passed on; any other type
            // gets the not-supported toast and opens nothing.
            if (!mime.toLowerCase().equals("audio/mpeg") && !mime.toLowerCase().equals("audio/vorbis") && !mime.toLowerCase().equals("audio/flac")
                    && !mime.toLowerCase().equals("audio/ogg") && !mime.toLowerCase().equals("audio/mp3") && !mime.toLowerCase().equals("audio/raw")
                    && !mime.toLowerCase().equals("audio/wav")) {
                MessageToast.showMessage(requireContext(), getString(R.string.msg_not_support));
            } else {
                IntentHelper.prepare(requireActivity());
                stopPlayback();
                // The path and title travel as fragment arguments; RecordFragment puts a finished
                // recording under the same path key.
                Fragment fragment = ResultActivity.newInstance();
                Bundle bundle=new Bundle();
                bundle.putString("key_path_file_change_voice", fileName);
                bundle.putString("key_title", title);
                fragment.setArguments(bundle);
                addMainFragment(fragment);
                ((MainActivity) requireActivity()).onAdClosed(false);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which clears the selections through reloadList.
        adapter.setPlaying(true);
        adapter.notifyDataSetChanged();
        Toast.makeText(getContext(), getString(R.string.msg_cannot_play_this_file), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs when a preview ends, and also after an error that onError left unhandled; it clears
        // every track selection and redraws the rows.
        reloadList();
    }

    private boolean canClick() {
        // Only taps that pass move lastClickTime. For example, with taps at 5000, 5600 and 6100
        // ms, the first passes, the second fails because only 600 ms have passed, and the third
        // passes at 1100 ms.
        if ((System.currentTimeMillis() - lastClickTime) > 1000) {
            lastClickTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on every keystroke. It rebuilds AudioLibrary.tracks from checkedTracks using a
     * case-insensitive substring match on the title, and empty text matches every title, which
     * restores the full list.
     */
    private void filterList(String text) {
        ArrayList<AudioTrack> filteredList = new ArrayList<>();

        for (AudioTrack item : AudioLibrary.checkedTracks) {
            if (item.title.toLowerCase().contains(text.toLowerCase())) {

                filteredList.add(item);
            }
        }
        AudioLibrary.tracks = filteredList;
        updateEmptyView();
        adapter.notifyDataSetChanged();
        // Scrolls back to the top because the old scroll position may lie beyond the end of a
        // shorter list.
        recyclerView.scrollToPosition(0);
    }

    private void setupSearch() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the change range, so each edit filters on the
                // complete current text.
                filterList(searchEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void clearSearch() {
        if (searchEdit != null) {
            // Does nothing when the field is blank or holds only spaces. Otherwise, setting empty
            // text fires the watcher, and filterList then restores every title.
            if (!TextUtils.isEmpty(searchEdit.getText().toString().trim()) && isAdded()) {
                searchEdit.setText("");
                hideKeyboard(requireContext(), searchEdit);
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        // Closes the soft keyboard for the window that holds view; being static, it needs only a
        // context.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void reloadList() {
        // Returns early when init has not yet built the adapter; otherwise it clears every
        // selection in AudioLibrary and redraws all rows.
        if (adapter == null) {
            return;
        }
        AudioLibrary.clearTrackSelections();
        adapter.notifyDataSetChanged();
    }

    public void stopPlayback() {
        // An IllegalStateException from stop or reset is only printed; when stop throws, reset is
        // skipped for that call.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the player's resources; a fresh one is ready for the next preview.
     */
    public void releasePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen ends any preview and redraws the list without selections.
        super.onStop();
        stopPlayback();
        reloadList();
    }

    /**
     * init made the player and the back-stack listener for this view, so both go with it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance stored in init is needed here, because the listener lives on the activity's
        // manager.
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDataChanged() {
        // Shows the error toast, then ends the whole process 500 ms later, on the thread that
        // called this method.
        MessageToast.showMessage(requireContext(), getString(R.string.msg_error));
        new Handler().postDelayed(() -> Runtime.getRuntime().exit(0), 500);
    }

    public AvailableAudioAdapter getAdapter() {
        return adapter;
    }

}
