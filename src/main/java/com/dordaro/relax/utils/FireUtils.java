package com.dordaro.relax.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

/**
 * Shortcuts to the Firebase services. Kotlin reads the fields; Java calls the getters.
 */
public class FireUtils {

    public static final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * The database root.
     */
    public static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    public static final FirebaseStorage storage = FirebaseStorage.getInstance();

    public static FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    public static DatabaseReference getRef() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public static FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    /**
     * The node where GeoFire keeps the providers' locations.
     */
    public static DatabaseReference getGeofireRef() {
        return getRef().child("geofire");
    }
}
