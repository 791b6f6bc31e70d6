// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (the SDK is not served here):
// empty callbacks for an interstitial being closed or failing to show.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
