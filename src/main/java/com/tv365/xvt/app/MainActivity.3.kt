package com.tv365.xvt.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.tv365.xvt.app.databinding.ActivityMainBinding
import com.tv365.xvt.app.player.TV365Player
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private var tv365Player: TV365Player? = null
    private var maintenanceDialogShown = false
    private var currentRadioUrl: String? = null
    private var currentRadioName: String = ""
    private var radioOverlay: RadioOverlayView? = null
    private val hideHandler = Handler(Looper.getMainLooper())

    // Làm mới luồng radio định kỳ khi đang phát radio.
    private val radioRefreshRunnable = object : Runnable {
        override fun run() {
            playRadio(currentRadioUrl, currentRadioName)
            scheduleRadioRefresh()
        }
    }

    // Đưa trang web về đầu, xoá mọi dịch chuyển còn sót lại.
    private fun restoreHomeWebViewScroll() {
        if (!isFinishing && !isDestroyed) {
            binding.webView.scrollTo(0, 0)
            binding.webView.evaluateJavascript(
                "try{window.scrollTo(0,0);document.documentElement.scrollTop=0;document.body.scrollTop=0;document.documentElement.style.marginTop='0px';document.body.style.marginTop='0px';document.documentElement.style.transform='translateY(0)';document.body.style.transform='translateY(0)';}catch(e){}",
                null
            )
            binding.webView.requestLayout()
        }
    }

    private fun scheduleRadioRefresh() {
        hideHandler.removeCallbacks(radioRefreshRunnable)
        if (!currentRadioUrl.isNullOrEmpty()) {
            hideHandler.postDelayed(radioRefreshRunnable, 60_000L)
        }
    }

    private fun setupWebView() {
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = true
            settings.userAgentString = "Dalvik/2.1.0 (Linux; U; Android 11)"
            settings.mediaPlaybackRequiresUserGesture = false
            settings.textZoom = 100
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.defaultFontSize = 16
            settings.defaultFixedFontSize = 13
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.setGeolocationEnabled(false)
            settings.databaseEnabled = true

            webChromeClient = object : WebChromeClient() {}

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    webPageReady = false
                    view?.evaluateJavascript(
                        """
                        (function(){
                          try {
                            const vnPos={coords:{latitude:16.0000,longitude:107.0000,accuracy:1,altitude:null,altitudeAccuracy:null,heading:null,speed:null},timestamp:Date.now()};
                            if (navigator.geolocation) {
                              navigator.geolocation.getCurrentPosition=function(ok,err,opt){ if(ok) ok(vnPos); };
                              navigator.geolocation.watchPosition=function(ok,err,opt){ if(ok) ok(vnPos); return 1; };
                              navigator.geolocation.clearWatch=function(){};
                            }
                            window.TV365_DEFAULT_COUNTRY='Việt Nam';
                            window.TV365_DEFAULT_LOCATION={latitude:16.0000,longitude:107.0000,country:'Việt Nam',city:'Việt Nam'};
                          } catch(e) {}
                        })();
                        """.trimIndent(),
                        null
                    )
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    applyHomeWebViewPosition()
                    webPageReady = true
                    notifyWebM3UReady()

                    // Push the premium entitlement and premium channels into the page.
                    pushMobilePremiumEntitlementToWeb()
                    pushMobilePremiumChannelsToWeb()
                    view?.evaluateJavascript(
                        """
                        (function(){
                          try {
                            window.TV365_DEFAULT_COUNTRY = 'Việt Nam';
                            window.TV365_DEFAULT_LOCATION = {
                              latitude: 16.0000,
                              longitude: 107.0000,
                              country: 'Việt Nam',
                              city: 'Việt Nam'
                            };
                            window.TV365_LOCATION_LOCKED = true;
                            window.TV365_DISABLE_GEOLOCATION = true;
                            if (navigator.geolocation) {
                              navigator.geolocation.getCurrentPosition = function(ok){
                                if (typeof ok === 'function') ok({coords:{latitude:16.0000,longitude:107.0000,accuracy:1},timestamp:Date.now()});
                              };
                              navigator.geolocation.watchPosition = function(ok){
                                if (typeof ok === 'function') ok({coords:{latitude:16.0000,longitude:107.0000,accuracy:1},timestamp:Date.now()});
                                return 1;
                              };
                              navigator.geolocation.clearWatch = function(){};
                            }
                            var loc = document.getElementById('locationWidget');
                            if (loc) loc.textContent = '🇻🇳 Việt Nam';
                          } catch(e) {}
                        })();
                        """.trimIndent(),
                        null
                    )
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                }
            }

            addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        }
    }

    private fun showBrightness(percent: Int) {
        val overlay = findViewById<View>(R.id.brightnessOverlay)
        overlay?.apply {
            alpha = 1f
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.icon)?.apply {
                visibility = View.VISIBLE
                text = "☀️"
            }
            findViewById<ProgressBar>(R.id.progressBrightness)?.apply {
                visibility = View.VISIBLE
                progress = percent.coerceIn(0, max)
            }
            findViewById<TextView>(R.id.valueBrightness)?.apply {
                visibility = View.VISIBLE
                text = "$percent%"
            }
            bringToFront()
        }
    }

    private fun showControls() {
        binding.btnMinimize.visibility = View.VISIBLE
        binding.btnMinimize.bringToFront()

        // Nút chất lượng chỉ hiện khi player đang chạy
        if (binding.media3Container.visibility == View.VISIBLE) {
            binding.btnMedia3Quality.visibility = View.VISIBLE
            binding.btnMedia3Quality.bringToFront()

            // Chỉ điện thoại nhỏ mới hiện nút tỷ lệ, và không hiện khi đang phát radio.
            val shouldShowPhoneRatioButton = resources.configuration.smallestScreenWidthDp < 600 && currentRadioUrl == null
            binding.btnAspectRatio.visibility = if (shouldShowPhoneRatioButton) View.VISIBLE else View.GONE
            binding.btnAspectRatio.bringToFront()

            binding.btnPrevChannel.visibility = View.VISIBLE
            binding.btnNextChannel.visibility = View.VISIBLE
            binding.btnPrevChannel.bringToFront()
            binding.btnNextChannel.bringToFront()
            hideMedia3PreviousNextButtons()
        } else {
            binding.btnMedia3Quality.visibility = View.GONE
            binding.btnAspectRatio.visibility = View.GONE
        }

        resetHideTimer()
    }

    private var webPageReady = false

    private fun showStartupNotification(title: String, message: String) {
        if (isFinishing || isDestroyed) return

        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(22).toFloat()
                setColor(Color.rgb(28, 43, 68))
                setStroke(dp(1), Color.rgb(75, 125, 190))
            }
        }

        val titleView = TextView(this).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(12))
        }

        val messageView = TextView(this).apply {
            text = message
            setTextColor(Color.rgb(235, 242, 250))
            textSize = 17f
            gravity = Gravity.CENTER
            setLineSpacing(dp(2).toFloat(), 1.05f)
            setPadding(dp(4), dp(4), dp(4), dp(18))
        }

        val okButton = TextView(this).apply {
            text = "ĐÓNG"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setPadding(dp(20), dp(12), dp(20), dp(12))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                setColor(Color.rgb(238, 126, 32))
            }
        }

        content.addView(titleView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        content.addView(messageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        content.addView(okButton, LinearLayout.LayoutParams(
            dp(120),
            dp(48)
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val dialog = AlertDialog.Builder(this)
            .setView(content)
            .setCancelable(false)
            .show()

        okButton.setOnClickListener {
            dialog.dismiss()
            finishAffinity()
            finishAndRemoveTask()
        }

        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.72f }
            val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        okButton.requestFocus()
    }

    private fun showMaintenanceDialog() {
        if (maintenanceDialogShown || isFinishing || isDestroyed) return
        maintenanceDialogShown = true

        runOnUiThread {
            val density = resources.displayMetrics.density
            fun dp(value: Int) = (value * density).toInt()

            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(22), dp(24), dp(20))
                background = GradientDrawable().apply {
                    cornerRadius = dp(22).toFloat()
                    setColor(Color.rgb(18, 31, 49))
                    setStroke(dp(1), Color.rgb(90, 135, 190))
                }
            }

            val titleView = TextView(this).apply {
                text = "⚠️  MÁY CHỦ ĐANG BẢO TRÌ"
                setTextColor(Color.WHITE)
                textSize = 19f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
            }

            val messageView = TextView(this).apply {
                text = "Máy chủ đang bảo trì kênh"
                setTextColor(Color.rgb(225, 235, 245))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, dp(14), 0, dp(18))
            }

            val okButton = TextView(this).apply {
                text = "ĐÓNG"
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    cornerRadius = dp(13).toFloat()
                    setColor(Color.rgb(45, 118, 205))
                }
                isClickable = true
                isFocusable = true
                setPadding(dp(30), dp(12), dp(30), dp(12))
            }

            content.addView(titleView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            content.addView(messageView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            content.addView(okButton, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))

            val dialog = AlertDialog.Builder(this)
                .setView(content)
                .setCancelable(false)
                .create()

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setOnShowListener {
                dialog.window?.setLayout(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            dialog.show()

            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            okButton.setOnClickListener {
                dialog.dismiss()

                // Bấm ĐÓNG là thoát app, không chỉ đóng hộp thoại.
                finishAffinity()
                exitProcess(0)
            }
        }
    }

    private fun showQualityDialog() {
        resetHideTimer()
        val qualities = tv365Player?.getAvailableQualities() ?: emptyList()
        val options = arrayListOf("AUTO").apply { addAll(qualities) }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Chọn chất lượng")
            .setItems(options) { _, which ->
                // Mục đầu tiên là AUTO (-1), các mục khác là số dòng, ví dụ "720p".
                val quality = if (which == 0) -1 else options[which].replace("p", "").toIntOrNull() ?: 0
                tv365Player?.setQuality(quality)
                binding.btnMedia3Quality.text = options[which]
                resetHideTimer()
            }
            .create()
            .show()
    }

    private fun showRadioOverlay(station: String) {
        currentRadioName = if (station.isBlank()) "Radio" else station
        val overlay = RadioOverlayView(this, currentRadioName)
        radioOverlay = overlay
        binding.media3Container.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        overlay.bringToFront()
        binding.btnAspectRatio.visibility = View.GONE
        binding.btnMinimize.bringToFront()
        binding.btnMedia3Quality.bringToFront()
    }
}
