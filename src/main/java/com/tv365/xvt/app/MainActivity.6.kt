package com.tv365.xvt.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

class MainActivity : AppCompatActivity() {

    private val firestoreManager = FirestoreManager()
    private var rawM3UContent: String = ""
    private var premiumPlayRequestId: Long = 0L
    private var mobilePremiumEntitled: Boolean = false

    // ── AndroidBridge inner class ────────────────────────────────────────────
    inner class AndroidBridge {

        @JavascriptInterface
        fun playChannel(streamUrl: String, channelName: String? = null) {
            val requestId = ++premiumPlayRequestId
            val urlKey = streamUrl.trim()
            val premiumKey = normalizePremiumName(channelName.orEmpty())
            checkMobilePremiumForChannel(findM3UTvgId(urlKey), channelName, premiumKey, urlKey) { requiresPremium ->
                // A newer play request supersedes this one
                if (requestId != premiumPlayRequestId) return@checkMobilePremiumForChannel
                runOnUiThread {
                    if (requestId != premiumPlayRequestId) return@runOnUiThread
                    if (requiresPremium && !mobilePremiumEntitled) {
                        showMobilePremiumRequiredDialog(false, null)
                        return@runOnUiThread
                    }
                    startChannelPlayback(streamUrl, channelName, requestId)
                }
            }
        }

        @JavascriptInterface
        fun playChannelWithPremiumHint(streamUrl: String, channelName: String?, mobilePremiumHint: Boolean) {
            val requestId = ++premiumPlayRequestId
            if (mobilePremiumHint && !mobilePremiumEntitled) {
                runOnUiThread { showMobilePremiumRequiredDialog(false, null) }
                return
            }
            if (mobilePremiumHint) {
                runOnUiThread { startChannelPlayback(streamUrl, channelName, requestId) }
                return
            }

            val urlKey = streamUrl.trim()
            val premiumKey = normalizePremiumName(channelName.orEmpty())
            checkMobilePremiumForChannel(findM3UTvgId(urlKey), channelName, premiumKey, urlKey) { requiresPremium ->
                // A newer play request supersedes this one
                if (requestId != premiumPlayRequestId) return@checkMobilePremiumForChannel
                runOnUiThread {
                    if (requestId != premiumPlayRequestId) return@runOnUiThread
                    if (requiresPremium && !mobilePremiumEntitled) {
                        showMobilePremiumRequiredDialog(false, null)
                        return@runOnUiThread
                    }
                    startChannelPlayback(streamUrl, channelName, requestId)
                }
            }
        }

        private fun checkMobilePremiumForChannel(
            tvgId: String,
            channelName: String?,
            premiumKey: String,
            urlKey: String,
            callback: (Boolean) -> Unit
        ) {
            withPremiumChannels { docs ->
                // Without the premium list every channel is treated as premium
                if (docs == null) {
                    callback(true)
                    return@withPremiumChannels
                }

                if (tvgId.isNotEmpty()) {
                    val exactDoc = docs.firstOrNull { it.id.trim() == tvgId }
                    if (exactDoc != null) {
                        val required = premiumConfigBoolean(exactDoc.get("mobilePremium"))
                        Log.d("NOVAVIEW_PREMIUM", "Kênh=$channelName tvgId=$tvgId exactFirebase=${exactDoc.id} mobilePremium=$required")
                        callback(required)
                        return@withPremiumChannels
                    }
                }

                var required = false
                for (doc in docs) {
                    if (premiumConfigBoolean(doc.get("mobilePremium"))) {
                        val data = doc.data ?: emptyMap<String, Any?>()
                        val firestoreName = data["name"]?.toString()?.trim().orEmpty()
                        val firestoreUrl = data["url"]?.toString()?.trim().orEmpty()
                        val firestoreChannelUrl = data["channelUrl"]?.toString()?.trim().orEmpty()
                        val firestoreStreamUrl = data["streamUrl"]?.toString()?.trim().orEmpty()

                        val matchByName = premiumKey.isNotEmpty() && normalizePremiumName(firestoreName) == premiumKey
                        val matchByUrl = urlKey.isNotEmpty() && (firestoreUrl == urlKey || firestoreChannelUrl == urlKey || firestoreStreamUrl == urlKey)

                        if (matchByName || matchByUrl) {
                            required = true
                            break
                        }
                    }
                }

                Log.d("NOVAVIEW_PREMIUM", "Kênh=$channelName tvgId=$tvgId mobilePremium=$required")
                callback(required)
            }
        }

        private fun premiumConfigBoolean(value: Any?): Boolean {
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                is String -> value.trim().lowercase(Locale.ROOT) in setOf("1", "on", "yes", "true")
                else -> false
            }
        }

