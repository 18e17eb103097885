// Stand-in for the ad service, which is not rebuilt here: it shows no ad.
package com.dorlelia.izabz;

public final class AdSettings {
    private AdSettings() {
    }

    public enum AdStyle {
        NONE
    }
}
