// Stand-in for the Google Mobile Ads SDK's MediaView (the SDK is not served here): a plain
// FrameLayout; the stand-in's test ads are text only, so it stays empty.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