        private fun normalizePremiumName(name: String): String {
            if (name.isBlank()) return ""
            val normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
            val withoutMarks = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
                .matcher(normalized)
                .replaceAll("")
            return withoutMarks
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9]+"), "")
        }

        private fun checkPurchasedMobilePremium(callback: (AccessResult) -> Unit) {
            val deviceCode = getMobileDeviceCode()
            if (deviceCode.isBlank()) {
                callback(AccessResult(hasAccess = false, blocked = false, reason = "Không xác định được thiết bị."))
                return
            }

            firestoreManager.getOrCreateDevice(deviceCode, false) { license ->
                if (license == null) {
                    callback(AccessResult(hasAccess = false, blocked = false, reason = null))
                    return@getOrCreateDevice
                }

                if (license.blocked) {
                    callback(AccessResult(hasAccess = false, blocked = true, reason = license.blockReason))
                    return@getOrCreateDevice
                }

                if (!license.active) {
                    callback(AccessResult(hasAccess = false, blocked = false, reason = null))
                    return@getOrCreateDevice
                }

                val expiresAt = license.expiresAt
                val expired = expiresAt != null && System.currentTimeMillis() >= expiresAt.toDate().time
                callback(AccessResult(hasAccess = !expired, blocked = false, reason = null))
            }
        }

        private fun getMobileDeviceCode(): String {
            return DeviceManager.getDeviceCode(this@MainActivity).trim().uppercase(Locale.ROOT)
        }

        private fun isMobilePlatformFreeFromConfig(config: Map<String, Any?>): Boolean {
            val freeAll = premiumConfigBoolean(config["freeAll"])
            val freeMobile = premiumConfigBoolean(config["freeMobile"])
            val premiumGlobal = config["premiumGlobalMobile"]?.toString()?.trim()?.uppercase(Locale.ROOT)
            val globalOff = premiumGlobal == "OFF" || premiumGlobal == "FALSE" || premiumGlobal == "0"
            return freeAll || freeMobile || globalOff
        }

        private fun showMobilePremiumRequiredDialog(
            blocked: Boolean,
            reason: String?
        ) {
            if (isFinishing || isDestroyed) return

            val density = resources.displayMetrics.density
            fun dp(value: Int): Int = (value * density).toInt()

            val root = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(22), dp(20), dp(22), dp(18))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(22).toFloat()
                    setColor(Color.rgb(16, 27, 48))
                    setStroke(dp(2), Color.rgb(76, 132, 220))
                }
            }

            root.addView(TextView(this@MainActivity).apply {
                text = if (blocked) "🔒  PREMIUM BỊ KHÓA" else "🔒  MOBILE PREMIUM"
                setTextColor(Color.WHITE)
                textSize = 20f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            root.addView(View(this@MainActivity).apply {
                setBackgroundColor(Color.rgb(70, 105, 150))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(12)
                bottomMargin = dp(12)
            })

            root.addView(TextView(this@MainActivity).apply {
                text = if (blocked) {
                    "Thiết bị này đang bị khóa Premium." + if (!reason.isNullOrBlank()) "\n\nLý do: $reason" else ""
                } else {
                    "Kênh này yêu cầu Mobile Premium.\n\nVui lòng liên hệ NovaView để kích hoạt Premium."
                }
                setTextColor(Color.rgb(235, 242, 250))
                textSize = 15f
                gravity = Gravity.CENTER
                setLineSpacing(dp(2).toFloat(), 1.08f)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            if (!blocked) {
                root.addView(TextView(this@MainActivity).apply {
                    text = "🆔 ID THIẾT BỊ: ${getMobileDeviceCode()}"
                    setTextColor(Color.rgb(255, 220, 120))
                    textSize = 14f
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(0, dp(14), 0, 0)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

                val qrContainer = FrameLayout(this@MainActivity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dp(16).toFloat()
                        setColor(Color.WHITE)
                        setStroke(dp(1), Color.rgb(205, 220, 235))
                    }
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                }

                val qrImage = ImageView(this@MainActivity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(Color.WHITE)
                }

                qrContainer.addView(
                    qrImage,
                    FrameLayout.LayoutParams(dp(190), dp(190), Gravity.CENTER)
                )

                root.addView(qrContainer, LinearLayout.LayoutParams(dp(208), dp(208)).apply {
                    topMargin = dp(14)
                    bottomMargin = dp(8)
                })

                root.addView(TextView(this@MainActivity).apply {
                    text = "📱 Quét mã QR để liên hệ NovaView"
                    setTextColor(Color.rgb(190, 215, 240))
                    textSize = 13f
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

                // The QR bitmap is produced off the main thread and shown on the UI thread
                Thread {
                    val qrBitmap = QrCodeLoader.loadQr("https://contact.example/premium", 240)
                    runOnUiThread { qrImage.setImageBitmap(qrBitmap) }
                }.start()
            }

            root.addView(TextView(this@MainActivity).apply {
                text = "ĐÓNG"
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(13), dp(12), dp(13))
                background = GradientDrawable().apply {
                    cornerRadius = dp(13).toFloat()
                    setColor(Color.rgb(45, 118, 205))
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)).apply {
                topMargin = dp(14)
            })

            val dialog = AlertDialog.Builder(this@MainActivity)
                .setView(root)
                .setCancelable(true)
                .create()

            // The close button is the last child of the dialog layout
            (root.getChildAt(root.childCount - 1) as TextView).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()

            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.attributes = window.attributes.apply {
                    dimAmount = 0.78f
                }
                val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
                val height = LinearLayout.LayoutParams.WRAP_CONTENT
                window.setLayout(width, height)
            }
        }

        private fun findM3UTvgId(cleanUrl: String): String {
            // The tvg-id of the latest #EXTINF line belongs to the stream URL line after it
            var pendingTvgId = ""
            rawM3UContent.lineSequence().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.startsWith("#EXTINF", ignoreCase = true)) {
                    pendingTvgId = Regex("tvg-id=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                        .find(trimmed)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.trim()
                        .orEmpty()
                } else if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && trimmed == cleanUrl) {
                    return pendingTvgId
                }
            }
            return ""
        }

        @JavascriptInterface
        fun confirmExit() {
            runOnUiThread { finishAffinity() }
        }
    }
}
