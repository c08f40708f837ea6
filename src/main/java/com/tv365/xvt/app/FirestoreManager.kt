/*
 * Decides whether this device may use premium content by reading two Firestore documents: a shared
 * configuration at premium_config/system and a per-device record in licenses, keyed by the
 * normalized device code. getPremiumConfig and getOrCreateDevice each fetch, parse and cache their
 * document for one minute, in companion-object fields that every instance shares. checkAccess and
 * checkPremiumLicense call them in order, config first and then license, and apply fixed rules to
 * build an AccessResult. A device seen for the first time gets a new record whose trial clock
 * starts at server time, and any failed read ends in a denied, unblocked result.
 */
package com.tv365.xvt.app

import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class FirestoreManager {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Returns true only when the license document exists, has active set to true, and has either
     * no expiresAt or one still in the future. A missing document, a failed read or a non-Boolean
     * active field all give false. Unlike getOrCreateDevice, this method never creates a record
     * and never reads or writes the cache.
     */
    fun checkLicense(deviceId: String, onResult: (Boolean) -> Unit) {
        val licenseId = canonicalDeviceId()
        db.collection("licenses").document(licenseId).get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) { onResult(false); return@addOnSuccessListener }
                val active    = doc.getBoolean("active") ?: false
                if (!active) { onResult(false); return@addOnSuccessListener }
                val expiresAt = doc.getTimestamp("expiresAt")
                // A null expiresAt means an active license never expires.
                if (expiresAt == null) { onResult(true); return@addOnSuccessListener }
                // Uses >=, so a license whose expiry is exactly the current millisecond already
                // counts as expired.
                val expired = System.currentTimeMillis() >= expiresAt.toDate().time
                onResult(!expired)
            }
            .addOnFailureListener { onResult(false) }
    }

    /**
     * Reads the config and license without forcing a server read, then lets handlePremiumConfig
     * decide. That decision never consults the free or premium flags that checkAccess uses, so
     * only blocking, an unexpired paid license or a valid mobile trial changes the outcome here.
     */
    fun checkPremiumLicense(
        deviceId   : String,
        isTablet   : Boolean,
        onResult   : (AccessResult) -> Unit
    ) {
        getPremiumConfig(forceRefresh = false) { config ->
            if (config == null) {
                // Without a config the device is denied but not reported as blocked, so callers
                // can tell a failed read from a ban.
                onResult(AccessResult(allowed = false, blocked = false, blockReason = null))
                return@getPremiumConfig
            }
            getOrCreateDevice(deviceId, forceRefresh = false, onResult = { license ->
                handlePremiumConfig(onResult, this, isTablet, config, license)
            })
        }
    }

    /**
     * Passes null to onResult when any read or write fails, and otherwise passes the parsed
     * license. The record is created if it does not exist yet. Successful results are cached for
     * both paths.
     */
    fun getOrCreateDevice(
        deviceId     : String,
        forceRefresh : Boolean = false,
        onResult     : (DeviceLicense?) -> Unit
    ) {
        val licenseId = canonicalDeviceId()
        val docRef = db.collection("licenses").document(licenseId)
        val now = System.currentTimeMillis()
        // The cache is reused only for the same canonical id within 60 seconds. For example, a
        // license cached at t=1_000_000 is served until t=1_059_999, and a read at t=1_060_000
        // goes back to Firestore.
        if (!forceRefresh && cachedDeviceLicenseId == licenseId && cachedDeviceLicense != null && now - cachedDeviceLicenseAt < CACHE_TTL_MS) {
            onResult(cachedDeviceLicense)
            return
        }
        // Source.SERVER skips Firestore's local cache. The default get() may answer from that
        // cache when the server cannot be reached.
        val task = if (forceRefresh) docRef.get(Source.SERVER) else docRef.get()
        task.addOnSuccessListener { doc ->
                if (doc.exists()) {
                    val trialStartedAt = doc.getTimestamp("trialStartedAt")
                    val active         = doc.getBoolean("active") ?: false
                    val expiresAt      = doc.getTimestamp("expiresAt")
                    // Missing or non-Boolean flags are read as false, so an incomplete record
                    // neither blocks nor activates the device.
                    val blocked        = doc.getBoolean("blocked") ?: false
                    val blockReason    = doc.getString("blockReason")
                    val license = DeviceLicense(licenseId, active, trialStartedAt, expiresAt, blocked, blockReason)
                    cachedDeviceLicense = license
                    cachedDeviceLicenseId = licenseId
                    cachedDeviceLicenseAt = System.currentTimeMillis()
                    onResult(license)
                } else {
                    // A new record starts inactive and unblocked. FieldValue.serverTimestamp()
                    // makes the server set trialStartedAt, so the trial cannot start from a wrong
                    // device clock.
                    val initData = hashMapOf(
                        "deviceId"       to licenseId,
                        "active"         to false,
                        "blocked"        to false,
                        "trialStartedAt" to FieldValue.serverTimestamp()
                    )
                    docRef.set(initData)
                        .addOnSuccessListener {
                            // Reads the document back from the server after the write, so
                            // trialStartedAt holds the timestamp the server resolved rather than
                            // the pending placeholder.
                            docRef.get(com.google.firebase.firestore.Source.SERVER)
                                .addOnSuccessListener { created ->
                                    val license = DeviceLicense(
                                        licenseId,
                                        false,
                                        created.getTimestamp("trialStartedAt"),
                                        null,
                                        created.getBoolean("blocked") ?: false,
                                        created.getString("blockReason")
                                    )
                                    cachedDeviceLicense = license
                                    cachedDeviceLicenseId = licenseId
                                    cachedDeviceLicenseAt = System.currentTimeMillis()
                                    onResult(license)
                                }
                                .addOnFailureListener { _ -> onResult(null) }
                        }
                        .addOnFailureListener { _ -> onResult(null) }
                }
            }
            .addOnFailureListener { _ -> onResult(null) }
    }

    /**
     * Serves the cached config for up to 60 seconds unless forceRefresh is set. A missing document
     * or a failed read gives null and leaves the cache as it was.
     */
    fun getPremiumConfig(forceRefresh: Boolean = false, onResult: (PremiumConfig?) -> Unit) {
        val now = System.currentTimeMillis()
        if (!forceRefresh && cachedPremiumConfig != null && now - cachedPremiumConfigAt < CACHE_TTL_MS) {
            onResult(cachedPremiumConfig)
            return
        }
        val docRef = db.collection("premium_config").document("system")
        val task = if (forceRefresh) docRef.get(Source.SERVER) else docRef.get()
        task.addOnSuccessListener { doc ->
                if (!doc.exists()) { onResult(null); return@addOnSuccessListener }
                val config = PremiumConfig(
                    premiumMobile          = premiumBoolean(doc.get("premiumMobile"), true),
                    premiumTV              = premiumBoolean(doc.get("premiumTV"), true),
                    freeAll                = premiumBoolean(doc.get("freeAll"), false),
                    freeMobile             = premiumBoolean(doc.get("freeMobile"), false),
                    freeTV                 = premiumBoolean(doc.get("freeTV"), false),
                    notificationMobile     = premiumBoolean(doc.get("notificationMobile"), false),
                    notificationMobileTitle   = doc.getString("notificationMobileTitle") ?: "",
                    notificationMobileMessage = doc.getString("notificationMobileMessage") ?: "",
                    trialEnabled           = premiumBoolean(doc.get("trialEnabled"), true),
                    trialDays              = doc.getLong("trialDays") ?: 15L,
                    trialValue             = doc.getLong("trialValue") ?: (doc.getLong("trialDays") ?: 15L),
                    trialUnit              = doc.getString("trialUnit") ?: "DAY",
                    trialMobileEnabled     = if (doc.contains("trialMobileEnabled")) premiumBoolean(doc.get("trialMobileEnabled"), false) else premiumBoolean(doc.get("trialEnabled"), true),
                    trialMobileDays        = doc.getLong("trialMobileDays") ?: (doc.getLong("trialDays") ?: 15L),
                    trialMobileValue       = doc.getLong("trialMobileValue") ?: (doc.getLong("trialValue") ?: (doc.getLong("trialDays") ?: 15L)),
                    trialMobileUnit        = doc.getString("trialMobileUnit") ?: (doc.getString("trialUnit") ?: "DAY")
                )
                cachedPremiumConfig = config
                cachedPremiumConfigAt = System.currentTimeMillis()
                onResult(config)
            }
            .addOnFailureListener { _ -> onResult(null) }
    }

    /**
     * Applies the rules in order, stopping at the first match: no license is denied, a blocked
     * license is denied with its reason, an active unexpired license is allowed, and a valid
     * mobile trial on a non-tablet is allowed. Everything else is denied.
     */
    private fun handlePremiumConfig(
        onResult: (AccessResult) -> Unit,
        firestoreManager: FirestoreManager,
        isTablet: Boolean,
        config: PremiumConfig,
        license: DeviceLicense?
    ) {
        if (license == null) {
            onResult(AccessResult(allowed = false, blocked = false, blockReason = null))
            return
        }
        if (license.blocked) {
            onResult(AccessResult(allowed = false, blocked = true, blockReason = license.blockReason))
            return
        }
        // An active license with a past expiresAt falls through to the trial check instead of
        // being denied at once.
        if (license.active && (license.expiresAt == null || System.currentTimeMillis() < license.expiresAt.toDate().time)) {
            onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
            return
        }
        if (!isTablet && config.trialMobileEnabled &&
            firestoreManager.isTrialValid(license.trialStartedAt, config.trialMobileValue, config.trialMobileUnit)) {
            onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
            return
        }
        onResult(AccessResult(allowed = false, blocked = false, blockReason = null))
    }

    /**
     * Rules run in order and the first match wins. Blocked beats everything, including an active
     * license. Then come an active unexpired license, freeAll, the per-device-type free flag, and
     * a premium flag that is off; each of these allows access. The mobile trial follows, and
     * anything left is denied. The tablet flag selects the TV fields: a tablet with freeTV false
     * and premiumTV false is allowed by the premium rule. forceRefresh is passed to both reads.
     */
    fun checkAccess(
        deviceId : String,
        isTablet : Boolean,
        forceRefresh : Boolean = false,
        onResult : (AccessResult) -> Unit
    ) {
        getPremiumConfig(forceRefresh) { config ->
            if (config == null) {
                onResult(AccessResult(allowed = false, blocked = false, blockReason = null))
                return@getPremiumConfig
            }
            getOrCreateDevice(deviceId, forceRefresh) { license ->
                if (license == null) {
                    onResult(AccessResult(allowed = false, blocked = false, blockReason = null))
                    return@getOrCreateDevice
                }
                // Checked before active, so a paying device that is also blocked is still refused
                // and reported as blocked.
                if (license.blocked) {
                    onResult(AccessResult(allowed = false, blocked = true,
                        blockReason = license.blockReason))
                    return@getOrCreateDevice
                }
                if (license.active) {
                    val notExpired = license.expiresAt == null ||
                            System.currentTimeMillis() < license.expiresAt.toDate().time
                    if (notExpired) {
                        onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
                        return@getOrCreateDevice
                    }
                }
                if (config.freeAll) {
                    onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
                    return@getOrCreateDevice
                }
                val isFree = if (isTablet) config.freeTV else config.freeMobile
                if (isFree) {
                    onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
                    return@getOrCreateDevice
                }
                // When premium is off for this device type, access is granted to everyone, whether
                // or not a trial applies.
                val isPremium = if (isTablet) config.premiumTV else config.premiumMobile
                if (!isPremium) {
                    onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
                    return@getOrCreateDevice
                }
                // ── Yalnız mobil üçün pulsuz trial — TV-də yoxdur ──
                if (!isTablet && config.trialMobileEnabled &&
                    isTrialValid(license.trialStartedAt, config.trialMobileValue, config.trialMobileUnit)) {
                    onResult(AccessResult(allowed = true, blocked = false, blockReason = null))
                    return@getOrCreateDevice
                }
                // Reached by a non-premium-free device with no valid license, or by a tablet,
                // since tablets never get the trial.
                onResult(AccessResult(allowed = false, blocked = false, blockReason = null))
            }
        }
    }

    /**
     * Gives false when no expiry can be computed, which happens when there is no start time or the
     * value is not positive.
     */
    fun isTrialValid(
        trialStartedAt: Timestamp?,
        trialValue: Long,
        trialUnit: String
    ): Boolean {
        val expiresAt = getTrialExpireTime(trialStartedAt, trialValue, trialUnit) ?: return false
        return System.currentTimeMillis() < expiresAt
    }

    fun getTrialDaysRemaining(
        trialStartedAt: Timestamp?,
        trialValue: Long,
        trialUnit: String
    ): Long {
        val expiresAt = getTrialExpireTime(trialStartedAt, trialValue, trialUnit) ?: return 0
        val remaining = expiresAt - System.currentTimeMillis()
        // Rounds the remaining time up to whole days. 86_400_001 ms left gives (86_400_000 /
        // 86_400_000) + 1 = 2. Exactly 86_400_000 ms gives (86_399_999 / 86_400_000) + 1 = 1. Zero
        // or less gives 0.
        return if (remaining <= 0) 0 else (remaining - 1) / 86_400_000L + 1
    }

    private fun getTrialExpireTime(
        trialStartedAt: Timestamp?,
        trialValue: Long,
        trialUnit: String
    ): Long? {
        // A trial without a start time, or with a value of zero or less, has no expiry. Callers
        // then treat it as invalid, with 0 days left.
        if (trialStartedAt == null || trialValue <= 0) return null
        val startMillis = trialStartedAt.toDate().time
        // Only "MONTH", in any case, uses calendar months, so a trial starting on 31 January plus
        // 1 month ends on the last day of February. Any other unit, including "WEEK", is counted
        // as that many 24-hour days.
        return when (trialUnit.uppercase()) {
            "MONTH" -> Calendar.getInstance().apply {
                timeInMillis = startMillis
                add(Calendar.MONTH, trialValue.toInt())
            }.timeInMillis
            else -> startMillis + TimeUnit.DAYS.toMillis(trialValue)
        }
    }

    /**
     * Accepts Booleans, numbers and common strings. Numbers are truncated before the zero test, so
     * 0.5 becomes 0 and counts as false. A string such as " yes " is trimmed and matched without
     * regard to case. Any unrecognized value returns the caller's default.
     */
    private fun premiumBoolean(value: Any?, default: Boolean = false): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().uppercase()) {
                "1", "TRUE", "ON", "YES" -> true
                "0", "FALSE", "OFF", "NO" -> false
                else -> default
            }
            else -> default
        }

    /**
     * Trimming and upper-casing with Locale.ROOT makes " ab12 " and "AB12" map to the same license
     * document on every device locale.
     */
    private fun canonicalDeviceId(): String =
        DeviceManager.getDeviceCode(FirebaseApp.getInstance().applicationContext)
            .trim()
            .uppercase(Locale.ROOT)

    companion object {
        private const val CACHE_TTL_MS = 60_000L
        @Volatile private var cachedPremiumConfig: PremiumConfig? = null
        @Volatile private var cachedPremiumConfigAt: Long = 0L
        @Volatile private var cachedDeviceLicense: DeviceLicense? = null
        @Volatile private var cachedDeviceLicenseId: String = ""
        @Volatile private var cachedDeviceLicenseAt: Long = 0L
        // Resets both caches and their timestamps, so the next call of each fetch method reads
        // from Firestore even without forceRefresh.
        fun clearMobileFirestoreCache() {
            cachedPremiumConfig = null
            cachedPremiumConfigAt = 0L
            cachedDeviceLicense = null
            cachedDeviceLicenseId = ""
            cachedDeviceLicenseAt = 0L
        }
    }
}
