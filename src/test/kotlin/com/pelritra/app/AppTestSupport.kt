package com.pelritra.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Starts the app the way Android does (FirebaseInitProvider, then MainActivity) and talks to it the
 * way the page does: messages through the "ipc" JavaScript interface, answers read back from the
 * WebView. Robolectric keeps the app's singletons between tests, so they are reset here.
 */
abstract class AppTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: RustWebView
        get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RustWebView
    private var callId = 0L

    @Before
    fun startFirebase() {
        // installed by hand (no store): the install source Android would report for a sideload
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.pelritra.app.firebaseinitprovider")
    }

    @After
    fun resetSingletons() {
        FirebaseApp.clearInstancesForTest()
        for (name in listOf("appContext", "analytics", "crashlytics", "defaultEnabledCache")) {
            AnalyticsTracker::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AnalyticsTracker::class.java.getDeclaredField("syncScheduled").apply { isAccessible = true }.set(null, false)
        ReminderPlugin.instance = null
        ReminderPlugin.pendingIntent = null
        ReminderPlugin.reminderPending = false
        ReminderPlugin.systemBarThemeFromWeb = false
        ReminderPlugin.systemBarDark = false
        ReminderPlugin.permissionRequestSource = "unknown"
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The last script the app ran in the page. */
    val lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

    /** Sends one command as the page does; its answer comes back as [reply]. */
    fun send(cmd: String, args: JSONObject = JSONObject()): Long {
        val ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
        ipc.postMessage(JSONObject().put("id", ++callId).put("plugin", "ReminderPlugin").put("cmd", cmd).put("args", args).toString())
        idle()
        return callId
    }

    /** The page's answer {id, ok, data | error} to call [id]. */
    fun reply(id: Long): JSONObject {
        val answer = JSONObject(lastScript!!.removePrefix("window.__ipcReply(").removeSuffix(");"))
        check(answer.getLong("id") == id) { "no answer to call $id" }
        return answer
    }

    fun call(cmd: String, args: JSONObject = JSONObject()): JSONObject = reply(send(cmd, args))

    fun prefs(name: String = "shui_reminder") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun dataFile(name: String) = File(app.dataDir, name)

    /** Stores a reminder config as the page's schedule/saveConfig commands do. */
    fun storeConfig(alert: JSONObject = JSONObject(), general: JSONObject = JSONObject()) {
        prefs().edit().putString("config", JSONObject().put("alert", alert).put("general", general).toString()).commit()
    }

    fun setLanguage(language: String) = dataFile("config_store.json").writeText(JSONObject().put("language", language).toString())
}
