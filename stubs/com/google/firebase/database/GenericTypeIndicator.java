// In-memory stand-in for the Firebase client: a subclass's type argument names the type to read.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
