// Stand-in for Google's User Messaging Platform ConsentRequestParameters (the consent SDK is not
// served here): an empty set of parameters.
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
