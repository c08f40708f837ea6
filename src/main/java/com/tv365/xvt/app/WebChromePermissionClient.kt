/*
 * Refuses every web page permission request and every geolocation prompt. The geolocation refusal
 * is not remembered, so later requests are refused again.
 */
package com.tv365.xvt.app

import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

class WebChromePermissionClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        callback?.invoke(origin, false, false)
    }
}
