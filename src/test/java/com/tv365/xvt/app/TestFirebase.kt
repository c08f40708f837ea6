package com.tv365.xvt.app

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric

/**
 * Starts Firebase for one test as the installed app does: Robolectric does not create the
 * manifest's providers, so the test creates firebase-common's FirebaseInitProvider itself. The
 * Firestore stand-in and the managers' caches start empty.
 */
object TestFirebase {
    fun start() {
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.tv365.xvt.app.firebaseinitprovider")
        FirebaseFirestore.getInstance().terminate()
        FirestoreManager.clearMobileFirestoreCache()
    }
}
