// Stand-in for the ad SDK's banner listener: i() is the ad-clicked callback.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void i() {
    }
}
