// In-memory stand-in for the Firebase client: what is known about a stored file (the app only asks that it exists).
package com.google.firebase.storage;

public class StorageMetadata {
    StorageMetadata() {
    }
}
