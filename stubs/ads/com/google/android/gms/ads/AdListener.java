// Stand-in for the ad SDK's banner listener: onAdClicked() is called on each click.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }
}
