// Stand-in for Firestore's ListenerRegistration: removing it ends the listener's events.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
