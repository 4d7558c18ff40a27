// In-memory stand-in for the Firebase client: a Storage failure, e.g. no file at the path.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public StorageException(String message) {
        super(message);
    }
}
