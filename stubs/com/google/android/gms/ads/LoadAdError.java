// Stand-in for the Google Mobile Ads SDK's LoadAdError (the SDK is not served here): the stand-in
// never fails to load, so no error is ever made; the type exists for the callbacks' signatures.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
