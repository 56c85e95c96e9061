/*
 * Screen fragment that lists voice effects for one recorded file, plays the file through a chosen
 * effect and saves the result under a user-chosen name, with the audio work done by native
 * methods. init reads the input path, builds a timestamped output path, starts FMOD and launches a
 * thread whose run method hands both paths to the native main routine. Native code reports back
 * through updateScreen or updateScreen2, which post Messages to ResultHandler so dialog and list
 * updates happen on the thread that ran init. The static flags creatingActivity and libIsRunning
 * are shared with those callbacks and decide whether teardown happens in onDestroy or in the final
 * native callback. Saving goes from the name dialog through saveAudioByEffectIndex to
 * renameFileSave, which moves the temporary output to the final path.
 */
package com.fennero.voicechanger;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdBannerLoader;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.activity.MainActivity;
import com.gallanex.adapter.VoiceAdapter;
import com.gallanex.customview.MessageToast;
import com.gallanex.fragment.BaseFragment;
import com.gallanex.fragment.CustomFragment;
import com.gallanex.fragment.PlayFileFragment;
import com.gallanex.model.PlaylistItem;
import com.gallanex.util.AppConstants;
import com.gallanex.util.AppLogger;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.VoiceEffects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.fmod.FMOD;

/**
 * Runnable is implemented so the fragment itself is the body of effectThread, and
 * VoiceAdapter.VoiceTypeListener delivers row taps and save taps from the effect list.
 */
public class ResultActivity extends BaseFragment implements Runnable, VoiceAdapter.VoiceTypeListener {
    private static final String TAG = "FMOD";
    private TextView tvNameFile;
    /**
     * Full path of the user-named output, set by applyInputFileName and read by renameFileSave.
     */
    private String finalPathFile;
    /**
     * Position last toggled by playFile; the row 0 branches use it to find the row to switch off.
     */
    private int indexPlaying = 0;
    /**
     * Set when the user cancels a save, so renameFileSave deletes the outputs instead of renaming;
     * onSaveTypeVoiceListener clears it for each new save.
     */
    private boolean isCancelSave = false;
    private String title = null;

    private RecyclerView mList;
    private VoiceAdapter adapter;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private EditText edtSaveFile;

    private AlertDialog.Builder builderProgress;


    /**
     * Input recording path, replaced from the fragment arguments in init; run and
     * saveAudioByEffectIndex skip their work when no file exists there.
     */
    private String filePath = "inp";
    /**
     * Temporary output path the native main routine writes to; init replaces it with a timestamped
     * path under the audio folder.
     */
    private String fileSavePath="out";
    private ProgressDialog progressSave;
    /**
     * Effect row chosen most recently for playing or saving, passed to the native calls and used
     * to build the default file name.
     */
    private int mIndexEffect = 0;
    private static final long TIME_CHECK_FILE_ERROR = 5000;
    private Handler mHandler = null;
    private Handler mHandlerCheckFile = new Handler();

    private static final int TYPE_CANCEL = 1;
    /**
     * Never assigned here, so it keeps the default 0, which keeps it distinct from TYPE_CANCEL (1)
     * in createSaveDialog.
     */
    private static int TYPE_SAVE;

    /**
     * Substrings rejected by applyInputFileName in a typed file name.
     */
    public static final String[] listSpecialCharacter = {"%", "/", "#", "^", ":", "?", ","};

    static {
        // Both native libraries are loaded on class load, before any native method of this class
        // can run.
        System.loadLibrary("fmod");
        System.loadLibrary("example");
        libIsRunning = false;
    }

    public static ResultActivity newInstance() {
        return new ResultActivity();
    }

    private boolean isError = true;

    /**
     * Static, so one reference is shared by all instances; each init overwrites it.
     */
    public static Thread effectThread;

    public String getPackageName() {
        return "com.fennero.voicechanger";
    }

    private boolean isStopMusic = false;

    /**
     * Drops any queued message with what 4 before playing, so a stale one cannot clear the list
     * selection right after a new play request. The same native call is made whether a row is
     * being checked or unchecked.
     */
    public void playAudioByEffectIndex(final int effectIndex) {
        AppLogger.logError("PATHHHHHHHHFILEE playyyy" + " " + effectIndex);
        checkFileError();
        mHandler.removeMessages(4);
        playAudio(effectIndex);

    }

