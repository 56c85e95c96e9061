/*
 * Application subclass that installs MultiDex, keeps a static reference to itself and creates the
 * AppOpenManager at startup, exposing both through static getters. Those getters return null until
 * onCreate has run.
 */
package com.gallanex.util;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;

import androidx.multidex.MultiDex;

import com.showhappy.audio.music.voicechanger.R;

public class MyApplication extends Application {
    public static boolean isAdShowing = false;
    private ServiceConnection serviceConnection;
    private static MyApplication instance;

    private static AppOpenManager appOpenManager;

    public static Context getContext() {
        return instance;
    }

    public static AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }


    public static String getTreeUri() {
        // Returns the stored TreeUri1 string preference, or null when none has been saved.
        return PrefsManager.getInstance().getValueOrDefault("TreeUri1", String.class, null);
    }

    public static MyApplication getInstance() {
        return instance;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes from secondary dex files can
        // be loaded from the start.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Built after instance is set, using the app open ad unit id from resources.
        appOpenManager = new AppOpenManager(this, getString(R.string.admod_app_open_id));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (serviceConnection != null) unbindService(serviceConnection);
    }

}
