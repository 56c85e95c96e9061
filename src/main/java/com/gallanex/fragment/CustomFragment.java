/*
 * Plays one audio file with adjustable pitch and tempo, then renders a copy with those settings to
 * an .mp3 in AppConstants.audioFolder. Playback goes through an r instance run on its own thread
 * and is driven by the play, seek and slider handlers. A Handler loop redraws the time bar every
 * 500 ms. Saving first asks for a file name, then runs a t task on another thread whose callbacks
 * update a progress dialog, clean up on cancel or failure, and open PlayFileFragment on success.
 * The pitch and tempo fields are shared by playback and saving, so the saved copy uses the values
 * last set for listening.
 */
package com.gallanex.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.fennero.voicechanger.ResultActivity;
import com.bsoft.core.AdBannerLoader;
import com.showhappy.audio.music.voicechanger.R;
import com.smp.soundtouchandroid.q;
import com.smp.soundtouchandroid.r;
import com.smp.soundtouchandroid.t;
import com.gallanex.customview.MessageToast;
import com.gallanex.util.AppConstants;
import com.gallanex.util.AppLogger;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.AudioUtil;
import com.gallanex.util.MediaFiles;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Listens to all three seek bars itself: onProgressChanged only relabels while dragging, and
 * onStopTrackingTouch applies the value.
 */
