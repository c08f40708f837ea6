/*
 * Run by MainActivity.onCreate on its own thread: sets up the app's Firebase project from its
 * google_* resource values when no app has been set up yet (library manifests are not merged, so
 * nothing else does), then makes sure the device code exists before the premium checks read it.
 */
package com.tv365.xvt.app

import com.google.firebase.FirebaseApp

class TvProjectInitializer(private val activity: MainActivity) : Runnable {
    override fun run() {
        synchronized(FirebaseApp::class.java) {
            if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity)
        }
        DeviceManager.getDeviceCode(activity)
    }
}
