/* Ads stand-in (AdMob is not rebuilt): a plain banner placeholder with no network. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
