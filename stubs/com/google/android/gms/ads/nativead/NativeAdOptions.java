// Stand-in for the Google Mobile Ads SDK's NativeAdOptions (the SDK is not served here): the
// stand-in's test ads have no video, so the options are accepted and have no effect.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static final class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
