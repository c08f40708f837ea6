/* Stand-in for Firestore's SnapshotMetadata (see FirebaseFirestore): the store has no offline cache. */
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata FROM_SERVER = new SnapshotMetadata();

    public boolean isFromCache() {
        return false;
    }
}
