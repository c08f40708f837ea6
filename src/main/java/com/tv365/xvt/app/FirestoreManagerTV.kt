/*
 * Decides whether a TV device may play content by combining a shared premium configuration
 * document with a per-device license document in Firestore, and delivers a TVAccessResult through
 * a callback. checkAccessTV drives the flow: it loads the config, then loads or creates the
 * device's license, then checks the rules in a fixed order and reports the first one that applies.
 * The config and the licenses are cached in the companion object for ten minutes, so every
 * instance shares them. The invalidate methods or a pushed snapshot replace these cached entries.
 * Results arrive asynchronously on the Firestore listeners, and a failed read or write yields a
 * denied result rather than an error.
 */
package com.tv365.xvt.app

import android.os.SystemClock
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FirestoreManagerTV {
    private val db = FirebaseFirestore.getInstance()

    /**
     * The first matching rule wins: a blocked license is denied even when freeAll is on, and an
     * active unexpired license grants premium even when freeTV would not.
     */
    fun checkAccessTV(deviceId: String, forceRefresh: Boolean = true, callback: (TVAccessResult) -> Unit) {
        if (forceRefresh) invalidateTVAccessCache(deviceId)
        // Both lookups below pass forceRefresh = true, so the server is read whatever this flag
        // says. The flag only decides whether cached entries are dropped first.
        getPremiumConfigTV(forceRefresh = true) { config ->
            if (config == null) {
                // A missing config document or a failed read denies access without marking the
                // device blocked.
                callback(TVAccessResult(allowed = false, blocked = false, trialValid = false))
                return@getPremiumConfigTV
            }
            // The current trial length and unit are passed so that a newly created license stores
            // them at creation time.
            getOrCreateTVDevice(
                deviceId = deviceId,
                forceRefresh = true,
                trialValueAtStart = config.trialTVValue,
                trialUnitAtStart = config.trialTVUnit
            ) { license ->
                if (license == null) {
                    callback(TVAccessResult(allowed = false, blocked = false, trialValid = false, premiumAllowed = false))
                    return@getOrCreateTVDevice
                }

                if (license.blocked) {
                    // blockReason is passed through as stored and may be null.
                    callback(TVAccessResult(allowed = false, blocked = true, trialValid = false, premiumAllowed = false, blockReason = license.blockReason))
                    return@getOrCreateTVDevice
                }

                if (config.freeAll) {
                    callback(TVAccessResult(allowed = true, blocked = false, trialValid = false, premiumAllowed = true))
                    return@getOrCreateTVDevice
                }

                val freePremiumTV = config.freePremiumTV

                if (license.active) {
                    val expiresAt = license.expiresAt
                    // A paid license with no expiresAt never expires. Once expiresAt has passed,
                    // the free and trial rules below still get a chance.
                    if (expiresAt == null || System.currentTimeMillis() < expiresAt.toDate().time) {
                        callback(TVAccessResult(allowed = true, blocked = false, trialValid = false, premiumAllowed = true))
                        return@getOrCreateTVDevice
                    }
                }

                if (config.freeTV) {
                    // Free TV lets the device in, but premium access follows the separate
                    // premiumGlobalTV setting.
                    callback(TVAccessResult(allowed = true, blocked = false, trialValid = false, premiumAllowed = freePremiumTV))
                    return@getOrCreateTVDevice
                }

                if (config.trialTVEnabled) {
                    // Values stored on the license take priority, so a later change to the
                    // config's trial length leaves an existing device's trial as it was. The
                    // config values are used only for licenses that lack them.
                    val trialValue = license.trialValueAtStart ?: config.trialTVValue
                    val trialUnit = license.trialUnitAtStart ?: config.trialTVUnit
                    if (isTrialValidTV(license.trialStartedAt, trialValue, trialUnit)) {
                        val daysRemaining = getTrialDaysRemainingTV(license.trialStartedAt, trialValue, trialUnit)
                        callback(TVAccessResult(allowed = true, blocked = false, trialValid = true, premiumAllowed = freePremiumTV, trialDaysRemaining = daysRemaining))
                        return@getOrCreateTVDevice
                    }
                }

                // Access is denied when the trial is disabled, has expired or never started.
                // premiumAllowed still reports the global setting.
                callback(TVAccessResult(allowed = false, blocked = false, trialValid = false, premiumAllowed = freePremiumTV))
            }
        }
    }

    /**
     * Returns the cached config only within the ten-minute TTL and makes no network call. Null
     * means the caller has to fetch.
     */
    fun getCachedPremiumConfigTV(): TVPremiumConfig? =
        cachedConfig?.takeIf { SystemClock.elapsedRealtime() - cachedConfigAt <= CACHE_TTL_MS }

    fun invalidateTVAccessCache(deviceId: String) {
        invalidateTVConfigCache()
        invalidateTVLicenseCache(deviceId)
    }

    fun invalidateTVConfigCache() {
        cachedConfig = null
        cachedConfigAt = 0
    }

    fun invalidateTVLicenseCache(deviceId: String) {
        synchronized(licenseCache) { licenseCache.remove(deviceId) }
    }

    /**
     * Refreshes the cache from a document the caller already holds, with no extra read. A missing
     * document leaves the existing cache untouched.
     */
    fun updatePremiumConfigCacheFromSnapshot(snapshot: DocumentSnapshot) {
        val config = parsePremiumConfigTV(snapshot) ?: return
        cachedConfig = config
        cachedConfigAt = SystemClock.elapsedRealtime()
    }

    /**
     * Serves the cache only when not forcing and the entry is under ten minutes old. Otherwise it
     * reads premium_config/system.
     */
    private fun getPremiumConfigTV(forceRefresh: Boolean = false, callback: (TVPremiumConfig?) -> Unit) {
        cachedConfig?.let { cached ->
            val fresh = SystemClock.elapsedRealtime() - cachedConfigAt <= CACHE_TTL_MS
            if (!forceRefresh && fresh) {
                return callback(cached)
            }
        }

        // Source.SERVER bypasses Firestore's local cache, while the plain get() may answer from
        // its offline cache.
        db.collection("premium_config").document("system")
            .let { doc ->
                (if (forceRefresh) doc.get(Source.SERVER) else doc.get())
                    .addOnSuccessListener { snapshot ->
                        val config = parsePremiumConfigTV(snapshot)
                        // A missing document yields null, which is passed on but not cached, so
                        // the previously cached config stays.
                        if (config != null) {
                            cachedConfig = config
                            cachedConfigAt = SystemClock.elapsedRealtime()
                        }
                        callback(config)
                    }
                    .addOnFailureListener { callback(null) }
            }
    }

    /**
     * Loads the license keyed by deviceId and creates it with a started trial when absent. The
     * callback gets null on any failed read or write.
     */
    private fun getOrCreateTVDevice(
        deviceId: String,
        forceRefresh: Boolean = false,
        trialValueAtStart: Long,
        trialUnitAtStart: String,
        callback: (TVDeviceLicense?) -> Unit
    ) {
        if (!forceRefresh) {
            // An expired cache entry counts as a miss and falls through to Firestore.
            getCachedLicense(deviceId)?.let { callback(it); return }
        }

        val ref = db.collection("licenses").document(deviceId)
        (if (forceRefresh) ref.get(Source.SERVER) else ref.get())
            .addOnSuccessListener { snapshot ->
                if (snapshot.exists()) {
                    // Absent fields default to not active and not blocked. Timestamps, the reason
                    // and the trial fields stay null.
                    val license = TVDeviceLicense(
                        deviceId = deviceId,
                        active = snapshot.getBoolean("active") ?: false,
                        blocked = snapshot.getBoolean("blocked") ?: false,
                        trialStartedAt = snapshot.getTimestamp("trialStartedAt"),
                        expiresAt = snapshot.getTimestamp("expiresAt"),
                        blockReason = snapshot.getString("blockReason"),
                        trialValueAtStart = snapshot.getLong("trialValueAtStart"),
                        trialUnitAtStart = snapshot.getString("trialUnitAtStart")
                    )
                    putCachedLicense(deviceId, license)
                    callback(license)
                } else {
                    // New device: the trial starts at the server's timestamp
                    ref.set(
                        hashMapOf(
                            "deviceId" to deviceId,
                            "active" to false,
                            "blocked" to false,
                            "trialStartedAt" to FieldValue.serverTimestamp(),
                            "trialValueAtStart" to trialValueAtStart,
                            "trialUnitAtStart" to trialUnitAtStart
                        )
                    )
                        .addOnSuccessListener {
                            // Reads the new document back from the server because the server
                            // timestamp is resolved only there, and the trial checks need the real
                            // trialStartedAt.
                            ref.get(Source.SERVER)
                                .addOnSuccessListener { created ->
                                    val license = TVDeviceLicense(
                                        deviceId = deviceId,
                                        active = false,
                                        blocked = created.getBoolean("blocked") ?: false,
                                        trialStartedAt = created.getTimestamp("trialStartedAt"),
                                        expiresAt = null,
                                        blockReason = null,
                                        trialValueAtStart = created.getLong("trialValueAtStart"),
                                        trialUnitAtStart = created.getString("trialUnitAtStart")
                                    )
                                    putCachedLicense(deviceId, license)
                                    callback(license)
                                }
                                .addOnFailureListener { callback(null) }
                        }
                        .addOnFailureListener { callback(null) }
                }
            }
            .addOnFailureListener { callback(null) }
    }

    /** @return số ngày còn lại (>=1 hiển thị), 0 = hết hạn */
    private fun getTrialDaysRemainingTV(startedAt: Timestamp?, value: Long, unit: String?): Long {
        // Rounds up to whole days: 1 ms left gives (0 / 86_400_000) + 1 = 1, exactly 86_400_000 ms
        // gives 1, and 86_400_001 ms gives 2.
        val expireAt = getTrialExpireTimeTV(startedAt, value, unit) ?: return 0L
        val remainingMs = expireAt - System.currentTimeMillis()
        return if (remainingMs <= 0) 0L else ((remainingMs - 1L) / 86_400_000L) + 1L
    }

    private fun getTrialExpireTimeTV(startedAt: Timestamp?, value: Long, unit: String?): Long? {
        // A missing start or a length of zero or less means there is no expiry, which the callers
        // treat as no valid trial.
        startedAt ?: return null
        if (value <= 0) return null
        val startMs = startedAt.toDate().time
        // Only MONTH, in any letter case, counts calendar months. Null or any other unit counts
        // days, so a value of 30 adds 2_592_000_000 ms.
        return if (unit.equals("MONTH", ignoreCase = true)) {
            // Calendar arithmetic uses the device's default time zone and clamps the day to the
            // target month's length.
            Calendar.getInstance().apply {
                timeInMillis = startMs
                add(Calendar.MONTH, value.toInt())
            }.timeInMillis
        } else {
            startMs + TimeUnit.DAYS.toMillis(value)
        }
    }

    /**
     * This is an inverted reading: a false-like premiumGlobalTV value (false, 0, "off", "no")
     * makes premium free, so the number 0 gives true. True-like, unknown or missing values give
     * false.
     */
    private fun isGlobalTVFree(value: Any?): Boolean =
        when (value) {
            is Boolean -> !value
            is Number -> value.toInt() == 0
            is String -> when (value.trim().lowercase()) {
                "false", "off", "no", "0" -> true
                "true", "on", "yes", "1" -> false
                else -> false
            }
            else -> false
        }

    private fun isTrialValidTV(startedAt: Timestamp?, value: Long, unit: String?): Boolean {
        // A trial is valid strictly before its expiry instant.
        val expireAt = getTrialExpireTimeTV(startedAt, value, unit) ?: return false
        return System.currentTimeMillis() < expireAt
    }

    private fun parsePremiumConfigTV(snapshot: DocumentSnapshot): TVPremiumConfig? {
        // A missing config document yields null, which checkAccessTV turns into a denied result.
        if (!snapshot.exists()) return null
        // Missing or blank notification strings fall back to the built-in texts. The trial
        // settings fall back from the TV keys to the general keys: trialTVValue, then trialValue,
        // then trialDays, then 30, and trialTVUnit, then trialUnit, then "DAY". trialTVEnabled
        // reads its own key when present and otherwise uses trialEnabled, which defaults to true.
        return TVPremiumConfig(
            premiumTV = premiumConfigBoolean(snapshot.get("premiumTV"), default = true),
            freeAll = premiumConfigBoolean(snapshot.get("freeAll"), false),
            freePremiumTV = isGlobalTVFree(snapshot.get("premiumGlobalTV")),
            freeTV = premiumConfigBoolean(snapshot.get("freeTV"), false),
            notificationTV = premiumConfigBoolean(snapshot.get("notificationTV"), false),
            notificationTVTitle = snapshot.getString("notificationTVTitle")?.ifBlank { null } ?: "📺 TV365 TIVI 📺 - 🔔 THÔNG BÁO 🔔",
            notificationTVMessage = snapshot.getString("notificationTVMessage")?.ifBlank { null }
                ?: "🔧 Hệ Thống Tivi Đang Bảo Trì Nâng Cấp 🔧\n\n⏳ Bạn Vui Lòng Quay Lại Sau ⏳",
            trialEnabled = premiumConfigBoolean(snapshot.get("trialEnabled"), default = true),
            trialDays = snapshot.getLong("trialDays") ?: 30L,
            trialTVEnabled = if (snapshot.contains("trialTVEnabled")) premiumConfigBoolean(snapshot.get("trialTVEnabled"), false) else premiumConfigBoolean(snapshot.get("trialEnabled"), default = true),
            trialTVDays = snapshot.getLong("trialTVDays") ?: (snapshot.getLong("trialDays") ?: 30L),
            trialTVValue = snapshot.getLong("trialTVValue") ?: (snapshot.getLong("trialValue") ?: (snapshot.getLong("trialDays") ?: 30L)),
            trialTVUnit = snapshot.getString("trialTVUnit") ?: (snapshot.getString("trialUnit") ?: "DAY")
        )
    }

    /**
     * A number is true only when its integer part is 1, so 2 reads as false and 1.5 as true. Null,
     * other types and unknown strings give the default.
     */
    private fun premiumConfigBoolean(value: Any?, default: Boolean): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toInt() == 1
            is String -> when (value.trim().lowercase()) {
                "true", "yes", "on", "1" -> true
                "false", "no", "off", "0" -> false
                else -> default
            }
            else -> default
        }

    companion object {
        /**
         * Ten minutes, shared by the config cache and the license cache.
         */
        private const val CACHE_TTL_MS = 600_000L

        @Volatile private var cachedConfig: TVPremiumConfig? = null
        @Volatile private var cachedConfigAt = 0L
        /**
         * Maps deviceId to the pair (elapsedRealtime when stored, license). Stale entries are
         * ignored on read but stay in the map until replaced or removed.
         */
        private val licenseCache = mutableMapOf<String, Pair<Long, TVDeviceLicense>>()

        @Synchronized
        private fun getCachedLicense(deviceId: String): TVDeviceLicense? {
            val entry = licenseCache[deviceId] ?: return null
            // Ages are measured with elapsedRealtime, so changing the device clock neither extends
            // nor shortens the TTL.
            return if (SystemClock.elapsedRealtime() - entry.first <= CACHE_TTL_MS) entry.second else null
        }

        @Synchronized
        private fun putCachedLicense(deviceId: String, license: TVDeviceLicense) {
            licenseCache[deviceId] = SystemClock.elapsedRealtime() to license
        }
    }
}
