/* Stand-in for Firestore's CollectionReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, path, id);
    }

    public Task<QuerySnapshot> get(Source source) {
        return store.complete(new QuerySnapshot(store.readAll(path)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Runnable[] deliver = new Runnable[1];
        deliver[0] = () -> {
            QuerySnapshot snapshot = new QuerySnapshot(store.readAll(path));
            store.mainHandler.post(() -> {
                // The error is always null here; Firestore passes a FirebaseFirestoreException
                // when listening fails.
                if (store.isListening(deliver[0])) listener.onEvent(snapshot, null);
            });
        };
        return store.listen(path + "/", deliver[0]);
    }
}
