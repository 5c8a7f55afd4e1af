/*
 * Uploads a local file to a Firebase Storage bucket, reads up to one megabyte from it and deletes
 * objects in it. Each object is addressed by a bucket URL and a path within that bucket. Every
 * method starts an asynchronous task and returns at once. The outcome shows only as an info log
 * line from a success or failure listener. The ONBOARD_ constants and the debug-log bucket, path
 * and console URL fields are not read by these methods.
 */
package com.elvalio.app.util;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvalio.kit.development.DebugLog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

public class FirebaseStorageUtil {

    public static final String ONBOARD_EVENT_TEAM_SHARE = "onboard_team_share";
    public static final String ONBOARD_EVENT_WORKOUT = "onboard_workout";
    public static final String ONBOARD_EVENT_HRM = "onboard_hrm";
    public static final String ONBOARD_EVENT_HEALTH = "onboard_health";
    public static final String ONBOARD_EVENT_AUDIO = "onboard_audio";
    public static final String ONBOARD_EVENT_LOCATION = "onboard_location";
    public static final String ONBOARD_EVENT_PHOTOS = "onboard_photos";
    public static final String ONBOARD_EVENT_TRIAL = "onboard_trial";
    public static final String ONBOARD_EVENT_STEPS = "onboard_steps";
    public static final String ONBOARD_EVENT_COMPLETE = "onboard_complete";

    public static final String ONBOARD_PARAM_KEY = "action";
    public static final String ONBOARD_PERSONALIZED = "personalized";
    public static final String ONBOARD_SKIP = "skip";
    public static final String ONBOARD_ACCEPT = "accept";
    public static final String ONBOARD_DEFAULT = "default";

    public static final String ONBOARD_SKIP_HRM = "skip hrm";
    public static final String ONBOARD_ACCEPT_HRM = "accept hrm";

    /**
     * These fields are public and not final, so any caller can reassign them for every later
     * reader.
     */
    public static String debugLogBucket = "gs://debug_logs/";
    public static String  path = "android";

    public static String  rootDebugLogUrl = "https://console.firebase.google.com/u/0/project/activity-tracking/storage/debug_logs/files/android/";

    public static void upload(File file, String bucket, String path){
        // getInstance selects the storage instance for the given bucket URL and getReference
        // points at the path inside it. The log lines join bucket and path with nothing in
        // between, so a bucket ending in "/", like debugLogBucket, reads as one location.
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(bucket);

        StorageReference storageReference = firebaseStorage.getReference(path);
        Uri outFileUri = Uri.fromFile(file);
        final  String bucketcpy = bucket;
        final  String pathcpy = path;
        // Each listener fires at most once, after the upload ends. Firebase task listeners added
        // this way run on the main thread.
        storageReference.putFile(outFileUri).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DebugLog.i("Firebase", "file upload FAILED at path:" + bucketcpy + pathcpy);
            }

        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                DebugLog.i("Firebase", "file uploaded to path:" + bucketcpy + pathcpy);
            }
        });

    }

    public static Byte[] download(String bucket, String path){
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(bucket);

        StorageReference storageReference = firebaseStorage.getReference(path);
        final String  bucketCpy = bucket;
        final String  pathCpy = path;
        // getBytes fails the task when the object is larger than this limit, so any file over 1
        // MiB reaches the failure listener instead.
        final long ONE_MEGABYTE = 1024 * 1024;
        storageReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {

                // Bytes are decoded with the platform default charset, UTF-8 on Android, and the
                // whole content goes to the log.
                String dlContents = new String(bytes);
                DebugLog.i("Firebase", dlContents);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {

                DebugLog.i("Firebase", "Download Failed at path:" + bucketCpy + pathCpy);
            }
        });
        // The caller gets null whatever happens, because the listeners run only after this method
        // has returned.
        return null;
    }

    public static void delete(String bucket, String path){
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(bucket);

        // Deleting a path that holds no object fails the task, so only the failure listener logs.
        StorageReference storageReference = firebaseStorage.getReference(path);
        final String  bucketCpy = bucket;
        final String  pathCpy = path;
        // Delete the file
        storageReference.delete()
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    DebugLog.i("Firebase", "Successfully Deleted File at path:" + bucketCpy + pathCpy);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    DebugLog.i("Firebase", "Deletion failed at path: " + bucketCpy + pathCpy);
                }
            });
    }

}
