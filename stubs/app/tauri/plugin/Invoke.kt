/*
 * Stand-in for the Tauri runtime's Invoke, which no registry serves: one command call from the
 * page. Its answer goes back through the plugin's WebView as window.__ipcReply({id, ok, data})
 * or window.__ipcReply({id, ok: false, error}), run on the main thread.
 */
package app.tauri.plugin

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

class Invoke(private val id: Long, private val webView: WebView, val args: JSObject) {

    fun resolve() = reply(JSONObject().put("ok", true))

    fun resolve(data: JSObject) = resolveObject(data)

    fun resolveObject(data: Any?) = reply(JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL))

    fun reject(message: String) = reply(JSONObject().put("ok", false).put("error", message))

    private fun reply(answer: JSONObject) {
        val script = "window.__ipcReply(${answer.put("id", id)});"
        Handler(Looper.getMainLooper()).post { webView.evaluateJavascript(script, null) }
    }
}
