// Stand-in for the Cloud Firestore client and its server: in-memory collections and documents,
// one database per application, listeners called back on the main looper.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    private static Object owner;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, CollectionReference> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        Object application = ActivityThread.currentApplication();
        // A new application gets an empty database; Firestore keeps its data.
        if (instance == null || owner != application) {
            instance = new FirebaseFirestore();
            owner = application;
        }
        return instance;
    }

    public synchronized CollectionReference collection(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, path -> new CollectionReference(this));
    }
}
