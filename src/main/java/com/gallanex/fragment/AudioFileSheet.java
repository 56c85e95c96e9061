/*
 * Shows a bottom sheet of actions (open, share, rename, details, delete, cut, ringtone) for one
 * audio entry chosen by the "key_pos_audio" argument. onCreate resolves the entry from
 * MediaFiles.recordings, and onViewCreated wires the rows to onClick. onClick sends each row id to
 * a helper that usually closes the sheet first and then shows a dialog or starts an intent. Rename
 * and delete results leave through FileActionCallback with the stored position, and the ringtone
 * row hands the entry to RingtoneListener. The static hasPermission flag, reset in init, chooses
 * between dismiss and dismissAllowingStateLoss.
 */
package com.gallanex.fragment;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.customview.MessageToast;
import com.gallanex.model.PlaybackInfo;
import com.gallanex.util.AppLogger;
import com.gallanex.util.IntentHelper;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.PrefsHelper;

import java.io.File;

/**
 * Bottom sheet of actions for one saved audio entry. The entry is looked up by position in
 * MediaFiles.recordings when the fragment is created, so that list must still hold the index at
 * that point.
 */
public class AudioFileSheet extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String ACTION_REQUEST_WRITE_SETTING_VOICE_CHANGER = "action_request_write_setting_voice_changer";
    private static final int REQUEST_CODE = 1;
    /**
     * Static, so one value is shared by every instance; init sets it to false, and while it is
     * true the sheet closes with dismissAllowingStateLoss, which does not throw when the host
     * state is already saved.
     */
    private static boolean hasPermission;
    private TextView fileNameView;
    private AlertDialog detailDialog;
    private AlertDialog renameDialog;
    private EditText nameInput;
    /**
     * Snapshot of the "key_running_record" preference taken once in init; a recording started
     * while the sheet is open is not seen here.
     */
    private boolean isRecording;
    private SharedPreferences prefs;

    // true once the write-settings screen has been opened for the ringtone
    private boolean ringtoneRequested = false;
    
    /**
     * Set through newInstance or setRingtoneListener; when null, the ringtone row only closes the
     * sheet.
     */
    private RingtoneListener ringtoneListener;
    /**
     * Index into MediaFiles.recordings, read from the "key_pos_audio" argument and handed back
     * unchanged through the callback on delete and rename.
     */
    private int position;
    private FileActionCallback callback;
    /**
     * Resolved once in onCreate from MediaFiles.recordings; the open, share, rename, details and
     * ringtone paths all read its fields.
     */
    private PlaybackInfo audioItem;

    /**
     * Deletion happens only after OK, through callback.onItemDelete(position); Cancel does
     * nothing. onClick calls this only when a callback is set.
     */
    private void showDeleteDialog() {
        // Same choice as dismissSheet, written inline; the sheet closes before the confirmation
        // dialog is built.
        if (hasPermission) {
            dismissSheet();
        } else {
            dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so back presses and outside taps cannot close it; only the two buttons
        // end it.
        builder.setCancelable(false)
                .setMessage(R.string.dialog_message)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(R.string.ok, (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.show();
    }
    private void showDetailDialog() {
        dismissSheet();
        // Uses the activity as the dialog context because the sheet has just been dismissed.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_detail_file, null);
        // The OK button routes to this fragment's onClick under viewOkDetail, which closes
        // detailDialog.
        contentView.findViewById(R.id.viewOkDetail).setOnClickListener(this);
        TextView nameTv = contentView.findViewById(R.id.tvNameDetail);
        TextView pathTv = contentView.findViewById(R.id.tvPathDetail);
        TextView durationTv = contentView.findViewById(R.id.tvDurationDetail);
        TextView sizeTv = contentView.findViewById(R.id.tvSizeDetail);
        TextView timeTv = contentView.findViewById(R.id.tvCreateTimeDetail);
        // Each row is the localized label, then ": ", then text already formatted in PlaybackInfo;
        // a title "Memo" with a name label of "Name" shows as "Name: Memo".
        nameTv.setText(getString(R.string.name) + ": " + audioItem.title);
        pathTv.setText(getString(R.string.path) + ": " + audioItem.path);
        durationTv.setText(getString(R.string.duration) + ": " + audioItem.durationText);
        sizeTv.setText(getString(R.string.size) + ": " + audioItem.sizeText);
        timeTv.setText(getString(R.string.create_time) + ": " + audioItem.dateText);
        builder.setView(contentView);
        // Kept so that onClick can dismiss it later.
        detailDialog = builder.show();
    }
    private void showRenameDialog() {
        dismissSheet();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_rename_file, null);
        // Read later in onClick's viewOK case, after this dialog has closed.
        nameInput = contentView.findViewById(R.id.edtName);
        // Both buttons go to onClick; viewOK trims the typed name and passes it on with the
        // current file's extension.
        contentView.findViewById(R.id.viewOK).setOnClickListener(this);
        contentView.findViewById(R.id.viewCancel).setOnClickListener(this);
        builder.setView(contentView);
        renameDialog = builder.show();
    }

    private void dismissSheet() {
        if (hasPermission) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }


    /**
     * The dialog and which arguments are unused; the owner of the callback performs the deletion,
     * using the stored index.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        callback.onItemDelete(position);
    }
    public AudioFileSheet() {
    }
    public interface RingtoneListener {
        void onSetRingtone(PlaybackInfo audioItem);
    }
    /**
     * No arguments are set here, but onCreate reads "key_pos_audio" from getArguments(), so the
     * caller must attach a Bundle holding it before the fragment is created.
     */
    public static AudioFileSheet newInstance(RingtoneListener listener) {
        AudioFileSheet instance = new AudioFileSheet();
        instance.setRingtoneListener(listener);
        return instance;
    }
    private void openAudioFile(String path) {
        dismissSheet();
        // With a null path, only the sheet is closed.
        if (path != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getContext(), "com.showhappy.audio.music.voicechanger.provider", new File(path));
                } else {
                    uri = Uri.fromFile(new File(path));
                }
                intent.setDataAndType(uri, "audio/*");
                // Lets the receiving app read the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), getString(R.string.dont_have_any_app), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void setAsRingtone() {
        dismissSheet();
        // From API 23 the write-settings grant is checked with Settings.System.canWrite; below
        // that it is read as an ordinary permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(getContext()) : androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            File outputFile = new File(audioItem.path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DURATION, audioItem.duration);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, outputFile.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, "voicechanger");
            values.put(MediaStore.MediaColumns.DATA, audioItem.path);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath());
            // Any MediaStore row with the same DATA path is removed before the insert, so repeated
            // calls for one file do not leave duplicate rows.
            getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{outputFile.getAbsolutePath()});
            // The Uri of the inserted row becomes the default ringtone on the next line.
            Uri newUri = getContext().getContentResolver().insert(uri, values);
            try {
                RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Throwable t) {t.printStackTrace();}
            MessageToast.showMessage(getContext(), getString(R.string.setting_ringtone_successful));
        } else {
            // If the settings screen was already opened and access is still missing, this call
            // only logs and clears the flag, so the user is not sent there twice in a row; the
            // following call asks again.
            if (ringtoneRequested) {
                AppLogger.logErrorMessage("xxx 123456");
                ringtoneRequested = false;
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ringtoneRequested = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // Opens the system screen where the user grants write-settings access to this
                // package; any result arrives under request code 323.
                startActivityForResult(intent, 323);
            } else {
                // Below API 23 the same request code is used for the runtime permission request.
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_SETTINGS}, 323);
            }
        }
    }
    private void shareAudioFile(String path) {
        dismissSheet();
        Intent shareAudio = new Intent();
        shareAudio.setAction(android.content.Intent.ACTION_SEND);
        // With a null path the chooser still opens, but the ACTION_SEND intent carries no type and
        // no stream.
        if (path != null) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getContext(), "com.showhappy.audio.music.voicechanger.provider", new File(path));
            } else {
                uri = Uri.fromFile(new File(path));
            }
            shareAudio.setType("audio/*");
            shareAudio.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        }
        // Wrapped in a chooser so the user picks the target app each time.
        startActivity(Intent.createChooser(shareAudio, "Share audio to.."));
    }
    private void init() {
        // Resets the shared static flag for each new sheet, so dismissSheet falls back to
        // dismiss().
        hasPermission = false;
        prefs = requireActivity().getSharedPreferences(PrefsHelper.prefsName, Context.MODE_PRIVATE);
        isRecording = prefs.getBoolean("key_running_record", false);
        // getView() is non-null here because init is called from onViewCreated.
        fileNameView = getView().findViewById(R.id.tvNameFile);
        getView().findViewById(R.id.viewOpenFile).setOnClickListener(this);
        getView().findViewById(R.id.viewRename).setOnClickListener(this);
        getView().findViewById(R.id.viewShare).setOnClickListener(this);
        getView().findViewById(R.id.viewDetails).setOnClickListener(this);
        getView().findViewById(R.id.viewdele).setOnClickListener(this);
        getView().findViewById(R.id.viewCutAudio).setOnClickListener(this);

        getView().findViewById(R.id.viewSetDefaultRingtones).setOnClickListener(this);

        // audioItem stays null if MediaFiles.recordings was null at creation; the name view is then
        // left empty.
        if (audioItem != null) fileNameView.setText(audioItem.title);
    }
    public void setRingtoneListener(RingtoneListener l) {
        ringtoneListener = l;
    }

    public interface FileActionCallback {
        void onPlayerPause();

        void onItemDelete(int pos);

        void onRenameFile(String name, String format, int pos);
    }

    public void setCallback(FileActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Handles both the sheet's rows and the buttons of the rename and detail dialogs, since
        // those dialogs register this fragment as their click listener.
        switch (v.getId()) {
            case R.id.viewCancel:
                // The viewCancel and viewOK buttons exist only inside the dialog that
                // showRenameDialog creates, so renameDialog is set by the time they are clicked.
                renameDialog.dismiss();
                break;
            case R.id.viewCutAudio:
                IntentHelper.openStorePage(getContext(), IntentHelper.cutAudioPackage);
                break;
            case R.id.viewDetails:
                showDetailDialog();
                break;
            case R.id.viewOK:
                renameDialog.dismiss();
                if (callback != null)
                    callback.onRenameFile(nameInput.getText().toString().trim(), MediaFiles.getExtension(audioItem.path), position);
                break;
            case R.id.viewOkDetail:
                AppLogger.logError("VIEWOKDETAILLLLLLLLLL "+getActivity());
                detailDialog.dismiss();
                break;
            case R.id.viewOpenFile:
                // Opening is refused while a recording runs; the return also skips onPlayerPause.
                if (isRecording) {
                    MessageToast.showMessage(getContext(), getContext().getString(R.string.please_stop_recording));
                    return;
                } else
                    openAudioFile(audioItem.path);
                // Reached only when no recording is running, after the viewer intent has been
                // started or has failed.
                if (callback != null)
                    callback.onPlayerPause();
                break;
            case R.id.viewRename:
                showRenameDialog();
                break;
            case R.id.viewSetDefaultRingtones:
                // The sheet does not set the ringtone here; the listener receives the entry and
                // the sheet then closes.
                if (ringtoneListener != null)
                    ringtoneListener.onSetRingtone(audioItem);
                dismissSheet();
                break;
            case R.id.viewShare:
                shareAudioFile(audioItem.path);
                break;
            case R.id.viewdele:
                if (callback != null)
                    showDeleteDialog();
                break;
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read only while attached to an activity; otherwise position stays 0
        // and audioItem stays null.
        if (getActivity() != null) {
            // getArguments() must be non-null here; a missing key yields 0.
            position = getArguments().getInt("key_pos_audio");
            if (MediaFiles.recordings != null)
                audioItem = MediaFiles.recordings.get(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout; the views are wired afterwards in onViewCreated.
        return inflater.inflate(R.layout.fragment_bottom_sheet, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }
}
