/*
 * Carries messages from page scripts in the WebView to Rust under the name "ipc". Where the web
 * message listener feature exists, each message comes with its origin. The reported URL is derived
 * from that origin, and the Rust call runs on one shared background thread. Otherwise the object
 * itself is exposed as a JavaScript interface, and postMessage forwards using the client's current
 * URL.
 */
package com.pelritra.app

import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executors

class Ipc(
  val webView: RustWebView,
  val webViewClient: RustWebViewClient
) {
    init {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                this.webView,
                "ipc",
                setOf("*")
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                var data: String?
                try {
                    // Reading the data can throw IllegalStateException; such a message is ignored.
                    data = message.data
                } catch (_: IllegalStateException) {
                    return@addWebMessageListener
                }

                if (data == null) {
                    return@addWebMessageListener
                }

                val requestUrl = requestUrl(sourceOrigin, isMainFrame)

                // The single-thread executor runs Rust calls one at a time, in arrival order, off
                // the listener's thread.
                dispatcher.execute {
                    Rust.ipc(this.webView.id, requestUrl, data)
                }
            }
        } else {
            this.webView.addJavascriptInterface(this, "ipc")
        }
    }

    @JavascriptInterface
    fun postMessage(message: String?) {
        if (message == null) {
            return
        }

        Rust.ipc(this.webView.id, this.webViewClient.currentUrl, message)
    }

    private fun requestUrl(sourceOrigin: Uri, isMainFrame: Boolean): String {
      if (sourceOrigin.host == null) {
        // an origin without a host (e.g. an opaque "null" origin) is reported as about:blank
        return "about:blank"
      }

      // Only main-frame messages may use the WebView's current URL, since a subframe's own URL is
      // not known here.
      val requestUri = if (isMainFrame) this.webView.url?.let { Uri.parse(it) } else null

      if (
        requestUri != null &&
        requestUri.scheme == sourceOrigin.scheme &&
        requestUri.host == sourceOrigin.host &&
        requestUri.port == sourceOrigin.port) {
        return requestUri.toString()
      } else {
        // otherwise build a new Uri from the origin with the root path
        return sourceOrigin.buildUpon().path("/").build().toString()
      }
    }

    companion object {
        /**
         * This executor lives in the companion, so all Ipc instances share one ordered queue.
         */
        private val dispatcher = Executors.newSingleThreadExecutor()
    }
}
