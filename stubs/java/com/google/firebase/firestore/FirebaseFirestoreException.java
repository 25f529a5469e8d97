// Stand-in for Firestore's FirebaseFirestoreException: the error a listener is told of.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
