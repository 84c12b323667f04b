/* Ads stand-in (AdMob is not rebuilt): a plain banner placeholder with no network. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike AdMob's ad view, loadAd makes no network request here: it shows the text Ad and calls
 * onAdLoaded at once.
 */
public class AdView extends TextView {
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
        if (loaded && adListener != null) adListener.onAdLoaded();
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        setText("Ad");
        if (adListener != null) adListener.onAdLoaded();
    }

    public void resume() {
    }

    public void pause() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }
}
