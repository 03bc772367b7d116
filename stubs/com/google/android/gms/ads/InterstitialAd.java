// Stand-in for the Google Mobile Ads SDK (not served by the registries this project uses):
// no ad ever loads and nothing goes out. loadAd calls no listener back, since the app's listeners
// ask for a new ad on every callback.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Always false here; the SDK returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
