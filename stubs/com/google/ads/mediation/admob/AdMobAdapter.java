/* Ads stand-in (AdMob is not rebuilt): a plain banner placeholder with no network. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
