/*
 * Replaces the WebViewClient that the app's Tauri build generates: it follows the page's URL, which
 * Ipc reports with each message.
 */
package com.pelritra.app

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
    var currentUrl: String = "about:blank"
        private set

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl = url
        super.onPageStarted(view, url, favicon)
    }
}
