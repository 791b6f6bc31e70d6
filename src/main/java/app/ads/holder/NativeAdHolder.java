package app.ads.holder;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds the native ad loaded for the exit screen.
 */
public class NativeAdHolder {

    private final NativeAd nativeAd;

    public NativeAdHolder(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
