// Stand-in for the Google Mobile Ads SDK (not served by the registries this project uses):
// the callbacks that the app overrides; the stand-in never calls them.
package com.google.android.gms.ads;

/**
 * Lacks onAdLoaded, which the SDK's AdListener has.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }
}
