/* Stand-in for Firestore's QuerySnapshot (see FirebaseFirestore): the documents in id order. */
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.FROM_SERVER;
    }
}
