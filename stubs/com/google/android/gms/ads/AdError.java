// Stand-in for the Google Mobile Ads SDK's AdError (the SDK is not served here): the stand-in never
// fails, so no error is ever made; the type exists for the callbacks' signatures.
package com.google.android.gms.ads;

public class AdError {
}
