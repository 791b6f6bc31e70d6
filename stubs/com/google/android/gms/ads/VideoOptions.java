// Stand-in for the Google Mobile Ads SDK's VideoOptions (the SDK is not served here): the stand-in's
// test ads have no video, so the options are accepted and have no effect.
package com.google.android.gms.ads;

public final class VideoOptions {

    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
