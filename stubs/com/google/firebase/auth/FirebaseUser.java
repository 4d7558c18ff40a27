// In-memory stand-in for the Firebase client: an account kept in memory by FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    String email;
    String password;
    private String displayName;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The change is done at once, unlike Firebase, which sends the profile change to the server
     * before its task completes.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.getInstance()) {
            if (request.hasDisplayName()) displayName = request.getDisplayName();
        }
        return FirebaseAuth.done(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.getInstance().changeEmail(this, newEmail);
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.getInstance().changePassword(this, newPassword);
    }
}
