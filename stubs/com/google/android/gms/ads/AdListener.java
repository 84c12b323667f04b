/* Ads stand-in (AdMob is not rebuilt): a plain banner placeholder with no network. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
