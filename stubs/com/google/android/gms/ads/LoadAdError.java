// Stand-in for the Google Mobile Ads SDK (not served by the registries this project uses):
// the error type of AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * Holds no code or message, unlike the SDK's LoadAdError.
 */
public class LoadAdError {
}
