/*
 * Replaces the WebView class that the app's Tauri build generates: the page's WebView, whose view
 * id Ipc hands to Rust to name it.
 */
package com.pelritra.app

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class RustWebView(context: Context) : WebView(context) {
    init {
        id = View.generateViewId()
        settings.javaScriptEnabled = true
    }
}