public class CustomFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

	private static final int MAX_TIME_SECONDS = 59;
	private static final int SEEK_STEP_SECONDS = 5;
	/**
	 * Tempo percent is slider progress plus 25, so progress 0 means 25% and progress 75 means
	 * 100%.
	 */
	private static final int TEMPO_PROGRESS_OFFSET = 25;
	private static final int MAX_PERCENT = 100;
	/**
	 * Pitch slider progress minus 12 gives semitones: progress 12 is 0, progress 0 is -12 and
	 * progress 24 is +12.
	 */
	private static final int PITCH_PROGRESS_OFFSET = 12;
	private static final int PERCENT_SCALE = 100;
	private static final int TEMPO_DEFAULT_PROGRESS = 75;
	private static final int TEMPO_RESET_PROGRESS = 75;
	private static final int PITCH_RESET_PROGRESS = 12;
	public final static int MODE_PITCH = 0;
	public final static int MODE_TEMPO = 1;
	public final static int MODE_TIME = 2;
	public static final int MILLIS_PER_SECOND = 1000;
	public static final int SECONDS_PER_MINUTE = 60;
	public static final String OPT_ACODEC = "-acodec";
	public static final String OPT_INPUT = "-i";
	public static final String OPT_SEEK = "-ss";
	public static final String VALUE_COPY = "copy";
	public static final String TEMP_DIR_SUFFIX = "/.temp/";
	private static final String RATE_DEFAULT_TEXT = "Rate: 100%";
	private static final String TEMPO_DEFAULT_TEXT = "Tempo: 100%";
	private static final String PITCH_DEFAULT_TEXT = "Pitch: +0.0";
	private static final String SEMITONES_UNIT = "semi - tones";
	private static final String PITCH_UP_PREFIX = "Pitch: +";
	private static final String PITCH_DOWN_PREFIX = "Pitch: ";
	private static final String RATE_PREFIX = "Rate: ";
	private static final String TEMPO_PREFIX = "Tempo: ";
	private static final String OPT_DURATION = "-t";
	private static final String PERCENT_SYMBOL = "%";
	private static final String EMPTY_TEXT = "";
	private static final int ZERO_PROGRESS = 0;
	/**
	 * Deleted, together with the partial output, whenever a save is cancelled or fails.
	 */
	public final static String TEMP_FILE_PATH = AppConstants.audioFolder + "/.temp/temp";
	public final static String TEMP_DIR_PATH = AppConstants.audioFolder + "/.temp/";
	private SeekBar pitchSeekBar, tempoSeekBar, timeSeekBar;
	private TextView tempoText, pitchText, timeStartText, timeEndText;
	/**
	 * Replaced by startPlayback and used by every control; each call on it is guarded by a null
	 * check and by its k0(), B() and D() flags.
	 */
	public r player = null;
	/**
	 * Current pitch in semitones. The input dialog clamps it to -12..12, and both startPlayback
	 * and saveAudio read it.
	 */
	public float pitch = 0f;
	/**
	 * Current tempo as a factor, where 1 is normal speed. Slider progress 75 maps to 1.0, and
	 * typed values are clamped to 0.25..2.5.
	 */
	public float tempo = 1f;
	boolean playbackErrored = false;
	boolean saveCancelled = false;
	private ImageView playButton, nextButton, prevButton;
	private String filePath = null;
	private OnCloseListener closeListener;
	private boolean playbackEnded = false;
	private boolean isLoaded = false;
	/**
	 * Set by the player's c() callback; once true, seeking and saving are refused.
	 */
	private boolean cannotPlay = false;
	/**
	 * The loop re-posts itself only while the player exists, k0() is true and B() is false.
	 * Otherwise it stops until startProgressUpdates posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (player != null && player.k0() && !player.B()) {
				// The bar uses q()/1000 as its unit, the same unit onStopTrackingTouch multiplies
				// back by 1000 before calling T, and the unit bindViews uses for the bar's max
				// from extractTrackDuration.
				long progressSeconds = player.q() / 1000;
				timeStartText.setText(AudioUtil.formatDuration(progressSeconds));
				timeSeekBar.setProgress((int) progressSeconds);

				// A position of zero or less is shown as a reset to 00:00 with the stopped icon.
				if (progressSeconds <= 0) {
					Log.e("xxx", "wtf" + progressSeconds);
					playButton.setImageResource(R.drawable.ic_pause_audio);
					timeStartText.setText("00:00");
					timeSeekBar.setProgress(0);
				} else {
					timeSeekBar.setProgress((int) progressSeconds);
					// ic_play_audio is the icon shown while sound runs (startPlayback sets it
					// after f0()), so it is set only when D() is false.
					if(!player.D())
						playButton.setImageResource(R.drawable.ic_play_audio);
				}
				// The player is handed a new listener on every tick.
				registerPlayerListener();
				timerHandler.postDelayed(this, 500);
			}
		}
	};
	private boolean isAutoPlay = true;

	private int loopCount = 0;

	private int retryCount = 0;
	private int seekCount = 0;
	private int skipCount = 0;
	private int updateCount = 0;
	private int pendingCount = 0;

	// supported extensions

	private String[] SUPPORTED_EXTENSIONS = new String[]{".mp3",
			".m4a", ".aac", ".ogg", ".wav", ".flac", ".amr", ".msv",
			".wma", ".wv", ".8svx", ".opus", ".m4b", ".m4p"};
	private t saveTask = null;
	private boolean isSaving = false;
	private Toolbar toolbar;
	private ProgressDialog savingDialog;
	private boolean popOnSaved = false;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog.Builder saveDialogBuilder;
	private AlertDialog dialog;
	private EditText inputEditText;
	private EditText fileNameInput;
	private String outputPath;
	private String outputName;


	/**
	 * Creates the Handler on the first call; each call posts the updater once more after 500 ms.
	 */
	private void startProgressUpdates() {
		if (timerHandler == null)
			timerHandler = new Handler();
		timerHandler.postDelayed(progressUpdater, 500);
	}

	/**
	 * The dialog is dismissed first, so invalid input closes it and shows a toast rather than
	 * leaving it open. The text is parsed once to validate it and again in the chosen case.
	 */
	private void applyInputValue(int mode) {
		dialog.dismiss();
		String s = inputEditText.getText().toString().trim();
		// Empty, "." and "-" are rejected here, and so is any other text that is not a number,
		// such as "-.".
		if (s.isEmpty() || s.equals(".") || s.equals("-")) {
			Toast.makeText(getContext(), getString(R.string.please_input_value), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Float.parseFloat(s);
		} catch (NumberFormatException e) {
			Toast.makeText(getContext(), getString(R.string.please_input_value), Toast.LENGTH_SHORT).show();
			return;
		}
		switch (mode) {
			case MODE_PITCH:
				float x = Float.parseFloat(s);
				// Clamped to -12..12 before offsetting. Input 7.6 gives pitch 7.6 and progress
				// (int)19.6 = 19, so the bar shows a whole step while pitch keeps the fraction;
				// input -20 becomes -12 with progress 0.
				if (x >= PITCH_PROGRESS_OFFSET)
					x = PITCH_PROGRESS_OFFSET;
				else if (x < -PITCH_PROGRESS_OFFSET)
					x = -PITCH_PROGRESS_OFFSET;
				pitch = x;
				x += PITCH_PROGRESS_OFFSET;
				int progress = (int) x;
				pitchSeekBar.setProgress(progress);
				// Pushed only to a player where k0() is true; otherwise the next startPlayback
				// picks up the field.
				if (player != null) {
					if (player.k0()) {
						player.a0(pitch);
					}
				}
				break;
			case MODE_TEMPO:
				float y = Float.parseFloat(s);
				// Clamped to 25..250 percent, then divided by 100: input 110 gives tempo 1.1 and
				// progress 85, input 300 gives 2.5 and progress 225, and input 20 gives 0.25 and
				// progress 0.
				if (y > 250) {
					y = 250f;
				} else if (y <= 25) {
					y = 25f;
				}
				tempo = y / PERCENT_SCALE;
				y -= TEMPO_PROGRESS_OFFSET;
				tempoSeekBar.setProgress(Math.round(y));
				if (player != null) {
					if (player.k0()) {
						player.d0(tempo);
					}
				}

				break;
		}
	}

	/**
	 * Dismisses whatever dialog the shared dialog field holds; no value changes.
	 */
	private void cancelInputValue(int mode) {
		dialog.dismiss();
	}

	/**
	 * Only sets the flag. The next f() progress callback stops the task, and the files are removed
	 * there or in b().
	 */
	private void cancelSave() {
		saveCancelled = true;
	}

	/**
	 * Builds a new dialog on every call and stores it in the shared dialog field, which
	 * applyInputValue and cancelInputValue later dismiss. mode picks the title and unit label and
	 * is passed on to the OK handler.
	 */
	private void showInputDialog(final int mode) {
		View view = getLayoutInflater().inflate(R.layout.dialog_input_value, null);
		dialogBuilder = new AlertDialog.Builder(getContext());
		dialogBuilder.setView(view);
		dialog = dialogBuilder.create();
		if (dialog.getWindow() != null)
			dialog.getWindow().setSoftInputMode(4);
		dialog.show();
		inputEditText = view.findViewById(R.id.edt_input);
		TextView title = view.findViewById(R.id.tv_title2);
		TextView value = view.findViewById(R.id.tv_value);
		view.findViewById(R.id.tv_cancel).setOnClickListener(v -> onInputCancel(mode, v));
		view.findViewById(R.id.tv_ok).setOnClickListener(v -> onInputOk(mode, v));
		switch (mode) {
			case MODE_PITCH:
				title.setText(getString(R.string.enter_new_pitch));
				value.setText(SEMITONES_UNIT);
				break;
			case MODE_TEMPO:
				title.setText(getString(R.string.enter_new_tempo));
				value.setText(PERCENT_SYMBOL);
				break;
		}
	}

	/**
	 * Pauses playback first so the sound stops while the user names the file. The default name is
	 * VC_ plus the current time as yyyy_MM_dd_HH_mm_ss, formatted with Locale.US so the digits
	 * stay ASCII, with the cursor placed at its end. Always returns true.
	 */
	private boolean showSaveDialog() {
		pausePlayback();
		String s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(System.currentTimeMillis());
		View view = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
		saveDialogBuilder = new AlertDialog.Builder(getContext());
		saveDialogBuilder.setView(view);
		dialog = saveDialogBuilder.create();
		dialog.show();
		fileNameInput = view.findViewById(R.id.edt_input_name);
		fileNameInput.setText("VC_" + s);
		if (fileNameInput != null && fileNameInput.getText().length() > 0) {
			fileNameInput.setSelection(fileNameInput.getText().length());
		}
		view.findViewById(R.id.tv_cancel).setOnClickListener(v -> onFileNameCancel(v));
		view.findViewById(R.id.tv_next).setOnClickListener(v -> onFileNameNext(v));
		return true;
	}

	/**
	 * Does nothing once cannotPlay is set, and acts only when k0() is true and B() is false.
	 */
	private void seekForward() {
		if (cannotPlay) {
			return;
		}
		if (player != null) {
			if (player.k0() && !player.B()) {
				// The range branch is used only when both seekStart and seekEnd are positive.
				if (seekStart > 0 && seekEnd > 0) {
					long curPos = player.k() / 1000;
					if (curPos >= seekEnd * 1000) {
						long newPos = (seekEnd * 1000) - 1000000;
						player.T(newPos);
					} else {
						player.T(player.q() + (SEEK_STEP_SECONDS * 1000000));
					}
				} else {
					// Without a range, a step that would reach k() lands 1,000,000 before k()
					// instead. With q() at 10,000,000 and k() at 12,000,000, 12,000,000 <=
					// 15,000,000, so T gets 11,000,000; with k() at 30,000,000 it gets 15,000,000.
					if (player.k() <= player.q() + (SEEK_STEP_SECONDS * 1000000)) {
						player.T(player.k() - (1 * 1000000));
					} else {
						player.T(player.q() + (SEEK_STEP_SECONDS * 1000000));
					}
				}
			}
		}
	}

	private void seekBackward() {
		if (cannotPlay) {
			return;
		}
		if (player != null) {
			if (player.k0() && !player.B()) {
				if (seekStart > 0 && seekEnd > 0) {
					// In the range branch, curPos is q()/1000 minus 5,000 and is compared with
					// seekStart. At or below it, the position goes to seekStart*1000 plus
					// 1,000,000.
					long curPos = player.q() / 1000 - (SEEK_STEP_SECONDS * 1000);
					if (curPos <= seekStart) {
						long newPos = (seekStart * 1000) + 1000000;
						player.T(newPos);
					} else {
						player.T(player.q() - (SEEK_STEP_SECONDS * 1000000));
					}
				} else {
					// Without a range, stepping back from q() at or below 5,000,000 lands on
					// 1,000,000: 3,000,000 goes to 1,000,000, while 8,000,000 goes to 3,000,000.
					if (player.q() <= SEEK_STEP_SECONDS * 1000000) {
						player.T(1 * 1000000);
					} else {
						player.T(player.q() - (SEEK_STEP_SECONDS * 1000000));
					}
				}
			}
		}
	}

	/**
	 * Returns the part from the last '.' onward if it is listed in SUPPORTED_EXTENSIONS, else
	 * ".mp3": "song.flac" gives ".flac" and "song.xyz" gives ".mp3". A name with no '.' makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private String getAudioExtension(String str) {
		String regex = str.substring(0, str.lastIndexOf("."));
		for (int i = 0; i < SUPPORTED_EXTENSIONS.length; i++) {
			if ((str.replace(regex, "").equals(SUPPORTED_EXTENSIONS[i]))) {
				return SUPPORTED_EXTENSIONS[i];
			}
		}
		return ".mp3";
	}

	long pauseStartMillis;
	long totalDurationMillis;
	long elapsedMillis;
	private Handler timerHandler;
	TextView titleView;

	/**
	 * Needs titleView from setupHeader. The label ends up showing title when a path is given; with
	 * no path it gets the null filePath and shows empty text.
	 */
	private void readArguments() {
		if (getArguments() != null) {
			filePath = getArguments().getString("path_custom");
			title = getArguments().getString("key_title");
			titleView.setText(filePath);
			if (filePath != null) {
				titleView.setText(title);
				durationMs = AudioLibrary.extractTrackDuration(filePath);
			}
		}
	}

	/**
	 * Always builds a new r from filePath with the current tempo and pitch, so slider changes made
	 * while no player existed take effect here. f0() is called after the player's thread starts,
	 * and the listener is attached before the play icon is shown.
	 */
	private void startPlayback() {
		try {
			// If the constructor throws, nothing is played and the user is told.
			player = new r(MODE_PITCH, filePath, tempo, pitch);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), getString(R.string.msg_cannot_play_this_file), Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			new Thread(player).start();
			player.f0();

			registerPlayerListener();

			playButton.setImageResource(R.drawable.ic_play_audio);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

//	for save task
	private void initSavingDialog() {
		// Lollipop and earlier use the default dialog theme, and later versions use
		// R.style.StyleProgess. Max 100 matches the (int)(time*100) progress from the save task,
		// and setCancelable(false) blocks the back key, so the Cancel button is the way out.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
			savingDialog = new ProgressDialog(getContext());
		else
			savingDialog = new ProgressDialog(getContext(), R.style.StyleProgess);
		savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		savingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> onSavingCancel(dialog, which));
		savingDialog.setMax(MAX_PERCENT);
		savingDialog.setMessage(getString(R.string.saving) + "...");
		savingDialog.setCancelable(false);
	}

	/**
	 * Must run before readArguments, which writes into titleView.
	 */
	private void setupHeader() {
		findViewById(R.id.ivNavi).setOnClickListener(view -> onNaviClick(view));
		findViewById(R.id.ivSave).setOnClickListener(view -> onSaveClick(view));
		titleView = findViewById(R.id.tvTitleHome);
		titleView.setText(R.string.custom);

	}

	/**
	 * Registering this fragment on all three bars sends them through onProgressChanged and
	 * onStopTrackingTouch, which tell them apart by view id.
	 */
	private void bindViews() {
		playButton = findViewById(R.id.iv_play);
		nextButton = findViewById(R.id.iv_fast_next);
		prevButton = findViewById(R.id.iv_fast_previous);

		tempoText = findViewById(R.id.tv_tempo);
		pitchText = findViewById(R.id.tv_pitch);
		timeEndText = findViewById(R.id.tv_run_end);
		timeStartText = findViewById(R.id.tv_run_start);

		pitchSeekBar = findViewById(R.id.seekbar_pitch);
		tempoSeekBar = findViewById(R.id.seekbar_tempo);
		timeSeekBar = findViewById(R.id.seekbar_time_play);

		tempoSeekBar.setOnSeekBarChangeListener(this);
		pitchSeekBar.setOnSeekBarChangeListener(this);
		timeSeekBar.setOnSeekBarChangeListener(this);

		playButton.setOnClickListener(view -> onPlayClick(view));
		nextButton.setOnClickListener(view -> onNextClick(view));
		prevButton.setOnClickListener(view -> onPrevClick(view));
		findViewById(R.id.iv_input_tempo).setOnClickListener(view -> onTempoInputClick(view));
		findViewById(R.id.iv_input_pitch).setOnClickListener(view -> onPitchInputClick(view));
		findViewById(R.id.iv_refresh_pitch).setOnClickListener(view -> onPitchResetClick(view));
		findViewById(R.id.iv_refresh_tempo).setOnClickListener(view -> onTempoResetClick(view));

		findViewById(R.id.view_pitch).setOnClickListener(this);
		findViewById(R.id.view_tempo).setOnClickListener(this);
		findViewById(R.id.view_play).setOnClickListener(this);

		timeEndText.setText(AudioUtil.formatDuration(AudioLibrary.extractTrackDuration(filePath)));
		// The time bar's max and the end label both come from AudioLibrary.extractTrackDuration(filePath),
		// which is why readArguments must run first.
		timeSeekBar.setMax(AudioLibrary.extractTrackDuration(filePath));
	}


	private void onInputCancel(int mode, View v) {
		cancelInputValue(mode);
	}

	private void onInputOk(int mode, View v) {
		applyInputValue(mode);
	}

	private void onFileNameCancel(View v) {
		cancelInputFileName();
	}

	private void onFileNameNext(View v) {
		applyInputFileName();
	}

	private void onSavingCancel(DialogInterface dialog, int which) {
		cancelSave();
	}

	/**
	 * Resets saveCancelled so a cancel from an earlier save does not stop this one. An empty name,
	 * an existing file, or a name containing any entry of ResultActivity.listSpecialCharacter each
	 * stops with a message; otherwise startSave runs.
	 */
	private void applyInputFileName() {
		dialog.dismiss();
		saveCancelled = false;
		String path = AppConstants.audioFolder;
		String outputPathTemp;
		String name;
		if (fileNameInput == null || fileNameInput.getText().toString().trim().isEmpty()) {
			Toast.makeText(getContext(), getString(R.string.please_input_file_name), Toast.LENGTH_SHORT).show();
			return;
		}
		name = fileNameInput.getText().toString().trim();
		outputPathTemp = path + "/" + name + ".mp3";
		if (new File(outputPathTemp).exists()) {
			Toast.makeText(getContext(), getString(R.string.file_name_is_exist), Toast.LENGTH_SHORT).show();
		} else {
			outputPath = path + "/" + name + ".mp3";
			outputName = name;

			boolean containsSpecialCharacter = false;
			// The check runs on the name with .mp3 appended, and every entry is tested with no
			// early exit.
			name = name + ".mp3";
			for (int i = 0; i < ResultActivity.listSpecialCharacter.length; i++) {
				String temp = ResultActivity.listSpecialCharacter[i];
				if (name.contains(temp)) {
					containsSpecialCharacter = true;
				}
			}

			if (containsSpecialCharacter) {
				MessageToast.showMessage(
						getContext(),
						getString(R.string.file_can_not_contain_special_character)
				);
				return;
			} else {
				startSave();
			}
		}
	}

	/**
	 * Refuses to save once the player has reported c(); otherwise opens the name dialog.
	 */
	private void onSaveClick(View view) {
		if (cannotPlay) {
			Toast.makeText(getContext(), getString(R.string.can_notsave_this_file),
					Toast.LENGTH_SHORT).show();
		} else {
			showSaveDialog();
		}
	}

	private void cancelInputFileName() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void onNaviClick(View view) {
		closeFragment();
	}

	private void onPlayClick(View view) {
		togglePlayback();
	}

	private void onNextClick(View view) {
		seekForward();
	}

	private void initAdMob(View view) {
		FrameLayout frAd = view.findViewById(R.id.layout_ad_banner);
		AdBannerLoader.create(requireActivity(), frAd).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();
	}

	private void onPrevClick(View view) {
		seekBackward();
	}

	private void onTempoInputClick(View view) {
		showInputDialog(MODE_TEMPO);
	}

	private void onPitchInputClick(View view) {
		showInputDialog(MODE_PITCH);
	}

	private void onPitchResetClick(View view) {
		resetPitch();
	}

	private void onTempoResetClick(View view) {
		resetTempo();
	}

	/**
	 * The bundle should carry "path_custom" and "key_title", which readArguments reads back.
	 */
	public static CustomFragment newInstance(Bundle bundle) {
		CustomFragment fragment = new CustomFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * e() sets playbackEnded, calls g0() and resets the time display. d() only logs, f() does
	 * nothing, and c() marks the file as unplayable.
	 */
	private void registerPlayerListener() {
		player.Z(new q() {
			@Override
			public void e(int i) {
				Log.e("xxx", "end");
				playbackEnded = true;
				try {
					// Exceptions from g0() are printed, so the UI reset below still runs.
					player.g0();
				} catch (Exception e) {
					e.printStackTrace();
				}
				timeStartText.setText("00:00");
				timeSeekBar.setProgress(0);
				playButton.setImageResource(R.drawable.ic_pause_audio);
			}

			@Override
			public void d(String errorMsg) {
				AppLogger.logErrorTaggedMessage("xxx", "ex play file :" + errorMsg);
			}

			@Override
			public void f(int sampleRate, double tempoChange, long length) {
			}

			@Override
			public void c() {
				// Posts its work to the UI thread before touching views. cannotPlay then blocks
				// seeking and saving.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cannotPlay = true;
						playButton.setImageResource(R.drawable.ic_pause_audio);
						Toast.makeText(getContext(), getString(R.string.msg_cannot_play_this_file),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}


	/**
	 * Calls P() only when k0() is true, B() is false and D() is false, then shows the stopped
	 * icon.
	 */
	private void pausePlayback() {
		if (player != null) {
			if (player.k0() && !player.B()) {
				if (!player.D()) {
					player.P();
					playButton.setImageResource(R.drawable.ic_pause_audio);
				}
			}
		}
	}

	/**
	 * With no player, or one where k0() is false or B() is true, a new player is started. With D()
	 * true, f0() resumes it with the play icon; otherwise P() pauses it with the stopped icon. The
	 * progress loop is posted in every case.
	 */
	private void togglePlayback() {

		Log.e("xxx", "play");
		if (player == null) {
			startPlayback();
		} else if (player.k0() && player.B()) {
			startPlayback();
		} else if (player.k0() && !player.B() && player.D()) {
			playButton.setImageResource(R.drawable.ic_play_audio);
			player.f0();
		} else if (player.k0() && !player.B() && !player.D()) {

			playButton.setImageResource(R.drawable.ic_pause_audio);
			player.P();
		} else {
			startPlayback();
		}
		startProgressUpdates();
	}

	/**
	 * Progress 12 is what onStopTrackingTouch maps to pitch 0, so the bar and the field stay in
	 * step. setProgress also refreshes the label through onProgressChanged when the value changes.
	 */
	private void resetPitch() {
		pitch = 0f;
		pitchSeekBar.setProgress(PITCH_RESET_PROGRESS);
		if (player != null) {
			if (player.k0()) {
				player.a0(pitch);
			}
		}
	}

	/**
	 * Progress 75 maps to (75 + 25) / 100 = 1.0, matching the tempo set here.
	 */
	private void resetTempo() {
		tempo = 1f;
		tempoSeekBar.setProgress(TEMPO_RESET_PROGRESS);
		if (player != null) {
			if (player.k0()) {
				player.d0(tempo);
			}
		}
	}

	/**
	 * Always returns true. It saves from filePath to the outputPath chosen in applyInputFileName.
	 */
	private boolean startSave() {
		saveAudio(filePath);
		return true;
	}

	/**
	 * savingDialog must already exist from initSavingDialog. The task t gets 1, the source path,
	 * outputPath and the current tempo and pitch; its listener is set before the thread starts and
	 * before f0() is called. Any exception during setup closes the dialog and shows the
	 * cannot-save toast.
	 */
	public void saveAudio(String path) {
		Log.e("xxx", filePath + "______");
		savingDialog.show();
		popOnSaved = false;
		try {
			saveTask = new t(1, path, outputPath, tempo, pitch, getContext());
			saveTask.l0(new t.a() {
				@Override
				public void e(int progress) {

				}

				@Override
				public void c() {

				}

				@Override
				public void b(boolean completed) {
					// Every callback checks isAdded(), so nothing touches the fragment after it is
					// detached.
					if (isAdded()) {
						// On success, the file is registered through MediaFiles.addRecording and
						// PlayFileFragment opens on it; popOnSaved records this so a later failure
						// callback pops back. If cancelled, the temp file and output are deleted
						// instead.
						if (!saveCancelled) {
							popOnSaved = true;

							Toast.makeText(getContext(),
									getString(R.string.saved_file) + " : " + outputPath, Toast.LENGTH_SHORT).show();
							MediaFiles.addRecording(getContext(), outputPath);

							addFragment(PlayFileFragment.newInstance(outputPath));

							savingDialog.dismiss();
						} else {
							new File(TEMP_FILE_PATH).delete();
							new File(outputPath).delete();
						}
					}
				}

				@Override
				public void f(int method, double time, long time2) {
					if (isAdded()) {
						// Progress is time*100, so time 0.42 shows 42. A cancel stops the task
						// with g0() only while progress is below 98 and B() is false; at 98 or
						// more the save runs on, and b() deletes the files instead.
						if (saveCancelled && saveTask != null && ((int) (time * PERCENT_SCALE) < 98 && !saveTask.B())) {
							saveTask.g0();
							new File(TEMP_FILE_PATH).delete();
							new File(outputPath).delete();
						}
						try {
							if (savingDialog != null)
								savingDialog.setProgress((int) (time * PERCENT_SCALE));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				@Override
				public void d(String errorMsg) {

				}

				@Override
				public void a() {
					// Failure handling runs on the UI thread because it dismisses the dialog and
					// shows a toast.
					if (isAdded()) {
						requireActivity().runOnUiThread(
								() -> onSaveFailed()
						);
					}
				}

				// Stops the task only if B() is false, deletes the temp and output files, and pops
				// back only if a success callback already opened the next screen.
				private void onSaveFailed() {
					try {
						if (savingDialog != null)
							savingDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!saveTask.B()) {
						saveTask.g0();
					}

					new File(TEMP_FILE_PATH).delete();
					new File(outputPath).delete();
					Toast.makeText(requireContext(), getString(R.string.can_notsave_this_file),
							Toast.LENGTH_SHORT).show();
					if (popOnSaved) {
						popOnSaved = false;
						requireActivity().getSupportFragmentManager().popBackStack();
					}
				}

			});
			new Thread(saveTask).start();
			saveTask.f0();
		} catch (Exception e) {
			e.printStackTrace();
			savingDialog.dismiss();
			Toast.makeText(requireContext(), getString(R.string.can_notsave_this_file),
					Toast.LENGTH_SHORT).show();
		}

	}

	public CustomFragment setCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
		return this;
	}

	public void insertMediaStore(String path, String fileName) {
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.MediaColumns.DURATION, AudioLibrary.extractTrackDuration(path));
		cv.put(MediaStore.MediaColumns.TITLE, fileName);
		cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		cv.put(MediaStore.MediaColumns.SIZE, new File(path).length());
		cv.put(MediaStore.Audio.AudioColumns.ARTIST, "<unknow>");
		cv.put(MediaStore.MediaColumns.DATA, (new File(path)).getAbsolutePath());
		cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		Uri uri = getContext().getContentResolver()
				.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
		getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		if (uri == null) {
			Log.e("xxx", "update contentresolver failllllllllllllllllll");
		} else {
			Log.e("xxx", "update contenresolver");

		}
	}

	/**
	 * The close listener runs before the back stack is popped.
	 */
	public void closeFragment() {
		if (closeListener != null)
			closeListener.onClose();
		getFragmentManager().popBackStack();
	}

	/**
	 * Changing this order breaks setup: savingDialog must exist before any save, and readArguments
	 * writes into the titleView that setupHeader assigns.
	 */
	@Override
	public void init() {
		initSavingDialog();
		setupHeader();
		readArguments();
		bindViews();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_custom, container, false);
	}

	/**
	 * A player where k0() is true and B() is false is stopped with g0() before the fragment
	 * leaves.
	 */
	@Override
	public void onDetach() {
		if (player != null) {
			if (player.k0() && !player.B()) {
				player.g0();
				playButton.setImageResource(R.drawable.ic_pause_audio);
			}

		}
		super.onDetach();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
			case R.id.seekbar_pitch:
				int processProgress = progress - PITCH_PROGRESS_OFFSET;
				if (processProgress >= ZERO_PROGRESS) {
					pitchText.setText(PITCH_UP_PREFIX + (double) processProgress);
				} else {
					pitchText.setText(PITCH_DOWN_PREFIX + (double) processProgress);
				}
				break;
			case R.id.seekbar_tempo:
				tempoText.setText(TEMPO_PREFIX + (progress + TEMPO_PROGRESS_OFFSET) + PERCENT_SYMBOL);
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
			case R.id.seekbar_pitch:
				pitch = seekBar.getProgress() - PITCH_PROGRESS_OFFSET;
				if (player != null) {
					if (player.k0() && !player.B()) {
						player.a0(pitch);
					}
				}
				break;
			case R.id.seekbar_tempo:
				tempo = (float) (seekBar.getProgress() + TEMPO_PROGRESS_OFFSET) / PERCENT_SCALE;
				if (player != null) {
					if (player.k0() && !player.B()) {
						player.d0(tempo);
					}
				}
				break;
			case R.id.seekbar_time_play:
				try {
					if (player != null) {
						if (player.k0() && !player.B()) {
							// A time outside seekStart..seekEnd stops the player with g0(), goes
							// through togglePlayback and moves to seekStart*1000. An in-range time
							// is passed as progress*1000. Exceptions are printed, not rethrown.
							if ((seekEnd > 0 && seekBar.getProgress() > seekEnd) || seekBar.getProgress() < seekStart) {
								player.g0();
								togglePlayback();
								player.T(seekStart * 1000);
							} else {
								player.T(seekBar.getProgress() * 1000);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	private String title;
	private long durationMs;
	private int selectedIndex;
	/**
	 * seekStart and seekEnd bound seeking only when both are above 0, which is the test
	 * seekForward and seekBackward make.
	 */
	private long seekStart;
	private long seekEnd;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Callback that closeFragment runs before it pops the back stack.
	 */
	public interface OnCloseListener {
		void onClose();
	}

}
