/*
 * Drives MainActivity under Robolectric through AppTestSupport's launch, controller, call, send
 * and reply helpers. It checks what reaches the page as the last evaluated script, what lands in
 * preferences and what the activity starts. Commands travel from a page message through Rust.ipc
 * to a plugin's @Command method and answer through Invoke on the main thread, so replies are read
 * only after idling. Some tests feed results back into the activity, such as a permission answer
 * or a document pick, to reach the plugin's callbacks.
 */
package com.pelritra.app

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

/** Jobs 2-6 and 14-16: the shell's lifecycle calls and the page's calls through Ipc. */
@RunWith(RobolectricTestRunner::class)
class ShellTest : AppTestSupport() {

    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Script the page receives when a reminder tap needs checking.
     */
    private val checkReminder = "window.dispatchEvent(new Event('shui:check-reminder'));"
    /**
     * The intent a reminder notification opens MainActivity with.
     */
    private fun reminderTap() = Intent(app, MainActivity::class.java).putExtra("openReminder", true)
    /**
     * Window background colour; the cast assumes a plain ColorDrawable.
     */
    private fun background() = (activity.window.decorView.background as ColorDrawable).color

    @Test
    fun coldStartFromReminderTapReachesThePageOnce() {
        launch(reminderTap())
        // The pending flag is set during launch, before the page is told.
        assertTrue(ReminderPlugin.reminderPending)

        // Advancing the clock 900 ms and idling lets the delayed event reach the page; the open is
        // counted once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900))
        idle()
        assertEquals(checkReminder, lastScript)
        assertEquals(1L, prefs("shui_analytics").getLong("notif_opened_count", 0))

        // The flag is consumed: true on the first call, false after.
        assertEquals(true, call("consumePendingReminder").getJSONObject("data").getBoolean("pending"))
        assertEquals(false, call("consumePendingReminder").getJSONObject("data").getBoolean("pending"))
    }

    @Test
    fun newReminderIntentIsLoggedAndAnnounced() {
        launch()
        // A tap reaching a running activity takes the same path: event, pending flag and one
        // count.
        controller.newIntent(reminderTap())
        idle()

        assertEquals(checkReminder, lastScript)
        assertTrue(ReminderPlugin.reminderPending)
        assertEquals(1L, prefs("shui_analytics").getLong("notif_opened_count", 0))
    }

    @Test
    fun resumeResyncsChannelsAndTellsThePage() {
        launch()
        nm.createNotificationChannel(NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT))
        setLanguage("zh")

        controller.pause().resume()
        idle()

        // Resume deletes the default channel, rebuilds the reminder channel with its Chinese name,
        // then posts the foreground event.
        assertEquals(null, nm.getNotificationChannel("default"))
        assertEquals("喝水提醒", nm.getNotificationChannel(ReminderScheduler.CHANNEL_ID).name)
        assertEquals("window.dispatchEvent(new Event('shui:foreground'));", lastScript)
    }

    @Test
    fun permissionAnswerIsLoggedWithItsSourceThenReset() {
        launch()
        // The request remembers its source and counts the ask in prefs.
        call("requestNotificationPermission", JSONObject().put("source", "onboarding"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(MainActivity.REQUEST_NOTIFICATION_PERMISSION, request.requestCode)
        assertEquals("onboarding", ReminderPlugin.permissionRequestSource)
        assertEquals(1, prefs().getInt(ReminderPlugin.KEY_NOTIFICATION_ASKED, 0))

        // Feeding back a denial resets the source to unknown; the permission asked for is
        // POST_NOTIFICATIONS.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("unknown", ReminderPlugin.permissionRequestSource)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0])
    }

    @Test
    fun nightModeFollowsTheSystemUntilThePageSetsThePalette() {
        launch()
        val night = Configuration(activity.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        }
        // Night mode alone switches the surface to dark.
        controller.configurationChange(night)
        assertEquals(ContextCompat.getColor(app, R.color.shui_surface_dark), background())

        // Once the page sets a light theme, a later night change no longer overrides it.
        assertTrue(call("setSystemBarTheme", JSONObject().put("dark", false)).getBoolean("ok"))
        assertEquals(ContextCompat.getColor(app, R.color.shui_surface_light), background())
        controller.configurationChange(night)
        assertEquals(ContextCompat.getColor(app, R.color.shui_surface_light), background())
    }

    @Test
    fun pageMessagesReachRustWithThePageUrl() {
        launch()
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("http://tauri.localhost/settings")
        idle()

        assertTrue(call("nextReminder").getBoolean("ok"))
        // Rust.ipc logs each routed call under Tauri/Rust as plugin.command, with the WebView's
        // URL.
        assertTrue(ShadowLog.getLogsForTag("Tauri/Rust").any { it.msg == "ipc from http://tauri.localhost/settings: ReminderPlugin.nextReminder" })
    }

    @Test
    fun shareFileOpensTheShareSheetOrRejectsAMissingFile() {
        launch()
        val file = File(app.filesDir, "backup.json").apply { writeText("{}") }

        // Sharing an existing file starts a chooser wrapping an intent whose stream URI has the
        // app's FileProvider authority.
        assertTrue(call("shareFile", JSONObject().put("path", file.path).put("mime", "application/json")).getBoolean("ok"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.pelritra.app.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        // A missing file is rejected with a Chinese error text.
        val missing = call("shareFile", JSONObject().put("path", File(app.filesDir, "gone.json").path))
        assertEquals("要分享的文件不存在", missing.getString("error"))
    }

    @Test
    fun pickBackupCopiesThePickedFileOrGivesEmptyOnCancel() {
        launch()
        val picked = Uri.parse("content://com.android.providers.downloads/document/7")
        // Content the resolver returns for the picked URI.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream("{\"v\":1}".toByteArray()))

        // send returns the message id at once; the reply comes only after the picker result.
        val id = send("pickBackup")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // An OK result copies the URI's bytes into a file under cacheDir/imports, whose path is
        // the reply data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        val path = reply(id).getString("data")
        assertTrue(path.startsWith(File(app.cacheDir, "imports").path))
        assertEquals("{\"v\":1}", File(path).readText())

        // Cancelling resolves with an empty string rather than rejecting.
        val cancelled = send("pickBackup")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("", reply(cancelled).getString("data"))
    }
}