    /**
     * Acts only when the input file exists. The progress dialog is shown before native saveAudio
     * starts so progress callbacks have a dialog to update, and libIsRunning is raised so
     * onDestroy defers teardown.
     */
    public void saveAudioByEffectIndex(final int effectIndex) {

        if (new File(filePath).exists()) {
            AppLogger.logErrorMessage("xxx" + " save=  starttttttttt");
            createSaveDialog(TYPE_SAVE);
            checkFileError();
            saveAudio(effectIndex);
            libIsRunning = true;
        }

    }

    /**
     * Shows the busy message only while the fragment is alive.
     */
    public void doneSelected() {
        if (creatingActivity) {
            MessageToast.showMessage(this.getContext(), getString(R.string.voice_change_is_busy));
        }
    }

    /**
     * Once dimissProgressDialog has nulled the field, this does nothing.
     */
    public void updateProgressDialog(int progress) {
        if (progressSave != null && progressSave.isShowing()) {
            progressSave.setProgress(progress);
        }
    }

    /**
     * Nulling the field after dismissal makes the second call in ResultHandler's case 1 a no-op.
     */
    public void dimissProgressDialog() {
        AppLogger.logErrorMessage("xxx dissmsissssssssssssss");
        if (creatingActivity) {
            if (progressSave != null && progressSave.isShowing()) {
                progressSave.dismiss();
                progressSave = null;
            }
        }
    }

    /**
     * Runs on message 1. If the save was not cancelled and nothing exists at finalPathFile, the
     * temporary output is renamed there, the side WAV removed, the file registered with MediaFiles
     * and the player screen opened; an existing target only shows a message. If cancelled, the
     * temporary, final and side files are all deleted.
     */
    public void renameFileSave() {
        if (creatingActivity) {
            File file = new File(finalPathFile);
            if (!isCancelSave) {
                if (!file.exists()) {
                    AppLogger.logErrorWithTag("xxx", "File save path :" + fileSavePath + "_____" + finalPathFile);
                    new File(fileSavePath).renameTo(new File(finalPathFile));
                    deleteOldFile();
                    MediaFiles.addRecording(this.getContext(), finalPathFile);
                    MessageToast.showMessage(this.getContext(), getString(R.string.create_file_voice_change) + " " + finalPathFile);
                    AppLogger.logErrorMessage("xxx uriId= 11111111111");
                    addFragment(PlayFileFragment.newInstance(finalPathFile));
                    AppLogger.logErrorMessage("xxx uriId= 2222222222222222");
                } else {
                    MessageToast.showMessage(this.getContext(), getString(R.string.file_exist));
                }
            } else {
                deleteOldFile();
                new File(fileSavePath).delete();
                new File(finalPathFile).delete();
            }
        }
    }

