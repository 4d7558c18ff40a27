// In-memory stand-in for the Firebase client: email/password accounts kept in this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Firebase Auth keeps accounts on its server and keeps the signed-in user across restarts, but
     * here accounts and currentUser last only as long as this process.
     */
    private final Map<String, FirebaseUser> accounts = new HashMap<>(); // lower-case email -> account
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Each task returned here is already complete when it is returned, unlike Firebase, whose
     * tasks finish later after a server call.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseAuthException e = checkEmail(email, null);
        if (e == null) e = checkPassword(password);
        if (e != null) return failed(e);
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
        accounts.put(key(email), user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(password)) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        }
        return signedIn(user);
    }

    /** Nothing is mailed; succeeds when an account has this email. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) {
            return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (!accounts.containsKey(key(email))) {
            return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        return done(null);
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            currentUser = null;
            for (AuthStateListener l : listeners) notify(l);
        }
    }

    /** The listener is called once soon after it is added, then after each sign-in and sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    // ---- used by FirebaseUser ----

    synchronized Task<Void> changeEmail(FirebaseUser user, String email) {
        // Firebase may refuse an email change with a recent-login error, and this stub never does.
        FirebaseAuthException e = checkEmail(email, user);
        if (e != null) return failed(e);
        accounts.remove(key(user.email));
        user.email = email;
        accounts.put(key(email), user);
        return done(null);
    }

    synchronized Task<Void> changePassword(FirebaseUser user, String password) {
        FirebaseAuthException e = checkPassword(password);
        if (e != null) return failed(e);
        user.password = password;
        return done(null);
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    // ---- helpers ----

    private static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : listeners) notify(l);
        return done(() -> user);
    }

    private void notify(AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!listeners.contains(l)) return;
            }
            l.onAuthStateChanged(this);
        });
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    /** Malformed, or taken by an account other than self. */
    private FirebaseAuthException checkEmail(String email, FirebaseUser self) {
        if (!isEmail(email)) {
            return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        FirebaseUser owner = accounts.get(key(email));
        if (owner != null && owner != self) {
            return new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        return null;
    }

    private static FirebaseAuthException checkPassword(String password) {
        if (password == null || password.length() < 6) {
            return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        return null;
    }
}
