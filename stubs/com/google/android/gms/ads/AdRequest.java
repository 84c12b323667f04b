/* Ads stand-in (AdMob is not rebuilt): a plain banner placeholder with no network. */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    final boolean nonPersonalized;

    private AdRequest(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }

    public static final class Builder {
        private boolean nonPersonalized;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            nonPersonalized = "1".equals(extras.getString("npa"));
            return this;
        }

        public AdRequest build() {
            return new AdRequest(nonPersonalized);
        }
    }
}
