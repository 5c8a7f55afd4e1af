/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), whose cloud buckets can't be
 * reached here. Each bucket is a folder under the directory named by the system property
 * "firebase.storage.dir" (by default firebase-storage in java.io.tmpdir), and each object a file in
 * it, so uploads, downloads and deletes really store, read and remove bytes.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private final File bucketDir;

    private FirebaseStorage(File bucketDir) {
        this.bucketDir = bucketDir;
    }

    /** A bucket url such as "gs://debug_logs/" names the folder "debug_logs". */
    public static FirebaseStorage getInstance(String url) {
        String root = System.getProperty("firebase.storage.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        String bucket = url.replaceFirst("^gs://", "").replaceAll("/+$", "");
        return new FirebaseStorage(new File(root, bucket));
    }

    public StorageReference getReference(String location) {
        return new StorageReference(new File(bucketDir, location));
    }
}
