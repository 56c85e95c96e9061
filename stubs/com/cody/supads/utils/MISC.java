// Stand-in for the com.cody.supads promo library's "more apps" page. There is no promo service: it
// says so instead of listing apps.
package com.cody.supads.utils;

import android.app.Activity;
import android.widget.Toast;

public class MISC {
    public static void showMoreApps(Activity activity) {
        Toast.makeText(activity, "No more apps to show", Toast.LENGTH_SHORT).show();
    }
}
