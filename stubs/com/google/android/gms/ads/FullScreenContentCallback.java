// Stand-in for the Google Mobile Ads SDK (no ad service ships with this build). Method names are the
// ones the app calls: a() when the ad is dismissed, c() when it is shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void a() {
    }

    public void c() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
