/*
 * Robolectric tests of the phone and TV access decisions. Each test writes documents into
 * premium_config and licenses, runs checkAccess or checkAccessTV, and compares the result.
 * Firestore delivers its callbacks on the main looper, so put and await idle that looper before
 * any result is read. Phone checks use the device code from DeviceManager as their licence id. TV
 * checks use literal codes so each one meets a known record or none at all.
 */
package com.tv365.xvt.app

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * The access rules of FirestoreManager (phone) and FirestoreManagerTV run against the Firestore
 * stand-in. Only blocked, expired or inactive records and config are seeded; access is granted here
 * only by the trial the app itself starts for a new device.
 */
@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    /**
     * This is the phone device code. A licences document with this id is the one the phone checks
     * see.
     */
    private lateinit var code: String

    @Before
    fun freshStore() {
        TestFirebase.start()
        code = DeviceManager.getDeviceCode(RuntimeEnvironment.getApplication())
    }

    private fun put(collection: String, id: String, vararg fields: Pair<String, Any>) {
        // set() replaces the whole document, so a later put with the same id drops the earlier
        // fields. Idling the main looper lets the queued write work run before the test goes on.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(mapOf(*fields))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * 86,400,000 ms is one day, so daysAgo(20) is 1,728,000,000 ms before now.
     */
    private fun daysAgo(days: Long) = Timestamp(Date(System.currentTimeMillis() - days * 86_400_000L))

    /**
     * Turns a callback API into a return value. start gets a setter, the looper is idled so the
     * callback can run, and a null result fails the test. A callback that passes null therefore
     * fails too, which is why a PremiumConfig? result must be non-null to pass.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(result)
        return result!!
    }

    /**
     * isTablet defaults to false, so phone() checks a phone and phone(isTablet = true) a tablet,
     * both with this test's device code.
     */
    private fun phone(isTablet: Boolean = false) = await<AccessResult> { done ->
        FirestoreManager().checkAccess(code, isTablet, forceRefresh = true, onResult = done)
    }

    @Test
    fun noConfigIsDeniedButNotBlocked() {
        // With no premium_config document at all, both managers deny without blocking. The TV
        // result also reports no valid trial.
        assertEquals(AccessResult(allowed = false, blocked = false), phone())
        assertEquals(TVAccessResult(allowed = false, blocked = false, trialValid = false),
            await<TVAccessResult> { FirestoreManagerTV().checkAccessTV(code, forceRefresh = true, callback = it) })
    }

    @Test
    fun blockedLicenceWinsEvenWhenActive() {
        put("premium_config", "system", "trialMobileEnabled" to true)
        // The licence is both active and blocked. The expected result is denied and blocked, with
        // blockReason passed through unchanged.
        put("licenses", code, "active" to true, "blocked" to true, "blockReason" to "Vi phạm")
        assertEquals(AccessResult(allowed = false, blocked = true, blockReason = "Vi phạm"), phone())
        val tv = await<TVAccessResult> { FirestoreManagerTV().checkAccessTV(code, callback = it) }
        assertTrue(tv.blocked)
        assertEquals("Vi phạm", tv.blockReason)
    }

    @Test
    fun newDeviceStartsTrialAtServerTime() {
        // The mobile trial lasts 3 and the TV trial 7, with no unit field set.
        put("premium_config", "system", "trialMobileEnabled" to true, "trialMobileValue" to 3, "trialTVValue" to 7)
        val before = System.currentTimeMillis()
        assertTrue(phone().allowed)
        var record: Timestamp? = null
        FirebaseFirestore.getInstance().collection("licenses").document(code).get()
            .addOnSuccessListener { record = it.getTimestamp("trialStartedAt") }
        shadowOf(Looper.getMainLooper()).idle()
        // The stored trialStartedAt may be at most one second earlier than when the check began,
        // so the record was written with this run's time rather than an old or zero value.
        assertTrue(record!!.toDate().time >= before - 1000)
        // A tablet never gets the mobile trial.
        assertEquals(AccessResult(allowed = false, blocked = false), phone(isTablet = true))

        // A TV code with no licence document starts a fresh trial of the configured 7 days, so 7
        // days remain.
        val tvCode = "TV365-TV-NEWDEVICE"
        val tv = await<TVAccessResult> { FirestoreManagerTV().checkAccessTV(tvCode, callback = it) }
        assertTrue(tv.allowed && tv.trialValid)
        assertEquals(7L, tv.trialDaysRemaining)
    }

    @Test
    fun trialOverWithExpiredOrInactiveLicenceIsDenied() {
        // A 15-day trial that started 20 days ago is over. The licence is active but expired a day
        // ago, so the phone is denied.
        put("premium_config", "system", "trialMobileValue" to 15, "trialMobileUnit" to "DAY")
        put("licenses", code, "active" to true, "expiresAt" to daysAgo(1), "trialStartedAt" to daysAgo(20))
        assertEquals(AccessResult(allowed = false, blocked = false), phone())
        // On TV, a 30-day trial recorded at its start began 40 days ago and the licence is
        // inactive, so access is denied.
        put("licenses", "TV365-TV-OLD", "active" to false, "trialStartedAt" to daysAgo(40),
            "trialValueAtStart" to 30, "trialUnitAtStart" to "DAY")
        assertFalse(await<TVAccessResult> { FirestoreManagerTV().checkAccessTV("TV365-TV-OLD", callback = it) }.allowed)
    }

    @Test
    fun trialUnitsDayAndMonth() {
        val manager = FirestoreManager()
        val start = daysAgo(20)
        // On day 20, a 15-day trial is over and 0 days remain. A 1-month trial is still valid,
        // with the unit written in lower case.
        assertFalse(manager.isTrialValid(start, 15, "DAY"))
        assertTrue(manager.isTrialValid(start, 1, "month"))
        assertEquals(0L, manager.getTrialDaysRemaining(start, 15, "DAY"))
        // A 30-day trial that started 20 days ago leaves 10 days.
        assertEquals(10L, manager.getTrialDaysRemaining(daysAgo(20), 30, "DAY"))
        // A missing start time is not a valid trial.
        assertFalse(manager.isTrialValid(null, 15, "DAY"))
    }

    @Test
    fun looseFlagParsing() {
        // The flags arrive as the number 1, "yes", "ON" and "0". The assertions expect the first
        // three to read as true and "0" as false.
        put("premium_config", "system", "premiumMobile" to 1, "notificationMobile" to "yes",
            "trialEnabled" to "ON", "trialMobileEnabled" to "0")
        val config = await<PremiumConfig?> { FirestoreManager().getPremiumConfig(true, it) }!!
        assertTrue(config.premiumMobile && config.notificationMobile && config.trialEnabled)
        assertFalse(config.trialMobileEnabled)
        // With the mobile trial off, a new phone is denied.
        assertFalse(phone().allowed)
        // This put replaces the whole system document, so only trialTVEnabled "off" remains and a
        // new TV code is denied.
        put("premium_config", "system", "trialTVEnabled" to "off")
        assertFalse(await<TVAccessResult> { FirestoreManagerTV().checkAccessTV("TV365-TV-FLAG", callback = it) }.allowed)
    }
}
