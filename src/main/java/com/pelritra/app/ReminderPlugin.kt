/*
 * Connects the web page to Android for the reminder feature. Each @Command method reads its
 * arguments from the Invoke and calls ReminderScheduler, ReminderReceiver, AnalyticsTracker or a
 * system settings screen, then answers with resolve or reject. An Intent that opens the app for a
 * reminder is parked in companion state by holdReminderIntent. Once load has a WebView, it is
 * announced to the page as the 'shui:check-reminder' event, and the page clears it with
 * consumePendingReminder. Reminder configuration is kept as JSON in the PREFS shared preferences.
 * The companion also remembers the bar theme the page chose, so applySystemBarTheme can reapply
 * it, and it exposes the newest plugin for notifyForeground and currentActivity.
 */
package com.pelritra.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONObject
import java.io.File

/**
 * The Activity given to the constructor serves as the Context for preferences, system services and
 * every startActivity call in the commands below.
 */
@TauriPlugin
class ReminderPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Null until load runs. The dispatch helpers use a safe call, so an event raised before then
     * is dropped, not queued. Queuing is handled separately through pendingIntent.
     */
    private var webView: WebView? = null

    init {
        // Publishing the object in the companion lets static callers such as deliverIntent and
        // notifyForeground reach it. A later construction replaces the earlier reference.
        instance = this
    }

    override fun load(webView: WebView) {
        super.load(webView)
        // Stored before the delayed replay below is posted, so that dispatchCheckReminder finds a
        // WebView when the replay fires.
        this.webView = webView

        // 延迟补发启动时暂存的提醒意图，前提是它还没有被消费或替换
        val pending = pendingIntent
        if (pending != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The check uses identity (===), so a newer Intent stored by holdReminderIntent
                // counts as a replacement even if it is equal in content, and the stale one is not
                // replayed.
                if (reminderPending && pendingIntent === pending) {
                    deliverIntent(pending)
                }
            }, 900L)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Every new Intent goes through deliverIntent. One without the openReminder extra changes
        // no state, but if a reminder is still pending it is announced again.
        deliverIntent(intent)
    }

    /**
     * Posted to the main looper because WebView calls belong on the UI thread. The event carries
     * no payload and the script result is ignored through the null callback.
     */
    private fun dispatchCheckReminder() {
        Handler(Looper.getMainLooper()).post {
            webView?.evaluateJavascript(
                "window.dispatchEvent(new Event('shui:check-reminder'));",
                null
            )
        }
    }

    /**
     * Same mechanism as dispatchCheckReminder but raises 'shui:foreground'. Being private, it is
     * reached only through notifyForeground in the companion.
     */
    private fun dispatchForeground() {
        Handler(Looper.getMainLooper()).post {
            webView?.evaluateJavascript(
                "window.dispatchEvent(new Event('shui:foreground'));",
                null
            )
        }
    }

    /**
     * Splits the anchor out of the arguments. anchorMs is read (0 when missing or not numeric) and
     * removed, so the JSON saved under KEY_CONFIG never contains it, and the value is returned to
     * the caller. args is changed in place, which is why schedule's log summary also lacks
     * anchorMs.
     */
    private fun storeConfig(args: JSONObject): Long {
        val anchorMs = args.optLong("anchorMs", 0L)
        args.remove("anchorMs")
        // apply() makes the new value visible to readers in this process at once and writes it to
        // disk later.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONFIG, args.toString())
            .apply()
        return anchorMs
    }

    @Command
    fun schedule(invoke: Invoke) {
        // Runs before the new config is stored and the next alarm is set, so it looks at the state
        // left by the previous schedule.
        ReminderScheduler.detectMissedAlarm(activity)
        // Re-parsing args into a new JSONObject lets storeConfig remove anchorMs without changing
        // the Invoke's own arguments.
        val args = JSONObject(invoke.args.toString())
        val anchorMs = storeConfig(args)
        // Only the first 400 characters are logged, so a large config cannot flood logcat.
        val configSummary = args.toString().take(400)
        Log.i("ShuiReminder", "收到 schedule 命令，配置=$configSummary")
        // A zero, negative or missing anchor becomes null. For example, anchorMs=0 leads to
        // scheduleNext(activity, null).
        val anchor = if (anchorMs > 0) anchorMs else null
        ReminderScheduler.scheduleNext(activity, anchor)
        invoke.resolve()
    }

    @Command
    fun saveConfig(invoke: Invoke) {
        // Persists the configuration the same way schedule does, but checks no missed alarm and
        // sets no alarm. Any anchorMs sent here is discarded.
        val args = JSONObject(invoke.args.toString())
        storeConfig(args)
        invoke.resolve()
    }

    @Command
    fun deliverReminder(invoke: Invoke) {
        // The page receives {mode} holding exactly the value that deliverForeground returns.
        val mode = ReminderScheduler.deliverForeground(activity)
        Log.i("ShuiReminder", "Rust 到点裁决结果=$mode")
        val result = JSObject()
        result.put("mode", mode)
        invoke.resolve(result)
    }

    @Command
    fun nextReminder(invoke: Invoke) {
        val info = JSObject()
        // nextAt and paused come from two separate reads of scheduler state, so they are not taken
        // together atomically.
        info.put("nextAt", ReminderScheduler.nextReminderAt(activity))
        info.put("paused", ReminderScheduler.isPaused(activity))
        invoke.resolve(info)
    }

    @Command
    fun cancel(invoke: Invoke) {
        ReminderScheduler.cancel(activity)
        invoke.resolve()
    }

    @Command
    fun showNotification(invoke: Invoke) {
        try {
            // Uses a fresh ReminderReceiver with the reason "test". Any exception becomes a
            // rejection that carries its message.
            ReminderReceiver().showNotification(activity, "test")
            invoke.resolve()
        } catch (err: Exception) {
            invoke.reject("发送通知失败：${err.message}")
        }
    }

    @Command
    fun showGoalNotification(invoke: Invoke) {
        try {
            val args = JSONObject(invoke.args.toString())
            // total and goal default to 0 when absent. A goal of 0 or less is rejected before any
            // notification, for example goal=0 rejects while goal=2000, total=2500 goes ahead.
            val totalMl = args.optLong("total", 0L)
            val goalMl = args.optLong("goal", 0L)
            if (goalMl <= 0) {
                invoke.reject("目标值无效，无法生成达标通知")
                return
            }
            // markGoalNotified runs only when showGoalNotification returns true, so a notification
            // that was not shown leaves the goal flag unset.
            if (ReminderReceiver().showGoalNotification(activity, totalMl, goalMl, "foreground_record")) {
                ReminderScheduler.markGoalNotified(activity)
            }
            invoke.resolve()
        } catch (err: Exception) {
            invoke.reject("发送达标通知失败：${err.message}")
        }
    }

    @Command
    fun openBatterySettings(invoke: Invoke) {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Always resolves {result} with one of five labels. An app that is already exempt gets the
        // general exemption list and reports "already", whether or not that screen opened.
        val result = if (pm?.isIgnoringBatteryOptimizations(activity.packageName) == true) {
            val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            if (settingsIntent.resolveActivity(activity.packageManager) != null) {
                try {
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(settingsIntent)
                } catch (_: Exception) {
                }
            }
            "already"
        } else {
            // For an app that is not exempt, three screens are tried in order: the direct
            // exemption request for this package, the exemption list, then the app's details page.
            val requestedIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            requestedIntent.data = Uri.parse("package:${activity.packageName}")
            val listIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            detailsIntent.data = Uri.parse("package:${activity.packageName}")

            // firstNotNullOfOrNull stops at the first intent that resolves and starts without
            // throwing. For example, if the request screen has no handler but the list does, the
            // result is "list". If none start, the result is "unavailable".
            listOf(
                "requested" to requestedIntent,
                "list" to listIntent,
                "details" to detailsIntent,
            ).firstNotNullOfOrNull { (label, intent) ->
                if (intent.resolveActivity(activity.packageManager) == null) {
                    null
                } else {
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        label
                    } catch (_: Exception) {
                        null
                    }
                }
            } ?: "unavailable"
        }

        invoke.resolve(JSObject().apply { put("result", result) })
    }

    @Command
    fun isBatteryOptimizationIgnored(invoke: Invoke) {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not exempt, because the comparison is against true.
        val granted = pm?.isIgnoringBatteryOptimizations(activity.packageName) == true
        invoke.resolve(JSObject().apply { put("granted", granted) })
    }

    @Command
    fun openNotificationSettings(invoke: Invoke) {
        openAppNotificationSettings()
        invoke.resolve()
    }

    /**
     * Tries the per-app notification screen (API 26+), then the app details page. It skips intents
     * that no activity resolves and starts that throw. It returns silently when neither opens, so
     * callers cannot tell the difference.
     */
    private fun openAppNotificationSettings() {
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                add(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    },
                )
            }
            add(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                },
            )
        }

        for (intent in candidates) {
            if (intent.resolveActivity(activity.packageManager) == null) {
                continue
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                return
            } catch (_: Exception) {
            }
        }
    }

    @Command
    fun openNotificationChannelSettings(invoke: Invoke) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = ReminderScheduler.channelId(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created first, so the channel settings screen is requested for a
            // channel that exists. If that start throws, or on API below 26, it falls back to the
            // app-level screens. The call resolves on every path.
            ReminderScheduler.ensureChannel(activity, manager, channelId)
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                activity.startActivity(intent)
                invoke.resolve()
                return
            } catch (_: Exception) {
            }
        }
        openAppNotificationSettings()
        invoke.resolve()
    }

    @Command
    fun getNotificationHealth(invoke: Invoke) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = ReminderScheduler.channelId(activity)
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.getNotificationChannel(channelId)
        } else {
            null
        }

        // -1 is reported when no channel is available, either because it is missing or because the
        // API is below 26.
        val importance = channel?.importance ?: -1
        val lockscreen = channel?.lockscreenVisibility ?: -1
        val soundOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing channel counts as having sound and vibration. Only an existing channel
            // with no sound, or with vibration off, is reported as false.
            channel == null || channel.sound != null
        } else {
            true
        }
        val vibrationOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel?.shouldVibrate() ?: true
        } else {
            true
        }
        // True only when a channel exists with importance from IMPORTANCE_MIN up to just below
        // IMPORTANCE_HIGH (1 to 3). With no channel, importance is -1 and this stays false.
        val downgraded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            importance >= NotificationManager.IMPORTANCE_MIN &&
            importance < NotificationManager.IMPORTANCE_HIGH

        val health = JSObject()
        health.put("channelId", channelId)
        health.put("channelExists", channel != null)
        health.put("channelImportance", importance)
        health.put("channelLockscreen", lockscreen)
        health.put("channelSound", soundOk)
        health.put("channelVibration", vibrationOk)
        health.put("channelDowngraded", downgraded)
        // Below API 26 there are no channels, so headsUp and lockscreenPublic are reported true.
        // On 26+ a missing channel gives -1, so both are false.
        health.put(
            "headsUp",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                importance >= NotificationManager.IMPORTANCE_HIGH,
        )
        health.put(
            "lockscreenPublic",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                lockscreen == NotificationCompat.VISIBILITY_PUBLIC,
        )
        health.put("notificationsEnabled", NotificationManagerCompat.from(activity).areNotificationsEnabled())
        health.put("soundEnabled", ReminderScheduler.isSoundEnabled(activity))
        val power = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val alarm = activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // canScheduleExactAlarms exists only from API 31, and earlier versions need no grant, so
        // true is reported there.
        health.put(
            "exactAlarm",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                (alarm?.canScheduleExactAlarms() == true),
        )
        health.put(
            "batteryIgnored",
            power?.isIgnoringBatteryOptimizations(activity.packageName) == true,
        )
        health.put("manufacturer", Build.MANUFACTURER ?: "")
        health.put("brand", Build.BRAND ?: "")
        health.put("sdkInt", Build.VERSION.SDK_INT)
        invoke.resolve(health)
    }

    @Command
    fun repairNotificationChannels(invoke: Invoke) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ReminderScheduler.repairChannels(activity, manager)
        Log.i("ShuiReminder", "已按 IMPORTANCE_HIGH + VISIBILITY_PUBLIC 重建提醒渠道")
        invoke.resolve()
    }

    @Command
    fun openAutoStartSettings(invoke: Invoke) {
        // Walks the candidates in order and stops at the first start that does not throw. There is
        // no resolveActivity check here, so an absent vendor screen is skipped only through its
        // exception.
        for (intent in autoStartIntents()) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                invoke.resolve()
                return
            } catch (_: Exception) {
                // 当前机型没有这个页面，尝试下一个
            }
        }

        // The app details page is the final fallback, and the command rejects only if that also
        // fails.
        if (!startApplicationDetails()) {
            invoke.reject("无法打开自启动设置，请手动进入系统设置 → 应用")
            return
        }
        invoke.resolve()
    }

    /**
     * Picks vendor component intents by substring tests on the lowercase "manufacturer brand"
     * string, so either field can match. The when branches are checked in order, so a device
     * matching several keyword sets gets only the first set. Devices that match none get only the
     * generic entries.
     */
    private fun autoStartIntents(): List<Intent> {
        val brand = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()

        val vendorIntents = when {
            listOf("oppo", "realme", "oneplus", "oplus", "coloros").any { brand.contains(it) } -> listOf(
                componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupManagerActivity",
                ),
                componentIntent(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity",
                ),
                componentIntent(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.permission.startup.StartupManagerActivity",
                ),
                componentIntent(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity",
                ),
                componentIntent(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupManagerActivity",
                ),
            )
            listOf("xiaomi", "redmi", "poco", "miui", "hyperos").any { brand.contains(it) } -> listOf(
                componentIntent(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
            )
            listOf("huawei", "honor").any { brand.contains(it) } -> listOf(
                componentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
                componentIntent(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
            )
            listOf("vivo", "iqoo").any { brand.contains(it) } -> listOf(
                componentIntent(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                ),
                componentIntent(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                ),
            )
            listOf("samsung").any { brand.contains(it) } -> listOf(
                componentIntent(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity",
                ),
            )
            else -> emptyList()
        }

        // The generic application-settings screens always come last, so vendor screens are tried
        // first.
        return vendorIntents + listOf(
            Intent(Settings.ACTION_APPLICATION_SETTINGS),
            Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
            Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS),
        )
    }

    /**
     * An explicit component intent with no action. Starting it throws when the component is absent
     * or cannot be started, and openAutoStartSettings catches that.
     */
    private fun componentIntent(pkg: String, cls: String): Intent {
        return Intent().setComponent(ComponentName(pkg, cls))
    }

    /**
     * Opens this app's details page and reports whether startActivity returned normally. It serves
     * as the last resort for openAutoStartSettings and as the whole of openAppSettings.
     */
    private fun startApplicationDetails(): Boolean {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${activity.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            activity.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    @Command
    fun getDiagnostics(invoke: Invoke) {
        // A snapshot for display: scheduler timestamps plus the device's power, alarm and
        // notification state. Each value is read on its own, and a missing service yields false or
        // -1.
        val power = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val alarm = activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications?.getNotificationChannel(ReminderScheduler.channelIdFor(activity, ReminderScheduler.CHANNEL_ID))
        } else null

        val result = JSObject()
        result.put("now", System.currentTimeMillis())
        result.put("nextAt", ReminderScheduler.nextReminderAt(activity))
        result.put("lastReminderAt", ReminderScheduler.lastReminderAt(activity))
        result.put("gapMinutes", ReminderScheduler.gapMinutes(activity))
        result.put(
            "exactAlarm",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm?.canScheduleExactAlarms() == true,
        )
        result.put(
            "batteryIgnored",
            power?.isIgnoringBatteryOptimizations(activity.packageName) == true,
        )
        // Read at call time, so these describe the device at the moment the request is made.
        result.put("dozing", power?.isDeviceIdleMode == true)
        result.put("interactive", power?.isInteractive == true)
        result.put(
            "notificationsEnabled",
            NotificationManagerCompat.from(activity).areNotificationsEnabled(),
        )
        result.put("channelImportance", channel?.importance ?: -1)
        result.put("missedAlarmAt", ReminderScheduler.missedAlarmAt(activity))
        result.put("alarmCleared", ReminderScheduler.alarmHandleWasCleared(activity))
        result.put("appVersion", appVersion())
        invoke.resolve(result)
    }

    @Command
    fun clearMissedAlarm(invoke: Invoke) {
        ReminderScheduler.clearMissedAlarm(activity)
        invoke.resolve()
    }

    /**
     * Returns "?" when versionName is null or the package lookup throws.
     */
    private fun appVersion(): String {
        return try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
    }

    @Command
    fun openAppSettings(invoke: Invoke) {
        if (!startApplicationDetails()) {
            invoke.reject("无法打开应用设置")
            return
        }
        invoke.resolve()
    }

    @Command
    fun consumePendingReminder(invoke: Invoke) {
        // Read-and-clear: the call reports whether a reminder was waiting and resets the flag, so
        // a second call returns false.
        val wasPending = reminderPending
        reminderPending = false
        if (wasPending) {
            // Clearing pendingIntent also makes the delayed replay in load skip it, because that
            // replay checks both the flag and the Intent's identity.
            pendingIntent = null
        }
        invoke.resolve(JSObject().apply { put("pending", wasPending) })
    }

    @Command
    fun shareFile(invoke: Invoke) {
        val args = invoke.args
        val path = args.optString("path", "")
        val mime = args.optString("mime", "application/octet-stream")
        val file = File(path)
        // An empty or nonexistent path is rejected before FileProvider is touched.
        if (path.isEmpty() || !file.exists()) {
            invoke.reject("要分享的文件不存在")
            return
        }

        try {
            val authority = "${activity.packageName}.fileprovider"
            // The authority must match a FileProvider declared for the app. getUriForFile throws
            // for files outside its configured paths, and the catch below turns that into a
            // rejection.
            val uri = FileProvider.getUriForFile(activity, authority, file)
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the app chosen in the share sheet open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooserTitle = if (AppLocale.isEnglish(activity)) "Share Shui file" else "分享 Shui 文件"
            val chooser = Intent.createChooser(sendIntent, chooserTitle)
            activity.startActivity(chooser)
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject("分享失败：${e.message}")
        }
    }

    @Command
    fun pickBackup(invoke: Invoke) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("application/json", "text/plain", "application/octet-stream"),
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }

        try {
            // The Invoke stays open until pickBackupResult, the callback named here, handles the
            // picker's result.
            startActivityForResult(invoke, intent, "pickBackupResult")
        } catch (e: Exception) {
            invoke.reject("无法打开系统文件选择器：${e.message}")
        }
    }

    @ActivityCallback
    fun pickBackupResult(invoke: Invoke, result: ActivityResult) {
        val uri = result.data?.data
        // Cancelling, or getting no URI, resolves with an empty string rather than rejecting, so
        // the page gets "nothing chosen" instead of an error.
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            invoke.resolveObject("")
            return
        }

        try {
            val importDir = File(activity.cacheDir, "imports").apply {
                mkdirs()
            }
            // The name uses a millisecond timestamp and always ends in .json, whatever the content
            // really is.
            val target = File(importDir, "shui-import-${System.currentTimeMillis()}.json")
            val input = activity.contentResolver.openInputStream(uri)
            if (input == null) {
                invoke.reject("无法读取所选文件")
                return
            }

            // use closes both streams even when copyTo throws.
            input.use { stream ->
                target.outputStream().use { output ->
                    stream.copyTo(output)
                }
            }

            invoke.resolveObject(target.absolutePath)
        } catch (e: Exception) {
            invoke.reject("读取备份失败：${e.message}")
        }
    }

    @Command
    fun setSystemBarTheme(invoke: Invoke) {
        val dark = invoke.args.optBoolean("dark", false)
        // The page's choice is stored in the companion before it is applied, so later
        // applySystemBarTheme calls use the same dark flag. The window change runs on the UI
        // thread, and the Invoke resolves without waiting for it.
        systemBarThemeFromWeb = true
        systemBarDark = dark
        activity.runOnUiThread {
            applySystemBarTheme(activity)
        }
        invoke.resolve()
    }

    @Command
    fun notificationPermissionState(invoke: Invoke) {
        val granted: Boolean
        val canRequest: Boolean
        // Below API 33 there is no runtime notification permission, so granted mirrors the
        // app-level switch and canRequest is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            granted = NotificationManagerCompat.from(activity).areNotificationsEnabled()
            canRequest = false
        } else {
            granted = NotificationManagerCompat.from(activity).areNotificationsEnabled()
            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val askedCount = prefs.getInt(KEY_NOTIFICATION_ASKED, 0)
            val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            // A request is offered when notifications are not granted and either none was made yet
            // or the system asks for a rationale. For example, askedCount=0 gives true, while
            // askedCount=2 with no rationale gives false.
            canRequest = !granted && (askedCount == 0 || showRationale)
        }
        invoke.resolve(
            JSObject().apply {
                put("granted", granted)
                put("canRequest", canRequest)
            },
        )
    }

    @Command
    fun requestNotificationPermission(invoke: Invoke) {
        // The call always resolves at once, and the user's answer is not reported through this
        // Invoke. When the permission is missing, it records the source, increments the counter
        // that notificationPermissionState reads, and shows the system dialog with request code
        // REQUEST_NOTIFICATION_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                permissionRequestSource = invoke.args.optString("source", "unknown")
                val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val next = prefs.getInt(KEY_NOTIFICATION_ASKED, 0) + 1
                prefs.edit().putInt(KEY_NOTIFICATION_ASKED, next).apply()
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    MainActivity.REQUEST_NOTIFICATION_PERMISSION,
                )
            }
        }
        invoke.resolve()
    }

    @Command
    fun isExactAlarmGranted(invoke: Invoke) {
        // Below API 31, exact alarms need no grant, so true is reported.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarm = activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarm?.canScheduleExactAlarms() == true
        } else {
            true
        }
        invoke.resolve(JSObject().apply { put("granted", granted) })
    }

    @Command
    fun openExactAlarmSettings(invoke: Invoke) {
        // On API 31+ it opens the exact-alarm screen for this package, but only if a handler
        // resolves. On older systems, or on failure, nothing opens and the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = Uri.parse("package:${activity.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                }
            } catch (_: Exception) {
            }
        }
        invoke.resolve()
    }

    @Command
    fun logAnalyticsEvent(invoke: Invoke) {
        val args = invoke.args
        // A missing name becomes an empty string and missing params become null, both passed as
        // they are.
        AnalyticsTracker.logEvent(
            activity,
            args.optString("name", ""),
            args.optJSONObject("params"),
        )
        invoke.resolve()
    }

    @Command
    fun syncAnalyticsProperties(invoke: Invoke) {
        AnalyticsTracker.syncProperties(activity)
        invoke.resolve()
    }

    @Command
    fun analyticsIsEnabled(invoke: Invoke) {
        invoke.resolve(JSObject().apply { put("enabled", AnalyticsTracker.isEnabled(activity)) })
    }

    @Command
    fun setAnalyticsEnabled(invoke: Invoke) {
        // The value defaults to true when the argument is absent.
        AnalyticsTracker.setEnabled(activity, invoke.args.optBoolean("enabled", true))
        invoke.resolve()
    }

    @Command
    fun recordAnalyticsException(invoke: Invoke) {
        val args = invoke.args
        // Missing fields are passed on as empty strings.
        AnalyticsTracker.recordException(
            args.optString("message", ""),
            args.optString("stack", ""),
            args.optString("screen", ""),
        )
        invoke.resolve()
    }

    companion object {
        /**
         * This file stores the reminder config and the notification request counter under this
         * preferences name.
         */
        const val PREFS = "shui_reminder"
        const val KEY_CONFIG = "config"
        const val KEY_NOTIFICATION_ASKED = "notification_asked_count"
        /**
         * A Boolean extra marking an Intent as one that opens a reminder; holdReminderIntent
         * checks it.
         */
        const val EXTRA_OPEN_REMINDER = "openReminder"

        @Volatile
        var instance: ReminderPlugin? = null
        /**
         * pendingIntent and reminderPending form the reminder handoff. holdReminderIntent sets
         * them, the replay in load reads them, and consumePendingReminder clears them.
         */
        @Volatile
        var pendingIntent: Intent? = null
        @Volatile
        var reminderPending: Boolean = false
        @Volatile
        var systemBarThemeFromWeb = false
        @Volatile
        var systemBarDark = false
        @Volatile
        var permissionRequestSource = "unknown"

        /**
         * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so an
         * undefined night mode counts as day.
         */
        fun isNightMode(configuration: Configuration): Boolean =
            (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        fun notifyForeground() {
            // Does nothing when no plugin has been created yet.
            instance?.dispatchForeground()
        }

        /**
         * Returns the activity of the newest plugin, or null before any plugin exists.
         */
        fun currentActivity(): Activity? = instance?.activity

        fun applySystemBarTheme(activity: Activity) {
            // The window background takes the dark or light surface color. systemBarDark=true sets
            // isAppearanceLightStatusBars to false, so the bar icons are drawn light over the dark
            // surface.
            val color = ContextCompat.getColor(
                activity,
                if (systemBarDark) R.color.shui_surface_dark else R.color.shui_surface_light,
            )
            activity.window.setBackgroundDrawable(ColorDrawable(color))

            val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            controller.isAppearanceLightStatusBars = !systemBarDark
            controller.isAppearanceLightNavigationBars = !systemBarDark

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+, contrast enforcement is turned off so the system draws no scrim over
                // the bars.
                activity.window.isStatusBarContrastEnforced = false
                activity.window.isNavigationBarContrastEnforced = false
            }
        }

        fun holdReminderIntent(intent: Intent?) {
            // Only an Intent with openReminder=true changes state. Others, including null, leave
            // an earlier pending reminder in place.
            if (intent?.getBooleanExtra(EXTRA_OPEN_REMINDER, false) == true) {
                reminderPending = true
                pendingIntent = intent
            }
        }

        fun deliverIntent(intent: Intent?) {
            holdReminderIntent(intent)
            // The event is dispatched whenever a reminder is pending, even if this Intent carried
            // none. Nothing happens if no plugin exists or load has not yet set the WebView.
            if (reminderPending) {
                instance?.dispatchCheckReminder()
            }
        }
    }
}
