// In-memory stand-in for the Firebase client: a path in the in-process file store.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path; // segments joined by '/', no leading or trailing slash

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder b = new StringBuilder(path);
        for (String s : childPath.split("/")) {
            if (s.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(s);
        }
        return new StorageReference(storage, b.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    /** Stores the bytes now; progress and success are reported later on the main looper. */
    public UploadTask putBytes(byte[] bytes) {
        storage.files.put(path, bytes.clone());
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        UploadTask task = new UploadTask(source.getTask());
        long total = bytes.length;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (total > 0) {
                task.progress(new UploadTask.TaskSnapshot(total / 2, total));
                task.progress(new UploadTask.TaskSnapshot(total, total));
            }
            source.setResult(new UploadTask.TaskSnapshot(total, total));
        });
        return task;
    }

    /** Succeeds only when a file is stored at this path. */
    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        byte[] data = storage.files.get(path);
        if (data == null) source.setException(notFound());
        else source.setResult(new StorageMetadata());
        return source.getTask();
    }

    /** Already complete when returned: the bytes, or a failure when missing or larger than the maximum. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        byte[] data = storage.files.get(path);
        if (data == null) source.setException(notFound());
        else if (data.length > maxDownloadSizeBytes) source.setException(new StorageException("File is larger than " + maxDownloadSizeBytes + " bytes."));
        else source.setResult(data.clone());
        return source.getTask();
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + getPath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://memory/" + path;
    }
}
