/*
 * Checks jobs shared by the phone and TV flows: how the device code is chosen and stored, what the
 * update receiver cleans up after a package is replaced, and the signature check. Each test works
 * on the Robolectric application context and reads results straight from the named preference
 * files.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharedJobsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Null when the file has no such key.
     */
    private fun stored(prefs: String, key: String) = app.getSharedPreferences(prefs, 0).getString(key, null)

    @Test
    fun deviceCodeComesFromAndroidIdAndIsWrittenToEveryStore() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " abc ")
        // The same code is written into all four preference files, each under its own key.
        assertEquals("TV365-DT-BA7816", DeviceManager.getDeviceCode(app))
        assertEquals("TV365-DT-BA7816", stored("tv365_device_identity", "device_code_v3"))
        assertEquals("TV365-DT-BA7816", stored("tv365_premium_device", "id"))
        assertEquals("TV365-DT-BA7816", stored("tv365_device_id", "premium_device_id"))
        assertEquals("TV365-DT-BA7816", stored("tv365_device", "device_code"))
    }

    @Test
    fun deviceCodeFromALegacyStoreWinsAndABlankAndroidIdHashesTheSeed() {
        // A code found in a legacy store is trimmed and upper-cased and used instead of
        // ANDROID_ID, then copied to the other stores.
        app.getSharedPreferences("tv365_device", 0).edit().putString("device_code", " tv365-dt-abc123 ").commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        assertEquals("TV365-DT-ABC123", DeviceManager.getDeviceCode(app))
        assertEquals("TV365-DT-ABC123", stored("tv365_premium_device", "id"))

        // Clears every store so no stored code is left to win.
        for (name in listOf("tv365_device", "tv365_device_identity", "tv365_premium_device", "tv365_device_id")) {
            app.getSharedPreferences(name, 0).edit().clear().commit()
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "  ")
        // A blank ANDROID_ID still gives a fixed code, different from the one for abc.
        assertEquals("TV365-DT-25B3C9", DeviceManager.getDeviceCode(app))
    }

    @Test
    fun updateCleanupOnlyForThisPackage() {
        val dir = File(app.filesDir, "update").apply { mkdirs() }
        val pending = File(dir, "TV365_V2.apk").apply { writeText("apk") }
        val partial = File(dir, "TV365_V3.apk.download").apply { writeText("part") }
        // The pending APK and a partial download belong to the update; notes.txt does not.
        val other = File(dir, "notes.txt").apply { writeText("keep") }
        val state = app.getSharedPreferences("tv365_update_state", 0)
        state.edit().putString("pending_apk_path", pending.path).commit()
        val receiver = TV365UpdateInstallReceiver()

        // Another package being replaced leaves the files and the recorded path alone.
        receiver.onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")))
        assertTrue(pending.exists() && partial.exists())
        assertEquals(pending.path, state.getString("pending_apk_path", null))

        receiver.onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.packageName)))
        assertFalse(pending.exists())
        assertFalse(partial.exists())
        // Only update downloads are removed; other files in the folder stay.
        assertTrue(other.exists())
        assertNull(state.getString("pending_apk_path", null))
    }

    @Test
    fun signatureCheckRefusesAnotherPackageOrCertificate() {
        val renamed = object : ContextWrapper(app) { override fun getPackageName() = "com.copy.app" }
        // Same context under another package name fails the check.
        assertFalse(SignatureChecker.isValid(renamed))

        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        info.signingInfo = SigningInfo()
        // Giving the installed package a different signing certificate also fails it.
        shadowOf(info.signingInfo).setSignatures(arrayOf(Signature("308201a2")))
        shadowOf(app.packageManager).installPackage(info)
        assertFalse(SignatureChecker.isValid(app))
    }
}
