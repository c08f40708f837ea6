/*
 * A WebViewClient subclass that overrides nothing, so every callback keeps its default behavior.
 */
package com.tv365.xvt.app

import android.webkit.WebViewClient

class WebViewClientStub : WebViewClient()
