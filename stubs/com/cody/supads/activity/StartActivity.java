// Stand-in for the com.cody.supads promo library's exit screen. There is no promo service: the back
// key is handed on to the activity's own back handling.
package com.cody.supads.activity;

import android.app.Activity;

public class StartActivity {
    public static void onEventExit(Activity activity) {
        activity.onBackPressed();
    }
}
