// In-memory stand-in for the Firebase client: a Play services Task that forwards to another one.
// GeoFire 2.3.1 names this type as the result of DatabaseReference.setValue(Object[, Object]).
package com.google.firebase.tasks;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public class Task<T> extends com.google.android.gms.tasks.Task<T> {
    private final com.google.android.gms.tasks.Task<T> t;

    public Task(com.google.android.gms.tasks.Task<T> inner) {
        t = inner;
    }

    @Override public boolean isComplete() { return t.isComplete(); }
    @Override public boolean isSuccessful() { return t.isSuccessful(); }
    @Override public boolean isCanceled() { return t.isCanceled(); }
    @Override public T getResult() { return t.getResult(); }
    @Override public <X extends Throwable> T getResult(Class<X> type) throws X { return t.getResult(type); }
    @Override public Exception getException() { return t.getException(); }

    @Override public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) { t.addOnSuccessListener(l); return this; }
    @Override public Task<T> addOnSuccessListener(Executor e, OnSuccessListener<? super T> l) { t.addOnSuccessListener(e, l); return this; }
    @Override public Task<T> addOnSuccessListener(Activity a, OnSuccessListener<? super T> l) { t.addOnSuccessListener(a, l); return this; }
    @Override public Task<T> addOnFailureListener(OnFailureListener l) { t.addOnFailureListener(l); return this; }
    @Override public Task<T> addOnFailureListener(Executor e, OnFailureListener l) { t.addOnFailureListener(e, l); return this; }
    @Override public Task<T> addOnFailureListener(Activity a, OnFailureListener l) { t.addOnFailureListener(a, l); return this; }
    @Override public Task<T> addOnCompleteListener(OnCompleteListener<T> l) { t.addOnCompleteListener(l); return this; }
    @Override public Task<T> addOnCompleteListener(Executor e, OnCompleteListener<T> l) { t.addOnCompleteListener(e, l); return this; }
    @Override public Task<T> addOnCompleteListener(Activity a, OnCompleteListener<T> l) { t.addOnCompleteListener(a, l); return this; }
    @Override public Task<T> addOnCanceledListener(OnCanceledListener l) { t.addOnCanceledListener(l); return this; }
    @Override public Task<T> addOnCanceledListener(Executor e, OnCanceledListener l) { t.addOnCanceledListener(e, l); return this; }
    @Override public Task<T> addOnCanceledListener(Activity a, OnCanceledListener l) { t.addOnCanceledListener(a, l); return this; }

}
