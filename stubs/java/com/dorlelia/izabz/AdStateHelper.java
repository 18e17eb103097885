// Stand-in for the ad service, which is not rebuilt here: it shows no ad.
package com.dorlelia.izabz;

import android.content.Context;

public final class AdStateHelper {
    /** The only state here: no ads. */
    public static final int NO_ADS = 0;

    private AdStateHelper() {
    }

    public static int getAdState(Context context) {
        return NO_ADS;
    }
}
