/*
 * Loads and shows one app open ad at a time, tied to the app lifecycle. It registers for activity
 * callbacks to track the current activity, and for process lifecycle events. Each time the app
 * comes to the foreground, it shows a loaded ad less than four hours old or else requests a new
 * one. An ad that is shown or fails to show is dropped and reloaded, and the listener is told.
 * isShowingAd is static and visible to other classes.
 */
package com.gallanex.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Applies logic for showing app open ads.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Null until a load succeeds, and null again once a shown ad is finished or fails to show;
     * isAdAvailable depends on it.
     */
    private AppOpenAd appOpenAd = null;
    private boolean isAdLoaded;
    /**
     * Wall-clock time of the last successful load in milliseconds; 0 before any load.
     */
    private long loadTime = 0;
    public static boolean isShowingAd = false;
    private AppOpenListener listener;
    private String adUnitId;
    /**
     * Set when an activity starts or resumes and cleared when an activity is destroyed; the ad is
     * shown on it.
     */
    private Activity currentActivity;
    private final MyApplication application;

    public interface AppOpenListener {
        void onAdDismissed();
    }


    /**
     * Registering here is what wires up every later activity and process callback, so one instance
     * is created with the application.
     */
    public AppOpenManager(MyApplication application, String adsId) {
        this.adUnitId = adsId;
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares the ad's age with numHours hours, e.g. 4 hours is 14,400,000 ms, so an ad loaded 5
     * hours ago fails.
     */
    private boolean wasLoadedWithinHours(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Request an ad.
     */
    public void loadAd() {
        // Do not load ad if there is an unused ad.
        if (isAdAvailable()) {
            AppLogger.logErrorWithTag(LOG_TAG, "Ad Available");
            return;
        }

        // Results arrive later through this callback; a failure only logs, and the next foreground
        // start tries again through showAdIfAvailable.
        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error.
                AppLogger.logErrorWithTag(LOG_TAG, "Ad load failed");
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                AppLogger.logErrorWithTag(LOG_TAG, "Ad loaded");
                AppOpenManager.this.appOpenAd = ad;
                AppOpenManager.this.loadTime = (new Date()).getTime();
                AppOpenManager.this.isAdLoaded = true;
            }
        };
        // Requests portrait ads only.
        AppOpenAd.load(application, adUnitId, createAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }


    /**
     * Check if an ad is loaded and was loaded less than 4 hours ago.
     */
    public boolean isAdAvailable() {
        // Both conditions must hold. A stale ad is neither shown nor blocks loadAd, so it gets
        // replaced.
        return (appOpenAd != null && wasLoadedWithinHours(4));
    }

    public void setListener(AppOpenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        currentActivity = null;
    }

    /**
     * Fires when the app process as a whole comes to the foreground, not for each activity; on
     * versions below API 21 nothing is shown.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showAdIfAvailable();
        }
    }


    /**
     * Show the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            // Reached only when no ad is marked as showing and a fresh ad exists.
            AppLogger.logErrorWithTag(LOG_TAG, "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        // Drops the ad, clears the showing flag, requests a replacement and
                        // notifies the listener.
                        @Override
                        public void a() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                            if (listener != null) listener.onAdDismissed();
                        }


                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The ad that failed is dropped and replaced, as after a dismissal.
                            appOpenAd = null;
                            loadAd();
                            if (listener != null) listener.onAdDismissed();
                        }


                        // Marks an ad as showing, which keeps showAdIfAvailable from starting
                        // another until a() clears the flag.
                        @Override
                        public void c() {
                            isShowingAd = true;
                        }
                    };


            // Shown on the activity last started or resumed.
            appOpenAd.show(currentActivity, fullScreenContentCallback);
        } else {
            // Also reached while an ad is showing; loadAd then returns at once if the current ad
            // is still fresh.
            AppLogger.logErrorWithTag(LOG_TAG, "Can not show ad.");
            //may be Ad is null, so request new one
            loadAd();
        }
    }
}
