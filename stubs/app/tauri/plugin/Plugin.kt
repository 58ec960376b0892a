/*
 * Stand-in for the Tauri runtime's plugin base class, which no registry serves. load registers
 * the plugin for the WebView it is given, so that the Rust stand-in can route the page's calls to
 * it; startActivityForResult launches through the activity's result registry and hands the result
 * to the named @ActivityCallback method.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.tauri.annotation.ActivityCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class Plugin(private val activity: Activity) {

    internal var hostWebView: WebView? = null

    open fun load(webView: WebView) {
        hostWebView = webView
        loaded["${webView.id}/${javaClass.simpleName}"] = this
    }

    open fun onNewIntent(intent: Intent) {}

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val callback = javaClass.methods.first {
            it.name == callbackName && it.isAnnotationPresent(ActivityCallback::class.java)
        }
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "tauri-result-${requests.incrementAndGet()}",
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            launcher?.unregister()
            callback.invoke(this, invoke, result)
        }
        launcher.launch(intent)
    }

    internal companion object {
        /** Loaded plugins by "<WebView id>/<class name>", the address a page message names. */
        val loaded = ConcurrentHashMap<String, Plugin>()
        private val requests = AtomicInteger()
    }
}
