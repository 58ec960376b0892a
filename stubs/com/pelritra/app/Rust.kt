/*
 * Stand-in for the Rust core that the app's Tauri build links in behind `Rust`; no registry serves
 * it. ipc takes a page message in this project's small JSON format,
 * {"id": 1, "plugin": "ReminderPlugin", "cmd": "schedule", "args": {...}}, and runs that @Command
 * method of the plugin loaded into the sending WebView; the Invoke answers the page.
 */
package com.pelritra.app

import android.util.Log
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

object Rust {
    private const val TAG = "Tauri/Rust"

    fun ipc(webViewId: Int, url: String, message: String) {
        val call = try {
            JSONObject(message)
        } catch (e: Exception) {
            Log.w(TAG, "ipc from $url: not a JSON message, dropped")
            return
        }
        val name = call.optString("plugin")
        val cmd = call.optString("cmd")
        Log.i(TAG, "ipc from $url: $name.$cmd")
        val plugin = Plugin.loaded["$webViewId/$name"]
        val webView = plugin?.hostWebView
        if (webView == null) {
            Log.w(TAG, "ipc from $url: no plugin $name in WebView $webViewId")
            return
        }
        val invoke = Invoke(call.optLong("id"), webView, JSObject(call.optJSONObject("args")?.toString() ?: "{}"))
        val command = plugin.javaClass.methods.firstOrNull {
            it.name == cmd && it.isAnnotationPresent(Command::class.java)
        }
        if (command == null) {
            invoke.reject("$name has no command $cmd")
            return
        }
        try {
            command.invoke(plugin, invoke)
        } catch (e: InvocationTargetException) {
            Log.w(TAG, "$name.$cmd failed", e.targetException)
            invoke.reject(e.targetException.message ?: e.targetException.toString())
        }
    }
}
