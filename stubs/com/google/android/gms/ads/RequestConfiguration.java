// Stand-in for the Google Mobile Ads SDK's RequestConfiguration (the SDK is not served here): every
// ad of the stand-in is a test ad, so the test device ids are accepted and have no effect.
package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static final class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