    /**
     * The side file name is whatever MediaFiles.getNameWithoutExtension returns for the output
     * path with "_.wav" appended; nothing happens when no such file exists.
     */
    public void deleteOldFile() {
        String nameFile = MediaFiles.getNameWithoutExtension(fileSavePath) + "_.wav";
        File file = new File(nameFile);
        AppLogger.logErrorMessage("FILEDELELLE 2 " + file.getPath() + " " + file.exists());
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * Unlike updateScreen, this posts even after the fragment is gone and carries two arguments;
     * mHandler must already exist, which init ensures before starting the thread.
     */
    public void updateScreen2(final int what, final int arg1, final int arg2) {
        AppLogger.logErrorMessage("xxx" + " what= " + what + "  arg1=" + arg1 + "   arg2=" + arg2 + "___" + isStopMusic);
        isError = false;
            Message message = mHandler.obtainMessage();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.sendToTarget();
    }

    public void updateScreen(final int code, final int progress) {
        // Hangle UI element must execute at main thread, we will update from
        //Audio thread to main thread via Message passing
        isError = false;
        Log.d(TAG, "code: " + code);
        Log.d(TAG, "progress: " + progress);
        AppLogger.logInfoWithTag("RESULLTLLTTL ", progress + "");
        // Progress only moves forward: with the dialog at 40, a report of 35 is ignored and 60 is
        // applied.
        if (progressSave != null && progress > progressSave.getProgress()) {
            updateProgressDialog(progress);
        }
        if (progress >= 100 || code == 1) {
            Log.d(TAG, "id: " + code);
            Log.d(TAG, "DONE: " + progress);

        }

        // While the fragment is alive the message goes to ResultHandler; codes 1, 2 and 3 end the
        // native run in either branch.
        if (creatingActivity) {
            Message message = mHandler.obtainMessage();
            message.what = code;
            message.arg1 = progress;
            message.sendToTarget();

            if (code == 1 || code == 2 || code == 3) {
                libIsRunning = false;
            }
        } else {
            // After onDestroy has returned early because the library was busy, this last callback
            // is the one that shuts down the native state and FMOD.
            if (code == 1 || code == 2 || code == 3) {
                libIsRunning = false;
                setStateDestroy();
                FMOD.close();
            }
        }
    }

    /**
     * Set by saves, and by onStop while a save dialog is showing; cleared by codes 1, 2 and 3.
     */
    public static boolean libIsRunning;
    /**
     * True from init until onDestroy; the callbacks check it before touching views or dialogs.
     */
    public static boolean creatingActivity = false;

    /**
     * Lifecycle states mirrored into native code: create from init, start from onStart, stop from
     * onStop and destroy from onDestroy or the final callback.
     */
    private native void setStateCreate();

    private native void setStateStart();

    private native void setStateStop();

    private native void setStateDestroy();

    private native void playAudio(int input);

    private native void saveAudio(int input);

    private native void cancelDecoding();

    /**
     * Runs on effectThread with the input and temporary output paths; progress and results come
     * back through updateScreen.
     */
    private native void main(String inputPath, String outputPath);


    @Override
    public void init() {
        // Without arguments, filePath keeps its initial value and title stays null.
        if (getArguments() != null) {
            filePath = getArguments().getString("key_path_file_change_voice");
            title = getArguments().getString("key_title");
        }
        findViewById(R.id.ivBack).setOnClickListener(this);
        tvNameFile = findViewById(R.id.tvNameDetail);
        mList = findViewById(R.id.listTypeVoice);

        adapter = new VoiceAdapter(this.getContext());
        adapter.setListener(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
        mList.setLayoutManager(mLayoutManager);
        mList.setAdapter(adapter);
        if (filePath != null) {
            tvNameFile.setText(title);
        }
        // The flag, output path and handler are set before the effect thread starts, because
        // native callbacks post to mHandler and check creatingActivity.
        creatingActivity = true;
        fileSavePath = this.createOutputFile();
        mHandler = new ResultHandler(this);

        FMOD.init(this.getContext());

        effectThread = new Thread(this, "Effect Thread");
        effectThread.start();

        setStateCreate();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            this.requireActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_audio, container, false);
    }

    @Override
    public void onDestroy() {
        // Cleared first so callbacks arriving from now on take the shutdown branch of
        // updateScreen.
        creatingActivity = false;

        AppLogger.logErrorMessage("RESULLTLLTTL onDestroy " + libIsRunning);
        try {
            // While the library is busy the method returns before dismissing the dialog or closing
            // FMOD; the last native callback finishes that teardown.
            if (libIsRunning) {
                onResume();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (progressSave != null) {
            progressSave.dismiss();
            progressSave = null;
        }
        setStateDestroy();
        FMOD.close();
        AppLogger.logError("RESULLTLLTTL onDestroy ");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("xxx", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        setStateStart();
    }

    @Override
    public void onStop() {
        Log.e("xxx", "onStop");
        // A checked current row is unchecked and gets the same play call as a second tap, so
        // leaving the screen does not leave a row marked as playing.
        List<PlaylistItem> effects = VoiceEffects.effects;
        if (effects != null) {
            PlaylistItem item = effects.get(mIndexEffect);
            if (item.checked) {
                Log.e("xxx", "pause");
                item.checked = false;
                adapter.notifyDataSetChanged();
                playAudioByEffectIndex(mIndexEffect);
            }
        }

        try {
            // A visible save dialog means a save is under way, so the flag is raised to make
            // onDestroy defer native teardown.
            if (progressSave != null && progressSave.isShowing()) {
                libIsRunning = true;
            }
            setStateStop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public void run() {
        try {
            if (new File(filePath).exists()) {
                AppLogger.logError("MAINNNNNNNNNNNNNNNNNNNN ");
                main(filePath, fileSavePath);
            } else {
                requireActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectTypeVoiceListener(int pos, boolean hasFile) {
        if (pos == 0) {
            if (!hasFile) {
                List<PlaylistItem> effects = VoiceEffects.effects;
                if (effects != null) {
                    PlaylistItem item = effects.get(indexPlaying);
                    if (item.checked) {
                        Log.e("xxx", "pause");
                        item.checked = false;
                        adapter.notifyDataSetChanged();
                        playAudioByEffectIndex(mIndexEffect);
                    }
                }
                addFragmentCustom();
                ((MainActivity) this.getActivity()).onAdClosed(false);
            } else {
                mIndexEffect = pos;
                playFile(pos);
            }
        } else {
            mIndexEffect = pos;
            playFile(pos);
        }
    }

    @Override
    public void onSaveTypeVoiceListener(int pos) {
        isCancelSave = false;
        if(pos==0){
            List<PlaylistItem> effects = VoiceEffects.effects;
            if (effects != null) {
                PlaylistItem item = effects.get(indexPlaying);
                if (item.checked) {
                    Log.e("xxx", "pause");
                    item.checked = false;
                    adapter.notifyDataSetChanged();
                    playAudioByEffectIndex(mIndexEffect);
                }
            }
            isStopMusic = false;
            addFragmentCustom();
            ((MainActivity) this.getActivity()).onAdClosed(false);
        }else {
            mIndexEffect = pos;
            dialogSelectLocalSaveFile();
        }
    }

    /**
     * Creates the audio folder if needed; the returned absolute path is not created as a file
     * here.
     */
    private String createOutputFile() {
        File saveDirectory = new File(AppConstants.audioFolder);
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
        }

        File outputFile = new File(saveDirectory, createFileNameSave());
        return outputFile.getAbsolutePath();
    }

    /**
     * Names have one-second resolution, so two calls within the same second return the same name.
     */
    public String createFileNameSave() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String currentFileName = simpleDateFormat.format(new Date());
        return currentFileName + ".mp3";
    }

    /**
     * indexPlaying is updated either way; an unchecked row becomes the only selected one, a
     * checked row is unchecked, and both paths then make the same native play call.
     */
    private void playFile(int pos) {
        List<PlaylistItem> effects = VoiceEffects.effects;
        if (effects != null) {
            PlaylistItem item = effects.get(pos);
            Log.e("xxx", "play PATTTTTT= ");
            if (!item.checked) {
                indexPlaying = pos;
                Log.e("xxx", "play");

                adapter.setSelectedOnly(pos);
                adapter.notifyDataSetChanged();
                playAudioByEffectIndex(mIndexEffect);
            } else {
                indexPlaying = pos;
                Log.e("xxx", "pause");
                item.checked = false;
                adapter.notifyDataSetChanged();
                playAudioByEffectIndex(mIndexEffect);
            }
        }
    }

    private void checkFileError() {
    }

    /**
     * Handles messages on the looper of the thread that created it in init. Code 1 finishes a
     * save, code 3 only cleans up and code 4 adds nothing; these three then clear the list
     * selection, while any other code returns early and leaves it.
     */
    class ResultHandler extends Handler {
        ResultActivity activity;

        ResultHandler(ResultActivity resultActivity) {
            activity = resultActivity;
        }

        @Override
        public void handleMessage(Message message) {
            AppLogger.logErrorMessage("xxx" + " what= " + message.what + "   isStop=" + isStopMusic);
            // While isStopMusic is set, each message only unchecks the current effect row and
            // repeats the play call, skipping the save handling.
            if(isStopMusic) {
                List<PlaylistItem> effects = VoiceEffects.effects;
                if (effects != null) {
                    PlaylistItem item = effects.get(mIndexEffect);
                    Log.e("xxx", "pause");
                    item.checked = false;
                    adapter.notifyDataSetChanged();
                    playAudioByEffectIndex(mIndexEffect);
                }
            }else{
                isError = false;
                switch (message.what) {
                    case 1:
                        activity.renameFileSave();
                        activity.dimissProgressDialog();
                        activity.deleteOldFile();
                        activity.dimissProgressDialog();
                        break;
                    case 3:
                        activity.deleteOldFile();
                        activity.dimissProgressDialog();
                        break;
                    case 4:
                        break;
                    default:
                        return;
                }
                activity.adapter.clearSelection();
                activity.adapter.notifyDataSetChanged();
                AppLogger.logError("HANNNNNNNNNNNNNN " + message.what);
            }
        }
    }

    /**
     * TYPE_SAVE shows a horizontal progress bar from 0 with a Cancel button. Any other key shows a
     * spinner, tells native code to stop decoding, marks the save cancelled and deletes the
     * temporary output; renameFileSave removes the rest later.
     */
    private void createSaveDialog(final int dialogKey) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (dialogKey == TYPE_SAVE) {
            // Below Lollipop the dialog uses the context's default theme instead of StyleProgess.
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                progressSave = new ProgressDialog(ResultActivity.this.getContext());
            } else {
                progressSave = new ProgressDialog(ResultActivity.this.getContext(), R.style.StyleProgess);
            }
            progressSave.setMessage(ResultActivity.this.getString(R.string.save_file));
            progressSave.setCancelable(false);
            progressSave.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressSave.setButton(DialogInterface.BUTTON_NEGATIVE, ResultActivity.this.getString(R.string.cancel), (dialog, which) -> onProgressCancelClick(dialog,which));

            progressSave.setProgress(0);
            progressSave.show();
        } else {
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                progressSave = new ProgressDialog(ResultActivity.this.getContext());
            } else {
                progressSave = new ProgressDialog(ResultActivity.this.getContext(), R.style.StyleProgess);
            }
            progressSave.setMessage(getString(R.string.cancel));
            progressSave.setCancelable(false);
            progressSave.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressSave.show();
            cancelDecoding();
            isCancelSave = true;
            new File(fileSavePath).delete();
        }
    }

    private void initAdMob(View rootView) {
        FrameLayout frameLayout = rootView.findViewById(R.id.layout_ad_banner);
        AdBannerLoader.create(this.requireActivity(), frameLayout)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    /**
     * The progress dialog is dismissed before the cancel spinner replaces it in progressSave.
     */
    private void onProgressCancelClick(DialogInterface dialog, int which){
        dialog.dismiss();
        createSaveDialog(TYPE_CANCEL);
    }

    /**
     * Default name is the base name of the temporary output plus "_" and the chosen effect's name,
     * extension dropped; the cursor goes to the end so the user can edit from there.
     */
    private void dialogSelectLocalSaveFile() {
        View view = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
        builder = new AlertDialog.Builder(requireContext());
        builder.setView(view);
        alertDialog = builder.create();

        alertDialog.show();

        edtSaveFile = view.findViewById(R.id.edt_input_name);

        String nameFile = new File(MediaFiles.getNameWithoutExtension(fileSavePath) + "_" + VoiceEffects.effectNames[mIndexEffect] + ".mp3").getName();
        nameFile = nameFile.substring(0, nameFile.lastIndexOf("."));
        AppLogger.logErrorMessage("vsdddđ______" + nameFile);
        edtSaveFile.setText(nameFile);

        if (edtSaveFile != null && edtSaveFile.getText().length() > 0) {
            edtSaveFile.setSelection(edtSaveFile.getText().length());

        }

        view.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelNameClick);
        view.findViewById(R.id.tv_next).setOnClickListener(this::onNameConfirmClick);
    }

    private void onCancelNameClick(View view) {
        cancelInputFileName();
    }

    private void onNameConfirmClick(View view) {
        applyInputFileName();
    }

    private void cancelInputFileName() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Example: " take one " becomes the audio folder plus "/take one.mp3"; "a/b" or "x?y" is
     * refused by the special-character check, and a name already on disk is refused too, so only a
     * new name without those characters starts the save.
     */
    private void applyInputFileName() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (edtSaveFile != null) {
            finalPathFile = AppConstants.audioFolder + "/" + edtSaveFile.getText().toString().trim() + ".mp3";
            boolean isContainSpecialCharacter = false;
            String fileEdited = edtSaveFile.getText().toString().trim() + ".mp3";
            // Every entry is checked with no early exit; any one match marks the name invalid.
            for (int i = 0; i < listSpecialCharacter.length; i++) {
                if (fileEdited.contains(listSpecialCharacter[i])) {
                    isContainSpecialCharacter = true;
                }
            }
            if (isContainSpecialCharacter) {
                MessageToast.showMessage(ResultActivity.this.getContext(), getString(R.string.file_can_not_contain_special_character));
            } else {
                File fileInputName = new File(finalPathFile);
                if (!fileInputName.exists()) {
                    saveAudioByEffectIndex(mIndexEffect);
                } else {
                    MessageToast.showMessage(ResultActivity.this.getContext(), getString(R.string.file_name_is_exist));
                }
            }
        }
    }

    /**
     * The custom screen is added over this fragment on the back stack, so this fragment stays
     * alive underneath; its close listener clears isStopMusic.
     */
    private void addFragmentCustom() {
        Bundle bundle = new Bundle();
        bundle.putString("path_custom", filePath);
        bundle.putString("key_title", title);
        this.requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_right_enter,
                        R.anim.slide_right_exit,
                        R.anim.slide_right_enter,
                        R.anim.slide_right_exit)
                .add(R.id.main_container, CustomFragment.newInstance(bundle).setCloseListener(this::resetStopMusicFlag), ResultActivity.class.getName())
                .addToBackStack(null)
                .commit();
    }

    private void resetStopMusicFlag() {
        isStopMusic = false;
        AppLogger.logErrorMessage("xxx istop faaaaaaaaaaaaaaaaaaaaa");
    }
}
