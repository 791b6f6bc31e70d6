package com.velradex.dont.touch.my.phone.ads;

import android.content.Context;

import com.velradex.dont.touch.my.phone.R;

/**
 * Ad switches read once from the resources (values/ads.xml).
 */
public class AdConfig {

    private final boolean enabled;
    private final boolean nativeAdEnabled;

    public AdConfig(Context context) {
        enabled = context.getResources().getBoolean(R.bool.ads_enabled);
        nativeAdEnabled = context.getResources().getBoolean(R.bool.native_ad_enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Native ads show only when ads as a whole are enabled too.
     */
    public boolean isNativeAdEnabled() {
        return enabled && nativeAdEnabled;
    }
}
