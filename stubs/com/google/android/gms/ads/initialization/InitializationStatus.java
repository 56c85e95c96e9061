// Stand-in for the Google Mobile Ads SDK (no ad service ships with this build).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
