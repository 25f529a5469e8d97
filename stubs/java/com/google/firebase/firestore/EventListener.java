// Stand-in for Firestore's EventListener: called with a snapshot, or with an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
