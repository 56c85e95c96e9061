// Stand-in for the com.cody.supads promo library's home-screen hooks. There is no ad or purchase
// service: the user is never VIP, so no promo shows and the VIP views stay hidden.
package com.cody.supads.activity;

import android.app.Activity;
import android.view.View;

public class MainActivity {
    public static boolean isVip() {
        return false;
    }

    public static void onMainLaunch(Activity activity) {
    }

    public static void setupForVipIcon(View root, int viewId) {
        hide(root, viewId);
    }

    public static void setupForVipBanner(View root, int viewId) {
        hide(root, viewId);
    }

    private static void hide(View root, int viewId) {
        View view = root.findViewById(viewId);
        if (view != null && !isVip()) {
            view.setVisibility(View.GONE);
        }
    }
}
