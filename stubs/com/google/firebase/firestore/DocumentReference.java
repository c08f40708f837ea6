/* Stand-in for Firestore's DocumentReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /**
     * The source is ignored here; in Firestore, Source.CACHE fails when the document is not in the
     * local cache.
     */
    public Task<DocumentSnapshot> get(Source source) {
        return store.complete(snapshot());
    }

    public Task<Void> set(Map<String, ?> data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) data;
        return store.write(collection, id, values);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Runnable[] deliver = new Runnable[1];
        deliver[0] = () -> {
            DocumentSnapshot snapshot = snapshot();
            store.mainHandler.post(() -> {
                if (store.isListening(deliver[0])) listener.onEvent(snapshot, null);
            });
        };
        return store.listen(collection + "/" + id, deliver[0]);
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(id, store.read(collection, id));
    }
}
