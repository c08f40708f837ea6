/* Stand-in for Firestore's Source (see FirebaseFirestore): every source reads the one store. */
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }
