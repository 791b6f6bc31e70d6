// Stand-in for the Google Mobile Ads SDK's AdListener (the SDK is not served here): empty callbacks
// for a banner or native ad load.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
