// Stand-in for the Google Mobile Ads SDK (no ad service ships with this build): why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
