// Stand-in for Firestore's CollectionReference: holds its documents in memory and tells its
// listeners the whole collection at once, first when added and again on each change, until each
// is removed.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final Map<String, DocumentReference> documents = new LinkedHashMap<>();
    private final List<EventListener<QuerySnapshot>> listeners = new ArrayList<>();

    CollectionReference(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public synchronized DocumentReference document(String documentPath) {
        return documents.computeIfAbsent(documentPath, id -> new DocumentReference(this));
    }

    public synchronized ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        listeners.add(listener);
        deliver(listener);
        return () -> {
            synchronized (this) {
                listeners.remove(listener);
            }
        };
    }

    synchronized void changed() {
        for (EventListener<QuerySnapshot> listener : listeners) {
            deliver(listener);
        }
    }

    void post(Runnable delivery) {
        firestore.handler.post(delivery);
    }

    private void deliver(EventListener<QuerySnapshot> listener) {
        List<DocumentSnapshot> present = new ArrayList<>();
        // Documents come in the order their references were first made; Firestore orders a
        // collection's results by document ID.
        for (DocumentReference document : documents.values()) {
            DocumentSnapshot snapshot = document.snapshot();
            if (snapshot.getData() != null) {
                present.add(snapshot);
            }
        }
        QuerySnapshot snapshot = new QuerySnapshot(present);
        post(() -> {
            if (listening(listener)) {
                listener.onEvent(snapshot, null);
            }
        });
    }

    private synchronized boolean listening(EventListener<QuerySnapshot> listener) {
        return listeners.contains(listener);
    }
}
