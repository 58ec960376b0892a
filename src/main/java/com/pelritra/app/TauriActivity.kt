/*
 * Replaces the activity that the app's Tauri build generates, whose Rust side would host the page.
 * It shows the page in a RustWebView joined to Ipc, creates the ReminderPlugin and loads it once
 * the subclass's onCreate has returned (so a reminder-tap intent held there reaches the page), and
 * hands new intents to the plugin.
 */
package com.pelritra.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

abstract class TauriActivity : ComponentActivity() {
    private lateinit var webView: RustWebView
    private lateinit var plugin: ReminderPlugin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val client = RustWebViewClient()
        webView = RustWebView(this)
        webView.webViewClient = client
        Ipc(webView, client)
        setContentView(webView)
        plugin = ReminderPlugin(this)
        webView.loadUrl(START_URL)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        plugin.load(webView)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        plugin.onNewIntent(intent)
    }

    private companion object {
        /** Where Tauri serves the app's own page on Android. */
        const val START_URL = "http://tauri.localhost/"
    }
}
