// Stand-in for the Google Mobile Ads SDK's MobileAds (the SDK is not served here): there is no
// network and every ad is a test ad, so initialising and the request configuration have no effect.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
