// Stand-in for the banner loader of the com.bsoft.core ad library. There is no ad service: load()
// leaves the banner frame empty and hidden.
package com.bsoft.core;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class AdBannerLoader {
    private final FrameLayout container;

    private AdBannerLoader(FrameLayout container) {
        this.container = container;
    }

    public static AdBannerLoader create(Activity activity, FrameLayout container) {
        return new AdBannerLoader(container);
    }

    public AdBannerLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
