/*
 * Run by MainActivity.onCreate on its own thread: prepares the app-wide device identity that the
 * screen's premium checks, its bridge and its premium dialog read, so that DeviceManager's one-time
 * work (hashing the device id and writing the code to its preference stores) is done off the main
 * thread. Firebase itself is started by the manifest's FirebaseInitProvider.
 */
package com.tv365.xvt.app

class TvProjectInitializer(private val activity: MainActivity) : Runnable {
    override fun run() {
        DeviceManager.getDeviceCode(activity)
    }
}
