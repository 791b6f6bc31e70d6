// Stand-in for Firebase Storage's FirebaseStorage (the SDK is not served here). It only resolves
// gs://bucket/path URLs into StorageReference objects; the objects themselves live in a local folder
// (see StorageReference).
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * gs://bucket/some/path -> reference to "some/path" in "bucket".
     */
    public StorageReference getReferenceFromUrl(String gsUrl) {
        if (gsUrl == null || !gsUrl.startsWith("gs://")) {
            throw new IllegalArgumentException("Not a gs:// URL: " + gsUrl);
        }
        String rest = gsUrl.substring("gs://".length());
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        if (bucket.isEmpty()) {
            throw new IllegalArgumentException("No bucket in " + gsUrl);
        }
        return new StorageReference(bucket, path);
    }
}
