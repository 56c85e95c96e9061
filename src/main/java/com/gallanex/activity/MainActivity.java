/*
 * Hosts the app's main screen: it loads saved recordings and library tracks on a background task
 * behind a progress dialog, then puts a home fragment into main_container. Back presses go to
 * whichever fragment that container holds, and permission results start the load again. The static
 * wasStopped flag links onStop to the end of a load, choosing how the home fragment is committed.
 */
package com.gallanex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bsoft.core.m0;
import com.cody.supads.activity.StartActivity;
import com.showhappy.audio.music.voicechanger.R;
import com.gallanex.fragment.CustomFragment;
import com.gallanex.fragment.HomeFragment;
import com.gallanex.fragment.PlayFileFragment;
import com.gallanex.util.AppLogger;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.MediaFiles;
import com.gallanex.util.PrefsHelper;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

    /**
     * Results with this code are matched first, so they never reach the 323 branch.
     */
    private static final int REQUEST_CODE_SETTINGS = 211;
    /**
     * Static, so every MainActivity instance shares it and it outlives recreation; onStop sets it
     * and the next finished load clears it.
     */
    public static boolean wasStopped = false;
    private m0 helper;

    /**
     * Each call makes a new dialog and task, and each finished load replaces the fragment in
     * main_container; onCreate calls it, and so do permission results while storage access is
     * granted.
     */
    private void prepareAndShowHome() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                String[] neededPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // With either storage permission missing the loaders are skipped, but
                // onPostExecute still runs, so the dialog closes and home is shown anyway.
                if (!checkSelfPermission(MainActivity.this, neededPermissions, 11259375)) {
                    return null;
                }

                // Load all recordings from storage
                MediaFiles.loadRecordings(MainActivity.this);

                // Load audio library tracks
                AudioLibrary.loadTracks(MainActivity.this);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A rotated or finished activity is gone: its dialog and fragments can't be touched,
                // and a new activity loads home itself.
                if (isDestroyed()) {
                    return;
                }
                // The dialog is dismissed before the transaction, so it never stays over the new
                // home screen.
                progressDialog.dismiss();
                // After a stop the home fragment is committed allowing state loss instead of with
                // commit(). Resetting the flag makes the next load use commit() again.
                if (wasStopped) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, HomeFragment.newInstance())
                            .commitAllowingStateLoss();

                    wasStopped = false;
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, HomeFragment.newInstance())
                            .commit();
                }
            }
        };
        task.execute();
    }

    /**
     * Whether all given permissions are granted; always true below API 23.
     */
    public static boolean checkSelfPermission(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 the loop is skipped and true is returned; otherwise the first permission
        // not granted returns false, and an empty array returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasStoragePermissions() {
        // ContextCompat answers on every API level, so this needs no version check; both read and
        // write must be granted.
        int readPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return readPerm == PackageManager.PERMISSION_GRANTED
                && writePerm == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTINGS) {
        } else if (requestCode == 323) {
            // Request code 323 ends in a broadcast with a fixed action string that receivers
            // registered for that action can act on.
            AppLogger.logErrorMessage("xxx x33333333333");
            Intent intent = new Intent("action_request_write_setting_voice_changer");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Home is only committed after the async load, so a back press during loading finds no
        // fragment and is swallowed, leaving the activity open.
        if (fragment == null) {
            return;
        }
        if (fragment instanceof HomeFragment) {
            // Home falls through to the default back handling
        } else if (fragment instanceof CustomFragment) {
            ((CustomFragment) fragment).closeFragment();
            return;
        } else if (fragment instanceof PlayFileFragment) {
            ((PlayFileFragment) fragment).handleBackPressed();
            return;
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hasStoragePermissions();
        // The load starts at once, before the runtime permission step, which is only reached on
        // API 21 and above.
        prepareAndShowHome();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkRuntimePermission();
        }

        // Kiểm tra ads cho main activity
        com.cody.supads.activity.MainActivity.onMainLaunch(this);
    }

    @Override
    protected void onDestroy() {
        if (PrefsHelper.getPrefs(this).getBoolean("key_go_to_home", false)) {
        }
        // The key_go_to_home flag is cleared on every destroy; apply() writes it to disk in the
        // background.
        PrefsHelper.getPrefs(this).edit().putBoolean("key_go_to_home", false).apply();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // A back key press is also passed to StartActivity.onEventExit; returning false means
            // this method never reports a key as handled.
            StartActivity.onEventExit(this);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions gets the result so it can run methods annotated with
        // @AfterPermissionGranted for the matching request code, such as 31 here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // This check ignores the request code, so any permission result reloads home while both
        // storage permissions are held.
        if (hasStoragePermissions()) {
            prepareAndShowHome();
        } else {
            checkRuntimePermission();
        }
    }

    @AfterPermissionGranted(31)
    private void checkRuntimePermission() {
    }


    @Override
    protected void onStop() {
        super.onStop();
        // A load that finishes after onStop must not use commit(), which throws
        // IllegalStateException once state is saved; this flag makes it use
        // commitAllowingStateLoss().
        wasStopped = true;
    }

    public void onAdClosed(boolean b) {
        if(b){

        }else {
            long l = System.currentTimeMillis();
            if(l%2 == 0 ){
            }else {
            }
        }
    }
}
