// Stand-in for Firebase Storage's StorageReference (the SDK is not served here). An object
// gs://<bucket>/<path> is the local file <dir>/<bucket>/<path>, where <dir> is the system property
// "firebase.storage.dir"; its custom metadata is the java.util.Properties file
// <dir>/<bucket>/<path>.metadata. getMetadata() answers with a play-services Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = trimSlashes(path);
    }

    public StorageReference child(String pathString) {
        String child = trimSlashes(pathString);
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Fails with "Object does not exist" when the folder is not set or the object file is missing.
     */
    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        String dir = System.getProperty("firebase.storage.dir");
        File object = dir == null ? null : new File(new File(dir, bucket), path);
        if (object == null || path.isEmpty() || !object.isFile()) {
            source.setException(new Exception("Object does not exist"));
            return source.getTask();
        }
        Properties custom = new Properties();
        File metadata = new File(object.getPath() + ".metadata");
        if (metadata.isFile()) {
            try (InputStream in = new FileInputStream(metadata)) {
                custom.load(in);
            } catch (Exception e) {
                source.setException(e);
                return source.getTask();
            }
        }
        source.setResult(new StorageMetadata(custom));
        return source.getTask();
    }

    private static String trimSlashes(String s) {
        String result = s == null ? "" : s;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
