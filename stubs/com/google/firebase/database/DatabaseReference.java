// In-memory stand-in for the Firebase client: a location in the in-process database tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.tasks.Task;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String path) {
        super(path, null, null, null, null);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(Store.join(path, childPath));
    }

    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes the value (null removes it); the returned task is already successful. */
    public Task<Void> setValue(Object value) {
        Store.write(path, Mapper.toTree(value));
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return new Task<>(done.getTask());
    }

    /** The priority is not kept. */
    public Task<Void> setValue(Object value, Object priority) {
        return setValue(value);
    }

    /**
     * The listener runs on a posted task right after the in-memory write, and its error is always
     * null. Firebase calls it only once the server accepts or rejects the write.
     */
    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        if (listener != null) {
            Store.post(() -> listener.onComplete(null, this));
        }
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "memory://db/" + path;
    }
}
