// Stand-in for the Google Mobile Ads SDK (not served by the registries this project uses):
// an ad request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * This Builder takes no options, unlike the SDK's.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
