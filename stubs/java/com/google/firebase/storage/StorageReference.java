/*
 * Stand-in for Firebase Storage's StorageReference: one object, kept as a file (see FirebaseStorage
 * in this folder).
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public UploadTask putFile(Uri uri) {
        try {
            file.getParentFile().mkdirs();
            // The uri's path is read as a local file, while Firebase opens any uri through the
            // content resolver, so content uris fail here.
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    /** Fails, rather than cutting the object short, when it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("Object " + file + " is larger than " + maxDownloadSizeBytes + " bytes");
            }
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        if (file.delete()) {
            return Tasks.forResult(null);
        }
        // Firebase reports a missing object with a StorageException, not a FileNotFoundException.
        return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
    }
}
