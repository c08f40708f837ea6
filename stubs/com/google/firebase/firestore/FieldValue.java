/* Stand-in for Firestore's FieldValue (see FirebaseFirestore): the server-time placeholder. */
package com.google.firebase.firestore;

public class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
