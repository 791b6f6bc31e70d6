// Stand-in for Firebase Storage's StorageMetadata (the SDK is not served here). It holds only the
// object's custom metadata, read by StorageReference.getMetadata().
package com.google.firebase.storage;

import java.util.Properties;

public class StorageMetadata {

    private final Properties customMetadata;

    StorageMetadata(Properties customMetadata) {
        this.customMetadata = customMetadata;
    }

    /**
     * The value for the key, or null when the object has no such custom metadata.
     */
    public String getCustomMetadata(String key) {
        return customMetadata.getProperty(key);
    }
}
