// In-memory stand-in for the Firebase client: receives upload progress.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
