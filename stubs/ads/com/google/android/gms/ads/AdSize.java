// Stand-in for the ad SDK's ad sizes: SMART_BANNER, 50 dp high here.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * The real SDK sizes a smart banner by screen height, at 32, 50 or 90 dp; this stub always
     * uses 50.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
