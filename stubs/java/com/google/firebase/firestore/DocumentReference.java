// Stand-in for Firestore's DocumentReference: one in-memory document. set() plays the console's
// part: it feeds the document and its collection's listeners.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final CollectionReference parent;
    private final List<EventListener<DocumentSnapshot>> listeners = new ArrayList<>();
    private Map<String, Object> data;

    DocumentReference(CollectionReference parent) {
        this.parent = parent;
    }

    /**
     * Returns nothing, so a document listener can never be removed; Firestore returns a
     * ListenerRegistration for that.
     */
    public synchronized void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        listeners.add(listener);
        deliver(listener);
    }

    public void set(Map<String, Object> fields) {
        synchronized (this) {
            data = new HashMap<>(fields);
            for (EventListener<DocumentSnapshot> listener : listeners) {
                deliver(listener);
            }
        }
        parent.changed();
    }

    synchronized DocumentSnapshot snapshot() {
        return new DocumentSnapshot(data == null ? null : new HashMap<>(data));
    }

    private void deliver(EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = snapshot();
        parent.post(() -> listener.onEvent(snapshot, null));
    }
}
