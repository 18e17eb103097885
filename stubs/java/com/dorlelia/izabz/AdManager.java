// Stand-in for the ad service, which is not rebuilt here: it shows no ad.
package com.dorlelia.izabz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout, AdSettings.AdStyle style) {
        hide(adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void reset() {
    }

    private static void hide(LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }
}
