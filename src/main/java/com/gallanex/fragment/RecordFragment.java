/*
 * Starts and stops recording through RecordService and hands a finished recording to a new editing
 * fragment. A static Handler, uiHandler, takes messages with what codes 9, 10 and 11, carrying a
 * finished file path, visualizer samples and an elapsed time. It writes to static views and state,
 * so init and onAttach must have set those statics before any message arrives. The running state
 * is a SharedPreferences flag, key_running_record, and toggleRecording switches the service, the
 * flag and the button icon together. Permission requests go through EasyPermissions under a single
 * request code.
 */
package com.gallanex.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fennero.voicechanger.ResultActivity;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.customview.MessageToast;
import com.gallanex.service.RecordService;
import com.gallanex.util.AppLogger;
import com.gallanex.util.AudioUtil;
import com.gallanex.util.IntentHelper;
import com.gallanex.util.NotificationHelper;
import com.gallanex.util.PermissionUtil;
import com.gallanex.util.PrefsHelper;
import com.gallanex.util.TimeFormatter;
import com.gallanex.visualizer.VisualizerManager;
import com.gallanex.visualizer.VisualizerView;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class RecordFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * One request code serves the EasyPermissions request, the AfterPermissionGranted rerun and
     * the app-settings dialog, whose result returns to onActivityResult.
     */
    private static final int RC_RECORD_PERMISSION = 0x8f;

    private final static int REQUEST_CODE_FILE = 231;
    /**
     * Public and static so that other code can post to it; it reaches the UI only through the
     * static fields below.
     */
    public static Handler uiHandler;
    /**
     * Shared with uiHandler, and each init overwrites these with the widgets of the current view.
     */
    private static AppCompatImageView recordButton;
    private static SharedPreferences prefs;
    private static TextView timeView;
    private VisualizerView visualizer;
    private static FragmentManager fragmentManager;
    private static final int REQUEST_CODE_MEDIA = 256;
    /**
     * Set in onAttach; case 9 uses it for toasts and string lookup.
     */
    private static Context appContext;

    static {
        // A Handler built with no looper argument binds to the looper of whichever thread first
        // initializes this class.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A message with no obj, whatever its what code, restores the same not-running
                // flag and icon that toggleRecording sets when stopping.
                if (msg.obj == null) {
                    prefs.edit().putBoolean("key_running_record", false).apply();
                    recordButton.setImageResource(R.drawable.ic_btn_pause);
                    return;
                }
                switch (msg.what) {
                    case 9:
                        // A size reported by AudioUtil.getFileSize of 1000 or less is rejected
                        // with a toast; for example, 1000 is rejected and 1001 opens the editing
                        // fragment.
                        if (AudioUtil.getFileSize(msg.obj.toString()) <= 1000) {
                            MessageToast.showMessage(appContext, appContext.getString(R.string.file_is_too_small));
                        } else {
                            Fragment fragment = ResultActivity.newInstance();

                            // Set arguments using a Bundle
                            Bundle bundle = new Bundle();
                            bundle.putString("key_path_file_change_voice", msg.obj.toString());
                            fragment.setArguments(bundle);
                            replaceWithFragment(fragment);

                        }
                        break;
                    case 10:
                        // Case 10 expects obj to be a double array, and the cast throws for any
                        // other type.
                        double[] arr = (double[]) msg.obj;
                        VisualizerManager.getInstance().updateVisualizer(arr);
                        break;
                    case 11:
                        // Case 11 expects obj to have a string form that parses as a long, which
                        // is then formatted for the timer label.
                        timeView.setText(TimeFormatter.formatMinutesSeconds(Long.parseLong(msg.obj.toString())));
                        break;
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_record, container, false);
        visualizer = convertView.findViewById(R.id.visualizer_full);
        // Registers this view's visualizer with the VisualizerManager singleton so that case 10
        // messages draw into it.
        VisualizerManager.getInstance().setVisualizerView(visualizer);
        if (visualizer != null)
            visualizer.reset();
        return convertView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public static void replaceWithFragment(Fragment fragment) {
        // Static so that uiHandler can call it; it uses the fragmentManager saved by init, so init
        // must have run.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_enter,R.anim.slide_right_exit,R.anim.slide_right_enter,R.anim.slide_right_exit);
        // Adds rather than replaces: the new fragment is stacked over main_container and pushed on
        // the back stack under its class name.
        transaction.add(R.id.main_container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    @Override
    public void init() {
        // Saves the activity's manager and this view's widgets into the statics that uiHandler
        // uses.
        fragmentManager = getActivity().getSupportFragmentManager();
        prefs = PrefsHelper.getPrefs(getContext());
        timeView = findViewById(R.id.tvTimeRecord);
        recordButton = findViewById(R.id.ivRecord);
        // The fragment itself handles clicks, and onClick dispatches by view id.
        recordButton.setOnClickListener(this);

        prefs = getActivity().getSharedPreferences(PrefsHelper.prefsName, Context.MODE_PRIVATE);
        // The icon follows whether RecordService is actually running, and a stored
        // key_running_record flag left by a killed service is cleared to match.
        if (AudioUtil.isServiceRunning(RecordService.class, requireContext())) {
            recordButton.setImageResource(R.drawable.ic_btn_play);
        } else {
            recordButton.setImageResource(R.drawable.ic_btn_pause);
            prefs.edit().putBoolean("key_running_record", false).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the settings dialog opened in onPermissionsDenied: if
        // write-storage and record-audio are now both granted, recording toggles.
        if (!isAdded()) return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == RC_RECORD_PERMISSION) {
                toggleRecording();
            }
        }
    }

    /**
     * EasyPermissions calls this method again once every permission requested under this code has
     * been granted.
     */
    @AfterPermissionGranted(RC_RECORD_PERMISSION)
    private void addPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                toggleRecording();
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.msg_need_permission), RC_RECORD_PERMISSION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23, permissions are granted at install, so recording toggles straight
            // away.
            toggleRecording();
        }
    }

    private void toggleRecording() {
        // The stored flag, not the service itself, decides the direction. For example, false
        // starts the service, stores true and shows ic_btn_play, and the next call undoes all
        // three.
        if (!prefs.getBoolean("key_running_record", false)) {
            NotificationHelper.startRecordService(getContext());
            prefs.edit().putBoolean("key_running_record", true).apply();
            recordButton.setImageResource(R.drawable.ic_btn_play);
        } else {
            NotificationHelper.stopRecordService(getContext());
            prefs.edit().putBoolean("key_running_record", false).apply();
            recordButton.setImageResource(R.drawable.ic_btn_pause);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivRecord:
                // Recording toggles only when PermissionUtil.checkRecordPermissions returns true.
                if (PermissionUtil.checkRecordPermissions(getActivity())) {
                    toggleRecording();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and reruns any matching AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The settings dialog appears only when some permission is permanently denied, and its
        // request code routes the return to onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRequestCode(RC_RECORD_PERMISSION).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logError("RECORDDDDDDDDDDD onResume");

        // IntentHelper.prepare runs with the activity on every resume, as it does in
        // AudioListFragment before the editing fragment is opened.
        IntentHelper.prepare(getActivity());
    }

}
