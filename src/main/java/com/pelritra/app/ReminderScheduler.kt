/*
 * Keeps one pending water-reminder alarm at a time and provides the checks around it. It reads the
 * reminder config JSON from the shui_reminder preferences, totals today's drinks from JSON files
 * in the app data dir, sets up notification channels and handles foreground delivery. scheduleNext
 * takes the last reminder time, which markReminder keeps in last_reminder_at.txt, adds the gap,
 * and filters the result by weekdays, the time window and quiet hours before recording it under
 * KEY_NEXT_AT. detectMissedAlarm later compares that recorded slot with the ledger and the live
 * PendingIntent to flag a gap, and markReminder or clearMissedAlarm acknowledge it. markReminder
 * and appendPendingDrink share the object's lock for their file writes.
 */
package com.pelritra.app

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 单一闹钟引擎：每次只排下一次闹钟（间隔 + 工作日 + 时间段 + 勿扰），能精确就用精确闹钟。
 */
object ReminderScheduler {
    /**
     * Intent actions handled by ReminderReceiver; ACTION_REMINDER is carried by every scheduled
     * alarm and by the pendingAlarmAlive probe, so both must keep the same string.
     */
    const val ACTION_REMINDER = "com.pelritra.app.REMINDER"
    const val ACTION_DISMISS = "com.pelritra.app.DISMISS"
    const val ACTION_SKIP = "com.pelritra.app.SKIP"
    const val ACTION_DRINK_PREFIX = "com.pelritra.app.DRINK_"

    /**
     * The sound and silent channels; channelId picks one from the isSound setting, and
     * buildChannel decides sound versus silent only by the CHANNEL_ID prefix.
     */
    const val CHANNEL_ID = "shui-reminder-v5"
    const val CHANNEL_ID_SILENT = "shui-reminder-silent-v5"
    /** 历史版本建过的渠道 ID，用于清理 */
    val LEGACY_CHANNEL_IDS = listOf(
        "shui-reminder", "shui-reminder-silent",
        "shui-reminder-v2", "shui-reminder-silent-v2",
        "shui-reminder-v3", "shui-reminder-silent-v3",
        "shui-reminder-v4", "shui-reminder-silent-v4",
        "shui-keepalive",
    )
    /** 默认的快捷饮水量 */
    val DRINK_ACTIONS = listOf(50, 100, 200)
    const val NOTIFICATION_ID = 2001
    const val GOAL_NOTIFICATION_ID = 2002
    /** 提醒闹钟的 requestCode */
    const val ALARM_REQUEST_CODE = 3101
    /**
     * Epoch millis of the alarm last set by scheduleNext; cancel removes it, and detectMissedAlarm
     * reads it as the slot that should have fired.
     */
    const val KEY_NEXT_AT = "next_reminder_at_ms"
    const val TAG = "ShuiReminder"

    /**
     * Holds the yyyyMMdd date on which the goal notice was last shown, so a plain string
     * comparison detects the current day.
     */
    const val KEY_GOAL_NOTIFIED = "goal_notified_date"
    /**
     * Set by detectMissedAlarm to the missed slot's time; its absence, read as 0, means there is
     * no open gap.
     */
    const val KEY_MISSED_AT = "missed_alarm_at_ms"
    /** 缺口被确认后写这一项——和 next_at 比大小，就知道这段缺口有没有处理过 */
    const val KEY_MISSED_ACK = "missed_alarm_ack_ms"
    /** 本次检测时 alarm 句柄是否已被系统清 */
    const val KEY_ALARM_CLEARED = "alarm_handle_cleared"
    /**
     * Locale string last applied to channel text by syncChannelLocale.
     */
    const val KEY_CHANNEL_LOCALE = "channel_locale"
    /** Bumped by repairChannels: Android restores a deleted channel's user settings under its old ID. */
    const val KEY_CHANNEL_GENERATION = "channel_generation"

    /** base plus the current repair generation's suffix; generation 0 keeps the plain ID. */
    fun channelIdFor(context: Context, base: String): String {
        val gen = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getInt(KEY_CHANNEL_GENERATION, 0)
        return if (gen == 0) base else "$base-r$gen"
    }

    /** 配置里的三个快捷饮水量（10–1000，升序）；不足三个时用默认值 */
    fun drinkActions(context: Context): List<Int> {
        // quickAmounts may mix numbers and numeric strings; any other entry is dropped.
        val arr = config(context)?.optJSONObject("alert")?.optJSONArray("quickAmounts")
        val amounts = if (arr != null) {
            (0 until arr.length()).mapNotNull { i ->
                val parsed = when (val v = arr.opt(i)) {
                    is Number -> v.toDouble().toInt()
                    is String -> v.toIntOrNull()
                    else -> null
                }
                // Out-of-range values are clamped rather than dropped, e.g. 1500 becomes 1000 and
                // 2.7 truncates to 2 and then rises to 10.
                parsed?.coerceIn(10, 1000)
            }
        } else emptyList()
        // Fewer than three usable values means the whole set falls back to the defaults, never a
        // mix of the two.
        if (amounts.size < 3) return DRINK_ACTIONS
        // Values beyond three are discarded after sorting, so [300, "50", 1500, 80] becomes [50,
        // 80, 300, 1000] and yields [50, 80, 300].
        return amounts.sorted().take(3)
    }

    /** “上次真正响过提醒”的时间戳，存在独立文件里，每次原子改写 */
    fun lastReminderAt(context: Context): Long = try {
        // A missing, unreadable or non-numeric file yields 0, which scheduleNext treats as no
        // previous reminder.
        File(appDataDir(context), "last_reminder_at.txt")
            .readText().trim().toLongOrNull() ?: 0L
    } catch (e: Exception) { 0L }

    fun markReminder(context: Context) {
        // Uses the same lock as appendPendingDrink, so the two file writers never interleave
        // within this process.
        synchronized(this) {
            try {
                // 先写 .tmp 再 rename：原子替换，避免写到一半被杀留下空文件
                val target = File(appDataDir(context), "last_reminder_at.txt")
                val tmp = File(target.parentFile, "last_reminder_at.tmp")
                // Stores the current wall-clock time; scheduleNext later uses it as the base for
                // the next trigger, and detectMissedAlarm compares it with the scheduled slot.
                tmp.writeText(System.currentTimeMillis().toString())
                tmp.renameTo(target)
            } catch (e: Exception) {}
            // 记账后清掉缺口标记
            clearMissedAlarm(context)
        }
    }
    const val KEY_DISMISS_SUPPRESS_UNTIL = "dismiss_suppress_until_ms"

    /** 读取 SharedPreferences 里保存的提醒配置 JSON */
    private fun config(context: Context): JSONObject? {
        // All scheduler state lives in the shui_reminder preferences, and the config itself is one
        // JSON string under the key config.
        val raw = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getString("config", null) ?: return null
        // Malformed JSON is treated like no config, which turns alerts off and makes scheduleNext
        // skip.
        return try { JSONObject(raw) } catch (e: Exception) { null }
    }

    private fun parseTime(value: String): Int {
        val parts = value.split(":")
        // With no parsable hour the result falls back to 09:00, e.g. an empty string returns 540.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return 9 * 60
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Values are clamped, not rejected: "7:5" gives 425 and "25:70" gives 1439.
        return h.coerceIn(0, 23) * 60 + m.coerceIn(0, 59)
    }

    private fun minutesOfDay(cal: Calendar): Int =
        cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

    fun gapMinutes(context: Context): Long {
        val cfg = config(context)
        val alert = cfg?.optJSONObject("alert")
        // optString also turns a numeric gap into text, so 30 and "30" both parse; non-numeric
        // text gives 20, and 0 is raised to 1.
        return (alert?.optString("gap", "20")?.toLongOrNull() ?: 20L)
            .coerceIn(1L, 720L)
    }

    private fun appDataDir(context: Context): File {
        return context.dataDir
    }

    /** 当天已落库的饮水总量 */
    private fun storedTodayAmount(context: Context): Long {
        return try {
            // The store is an object keyed by yyyyMMdd day, whose value is either a plain total or
            // an object with a total field; a missing day or a bad file gives 0.
            val f = File(appDataDir(context), "drink_history_store.json")
            if (!f.exists()) return 0L
            val obj = JSONObject(f.readText())
            val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            when (val v = obj.opt(today)) {
                is Number -> v.toLong()
                is JSONObject -> v.optLong("total", 0L)
                else -> 0L
            }
        } catch (e: Exception) { 0L }
    }

    private fun pendingTodayAmount(context: Context): Long {
        return try {
            val f = File(appDataDir(context), "pending_drinks.json")
            if (!f.exists()) return 0L
            val arr = JSONArray(f.readText())
            var total = 0L
            val fmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val today = fmt.format(Date())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0L)
                // Zero or negative amounts are ignored.
                if (amount <= 0L) continue
                val ts = obj.optLong("timestamp", 0L)
                // Entries without a timestamp count toward today.
                val day = if (ts > 0L) fmt.format(Date(ts)) else today
                if (day == today) total += amount
            }
            total
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Entries appended by appendPendingDrink count toward today right away, in addition to the
     * stored daily total.
     */
    fun todayAmount(context: Context): Long =
        storedTodayAmount(context) + pendingTodayAmount(context)

    /** 提醒总开关（暂停 / 系统通知总闸），和 shouldNotify 的单次放行是两回事 */
    fun alertsEnabled(context: Context): Boolean {
        // No config at all disables alerts, but a config without a general section leaves them on.
        val cfg = config(context) ?: return false
        val general = cfg.optJSONObject("general") ?: return true
        if (general.optBoolean("isPaused", false)) return false
        return general.optBoolean("isNotification", true)
    }

    fun goalAmount(context: Context): Long =
        config(context)?.optJSONObject("alert")?.optString("gold", "0")?.toLongOrNull() ?: 0L

    /** 达到目标时返回 (今日量, 目标)，否则为 null */
    fun goalProgress(context: Context): Pair<Long, Long>? {
        val goal = goalAmount(context)
        // Example: with a goal of 2000, drinking 2100 returns (2100, 2000) and drinking 1900
        // returns null.
        if (goal <= 0L) return null
        val today = todayAmount(context)
        if (today < goal) return null
        return today to goal
    }

    fun goalNotifiedToday(context: Context): Boolean {
        val prefs = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // Compares with the date written by markGoalNotified, so the flag lapses by itself when
        // the local day changes.
        return prefs.getString(KEY_GOAL_NOTIFIED, "") == today
    }

    fun markGoalNotified(context: Context) {
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .edit().putString(KEY_GOAL_NOTIFIED, today).apply()
    }

    fun shouldNotify(context: Context): Boolean {
        if (!alertsEnabled(context)) return false
        val cfg = config(context) ?: return false
        // A config without an alert section never notifies, even though no alert value is read
        // here.
        val alert = cfg.optJSONObject("alert") ?: return false
        // gap=1 时始终放行；否则达到目标后不再提醒
        if (gapMinutes(context) == 1L) return true
        val goal = goalAmount(context)
        // The goal check applies only when a positive goal is set.
        if (goal > 0 && todayAmount(context) >= goal) return false
        return true
    }

    // --- 提示音开关 ---
    fun isSoundEnabled(context: Context): Boolean {
        // A missing config or a missing flag both mean sound on.
        return config(context)?.optJSONObject("general")?.optBoolean("isSound", true) ?: true
    }

    /** 应用内提示音：随 isSound 开关；静音模式或通知音量为 0 时不播 */
    fun playConfirmTone(context: Context) {
        if (!isSoundEnabled(context)) return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Silent ringer mode skips the tone, but a null AudioManager does not.
        if (am?.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        // A zero notification volume also skips the tone, but only when that stream's maximum is
        // above zero.
        if (am != null && am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) > 0
            && am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) return
        try {
            // 走通知事件的音频用途
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val afd = context.resources.openRawResourceFd(R.raw.confirm_bubble) ?: return
            val player = MediaPlayer()
            player.setAudioAttributes(attrs)
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor can be closed once setDataSource has returned.
            afd.close()
            // The player releases itself on completion or on error, so no other code holds a
            // reference to it.
            player.setOnCompletionListener { it.release() }
            player.setOnErrorListener { mp, _, _ -> mp.release(); true }
            // prepare blocks the calling thread until the raw clip is ready to play.
            player.prepare()
            player.start()
        } catch (e: Exception) {
            Log.w(TAG, "提示音播放失败：${e.message}")
        }
    }

    fun channelId(context: Context): String =
        channelIdFor(context, if (isSoundEnabled(context)) CHANNEL_ID else CHANNEL_ID_SILENT)

    /**
     * 构建提醒通知渠道：有声渠道带默认通知音和较长振动，静音渠道无声。
     */
    private fun buildChannel(channelId: String, context: Context): NotificationChannel {
        // 有声渠道与静音渠道按 ID 区分
        val sound = channelId.startsWith(CHANNEL_ID)
        // High importance lets the reminder show as a heads-up notification.
        val channel = NotificationChannel(
            channelId,
            AppStrings.channelName(context, sound),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = AppStrings.channelDescription(context, sound)
        channel.enableVibration(true)
        // Vibration timings alternate off and on in milliseconds: the sound channel waits 0,
        // buzzes 200, pauses 120 and buzzes 200, while the silent channel gives a single 120 ms
        // buzz.
        channel.vibrationPattern = if (sound) {
            longArrayOf(0, 200, 120, 200)
        } else {
            longArrayOf(0, 120)
        }
        // Public visibility shows the full notification content on the lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setShowBadge(true)
        if (sound) {
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        } else {
            // Clearing the sound keeps the silent channel from falling back to the default tone.
            channel.setSound(null, null)
        }
        return channel
    }

    /**
     * id defaults to the channel currently chosen by the isSound setting.
     */
    fun ensureChannel(
        context: Context,
        manager: NotificationManager,
        id: String = channelId(context),
        refreshName: Boolean = false,
    ) {
        // Channels exist only from Android O on, so earlier versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Without refreshName an existing channel is left untouched; with it, the channel is
        // posted again under the same ID, which lets the system update its name and description.
        if (!refreshName && manager.getNotificationChannel(id) != null) return
        manager.createNotificationChannel(buildChannel(id, context))
    }

    /** refreshName=false 只补缺失渠道；为 true 时刷新已存在渠道的文案。 */
    fun ensureChannels(context: Context, refreshName: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The plain path only makes sure that the currently selected channel exists.
        if (!refreshName) {
            ensureChannel(context, manager, channelId(context), refreshName = false)
            return
        }
        val visible = listOf(CHANNEL_ID, CHANNEL_ID_SILENT)
            .map { channelIdFor(context, it) }
        // Refreshing touches only channels that already exist, so it never creates the other
        // channel.
        for (id in visible) {
            if (manager.getNotificationChannel(id) != null) {
                // 对已存在的渠道再次创建，刷新面向用户的文案。
                manager.createNotificationChannel(buildChannel(id, context))
            }
        }
    }

    /** 语言变化时刷新渠道文案；语言未变则不写入。 */
    fun syncChannelLocale(context: Context) {
        val locale = AppLocale.current(context)
        val prefs = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
        // An unchanged locale returns before any write, and the first call, with nothing stored
        // yet, always refreshes.
        if (prefs.getString(KEY_CHANNEL_LOCALE, null) == locale) return
        // The new locale is saved before the channels are refreshed.
        prefs.edit().putString(KEY_CHANNEL_LOCALE, locale).apply()
        ensureChannels(context, refreshName = true)
    }

    /**
     * 删除并重建两个提醒渠道，然后检查重建结果。
     */
    fun repairChannels(context: Context, manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // 删除当前的两个提醒渠道
        for (id in listOf(CHANNEL_ID, CHANNEL_ID_SILENT)) {
            manager.deleteNotificationChannel(channelIdFor(context, id))
        }
        // Re-creating a deleted ID would bring back the user's old settings, so the rebuilt
        // channels take the next generation's IDs and start from the defaults.
        val prefs = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_CHANNEL_GENERATION, prefs.getInt(KEY_CHANNEL_GENERATION, 0) + 1).apply()

        // 重新创建
        ensureChannel(context, manager, channelIdFor(context, CHANNEL_ID), refreshName = false)
        ensureChannel(context, manager, channelIdFor(context, CHANNEL_ID_SILENT), refreshName = false)

        // 验证：取不到渠道对象说明重建未生效
        val check = manager.getNotificationChannel(channelIdFor(context, CHANNEL_ID))
        // Only the sound channel is checked, and a null lookup is logged as a failed rebuild.
        if (check == null) {
            Log.w(TAG, "渠道 ${CHANNEL_ID} 重建未生效，用户需退出并重新打开 App")
        } else {
            Log.i(
                TAG, "渠道已重建：${check.id} " +
                        "重要性=${check.importance} 锁屏=${check.lockscreenVisibility}"
            )
        }
    }

    /** 删除历史版本遗留的通知渠道 */
    fun deleteLegacyChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // A listed ID is deleted only when it exists, so repeated calls log only the deletions
        // that actually happen.
        for (id in LEGACY_CHANNEL_IDS) {
            if (manager.getNotificationChannel(id) != null) {
                manager.deleteNotificationChannel(id)
                Log.i(TAG, "已清理历史通知渠道 $id")
            }
        }
    }

    fun canPostNotifications(context: Context): Boolean {
        // 应用级总开关：用户可在系统设置里一把关掉全部通知
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(TAG, "canPostNotifications=false：应用级通知开关已关闭")
            return false
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 检查当前生效的渠道（有声或静音）是否被单独关闭
        val id = channelId(context)
        val channel = manager.getNotificationChannel(id)
        // 渠道不存在：放行
        if (channel == null) return true
        // 渠道被单独关闭则不能发
        if (channel.importance != NotificationManager.IMPORTANCE_NONE) return true
        Log.w(TAG, "canPostNotifications=false：通知渠道 $id 已被单独关闭")
        return false
    }

    /**
     * 本次是否可以用 App 内全屏代替通知：需有未结束的前台 Activity 持有焦点，且亮屏未锁屏。
     */
    fun canUseOverlay(context: Context): Boolean {
        // The overlay requires an activity from ReminderPlugin that is not finishing and holds
        // window focus.
        val activity = ReminderPlugin.currentActivity() ?: return false
        if (activity.isFinishing) return false
        if (!activity.hasWindowFocus()) return false
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The screen must be interactive, and a missing PowerManager counts as not interactive.
        if (power?.isInteractive != true) return false
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A locked keyguard blocks the overlay, but a missing KeyguardManager does not.
        if (keyguard?.isKeyguardLocked == true) return false
        Log.i(TAG, "canUseOverlay=true：窗口有焦点且亮屏未锁屏，本次走 App 内全屏")
        return true
    }

    /**
     * 前台投递：能用 App 内全屏就走全屏，否则尝试发通知，都不行则交给闹钟。
     * @return "overlay" 全屏展示 | "notification" 通知 | "defer" Alarm 接手
     */
    @Throws(JSONException::class)
    fun deliverForeground(context: Context): String {
        // The overlay is checked first, so it wins even when reminders are paused or notifications
        // are switched off.
        if (canUseOverlay(context)) {
            AnalyticsTracker.logReminderDelivered(context, "overlay")
            return "overlay"
        }
        // 已暂停：不投递，交给闹钟
        val cfg = config(context)
        // A null config or a missing general section passes both of the next two checks.
        val general = cfg?.optJSONObject("general")
        if (general?.optBoolean("isPaused", false) == true) {
            Log.i(TAG, "deliverForeground=defer：已暂停，交给 AlarmManager")
            AnalyticsTracker.logReminderDelivered(context, "defer_paused")
            return "defer"
        }
        // 通知总开关关闭：同样交给闹钟
        if (general?.optBoolean("isNotification", true) == false) {
            Log.i(TAG, "deliverForeground=defer：系统通知已关闭")
            AnalyticsTracker.logReminderDelivered(context, "defer_notification_off")
            return "defer"
        }
        // 通知发不出去时不写账本，交给闹钟
        if (!canPostNotifications(context)) {
            Log.i(TAG, "deliverForeground=defer：无通知权限，不盖账本")
            AnalyticsTracker.logNotificationBlocked(context, "foreground", blockReason(context))
            AnalyticsTracker.logReminderDelivered(context, "defer_no_permission")
            return "defer"
        }
        // shouldNotify runs first and short-circuits, so showNotification is never called when the
        // goal is met or alerts are off.
        val notified = shouldNotify(context) && ReminderReceiver().showNotification(context, "foreground")
        if (notified) {
            // 通知真正投递后记账，下次按它算间隔
            markReminder(context)
            Log.i(TAG, "deliverForeground=notification：通知已投递并写账本")
        } else {
            Log.i(TAG, "deliverForeground=defer：已达标或通知投递失败")
        }
        AnalyticsTracker.logReminderDelivered(context,
            if (notified) "notification" else "defer_goal_or_failed")
        // Every outcome other than a delivered notification is reported as defer, which leaves the
        // reminder to the alarm.
        return if (notified) "notification" else "defer"
    }

    /**
     * 通知被阻断的原因：应用级开关关闭、当前渠道被关闭，否则为 no_permission。
     */
    fun blockReason(context: Context): String {
        // The checks mirror canPostNotifications in the same order, so the returned reason names
        // the check that failed there.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return "app_disabled"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channelId(context))?.importance ==
                NotificationManager.IMPORTANCE_NONE
            ) return "channel_disabled"
        }
        // Fallback when neither switch is off, e.g. on versions before O.
        return "no_permission"
    }

    /** 已排期的下次提醒时间，0 表示没有。 */
    fun nextReminderAt(context: Context): Long =
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getLong(KEY_NEXT_AT, 0L)

    private fun rememberNext(context: Context, at: Long) {
        // apply writes asynchronously, but reads in the same process see the new value at once
        // through the in-memory preferences.
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .edit().putLong(KEY_NEXT_AT, at).apply()
    }

    private fun forgetNext(context: Context) {
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .edit().remove(KEY_NEXT_AT).apply()
    }

    /** 记下的遗漏提醒排期时间，0 表示无遗漏。 */
    fun missedAlarmAt(context: Context): Long =
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getLong(KEY_MISSED_AT, 0L)

    /**
     * 系统里是否还有待发的提醒闹钟（FLAG_NO_CREATE：有就取、没有返 null）。
     */
    fun pendingAlarmAlive(context: Context): Boolean {
        // The probe must match alarmIntent in component, action and request code, or the lookup
        // finds nothing.
        val probe = Intent(context, ReminderReceiver::class.java).setAction(ACTION_REMINDER)
        // FLAG_NO_CREATE returns an existing PendingIntent or null, and never creates one.
        return PendingIntent.getBroadcast(
            context, ALARM_REQUEST_CODE, probe,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) != null
    }

    /**
     * 最近一次被确认的缺口排期时间；不超过它的缺口不再重复上报。
     */
    fun missedAckAt(context: Context): Long =
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getLong(KEY_MISSED_ACK, 0L)

    /** 清除当前缺口标记，并把它记为已确认。 */
    fun clearMissedAlarm(context: Context) {
        val prefs = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
        val missed = prefs.getLong(KEY_MISSED_AT, 0L)
        // The first apply is Kotlin's scope function, which adds puts to the editor; the trailing
        // apply commits the edit asynchronously.
        prefs.edit().remove(KEY_MISSED_AT).remove(KEY_ALARM_CLEARED)
            .apply {
                // 只在确有缺口时推进确认时间
                if (missed > 0L) {
                    val ack = prefs.getLong(KEY_MISSED_ACK, 0L)
                    // The ack only moves forward: a gap at 1000 with an ack of 800 stores 1000,
                    // while an ack of 1200 stays at 1200.
                    putLong(KEY_MISSED_ACK, maxOf(missed, ack))
                }
            }
            .apply()
    }

    /** 检测到缺口时，闹钟句柄是否已被系统清掉。 */
    fun alarmHandleWasCleared(context: Context): Boolean =
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getBoolean(KEY_ALARM_CLEARED, false)

    /**
     * 检测提醒是否中断：排期已过且账本没推进，或闹钟句柄已不存在，就记下缺口。
     */
    fun detectMissedAlarm(context: Context) {
        val nextAt = nextReminderAt(context)
        // With no slot scheduled there is nothing to check.
        if (nextAt <= 0L) return
        // 已确认过的缺口不再上报
        if (nextAt <= missedAckAt(context)) return
        // 判定窗口：排期已过 2 分钟宽限 + 账本未推进够半个周期
        val now = System.currentTimeMillis()
        val last = lastReminderAt(context)
        // A missing PendingIntent alone is enough to record a gap, even before the slot is due.
        val clearedHandle = !pendingAlarmAlive(context)
        // Overdue means the slot lies more than the 2-minute grace, 120000 ms, in the past.
        val overdue = nextAt < now - 2 * 60 * 1000
        // With gap 20 the threshold is 10 minutes: a last reminder at 10:00 and a slot at 10:20
        // differ by 20 minutes, which is stale, whereas a reminder marked at 10:20 differs by 0.
        // gapMinutes is a Long, so the millisecond math cannot overflow Int.
        val ledgerStale = nextAt - last >= gapMinutes(context) * 60 * 1000 / 2
        // && binds tighter than ||, so this reads (overdue && ledgerStale) || clearedHandle.
        if (overdue && ledgerStale || clearedHandle) {
            // Records the slot and how the gap was found; clearMissedAlarm removes both and
            // advances the ack.
            context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
                .edit().putLong(KEY_MISSED_AT, nextAt).putBoolean(KEY_ALARM_CLEARED, clearedHandle).apply()
            Log.w(TAG, "检测到提醒中断：排期=${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(nextAt)}，账本=${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(last)}，排期已过=$overdue，账本未推进=$ledgerStale，句柄被清=$clearedHandle")
        }
    }

    /**
     * A missing config or a missing general section counts as not paused.
     */
    fun isPaused(context: Context): Boolean = config(context)?.optJSONObject("general")
        ?.optBoolean("isPaused", false) ?: false

    /**
     * 取消提醒闹钟并清掉下次时间。
     */
    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The PendingIntent built here equals the one scheduleNext set, and that match is what
        // lets cancel remove the alarm.
        alarmManager.cancel(alarmIntent(context, ACTION_REMINDER, ALARM_REQUEST_CODE))
        forgetNext(context)
    }

    private fun alarmIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).setAction(action)
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent, so each new
        // alarm replaces the previous one instead of adding another.
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * 算下一个符合时间段/工作日/勿扰的时间，排一次闹钟；8 天内找不到就取消。
     */
    fun scheduleNext(context: Context, anchorMs: Long? = null) {
        val cfg = config(context)
            ?: run {
                // Without a config nothing is cancelled, and any existing alarm stays as it is.
                Log.w(TAG, "scheduleNext 跳过：SharedPreferences 里没有配置，说明 schedule 命令从未到达原生层")
                return
            }
        val alert = cfg.optJSONObject("alert") ?: JSONObject()
        val general = cfg.optJSONObject("general") ?: JSONObject()
        if (general.optBoolean("isPaused", false)) {
            // Pausing cancels the alarm and forgets the recorded slot.
            cancel(context)
            return
        }

        // Uses the same parsing and range as gapMinutes, but as an Int for Calendar arithmetic.
        val gap = (alert.optString("gap", "20").toIntOrNull() ?: 20).coerceIn(1, 720)

        // 工作日过滤：周日=0
        val weekdays = alert.optJSONArray("weekdays")
        val allowedDays = mutableSetOf<Int>()
        if (weekdays != null && weekdays.length() > 0) {
            // Non-numeric entries become 0, which is Sunday.
            for (i in 0 until weekdays.length()) allowedDays.add(weekdays.optInt(i, 0))
        } else {
            (0..6).forEach { allowedDays.add(it) }
        }

        // 时间段
        val timeStart = parseTime(alert.optString("timeStart", "09:00"))
        val timeEnd = parseTime(alert.optString("timeEnd", "18:00"))

        // 勿扰
        val quietEnabled = general.optBoolean("quietEnabled", false)
        val quietStart = parseTime(general.optString("quietStart", "22:00"))
        val quietEnd = parseTime(general.optString("quietEnd", "07:00"))

        // 下个触发点 = 上一触发点（锚点或上次提醒）+ 间隔；没有记录时从现在起算
        val now = System.currentTimeMillis()
        // An anchor of 0 or below, or no recorded reminder, falls back to now.
        val last = (anchorMs ?: lastReminderAt(context)).takeIf { it > 0L }
        val base = last ?: now

        val stale = now - base > 8L * 24 * 60 * 60 * 1000 // 距上次提醒超 8 天，按“重新开始”而非累积追赶
        val gapMs = gap * 60 * 1000L
        var trigger = (if (stale) now else base) + gapMs
        // Steps forward by whole gaps until past now: with base 10:00, gap 20 and now 10:47, the
        // trigger goes 10:20, then 10:40, then 11:00.
        while (trigger <= now) trigger += gapMs

        // 从 trigger 起推进，纠正工作日/时段/勿扰；最多扫 8 天（按分钟计）
        val cal = Calendar.getInstance().apply { timeInMillis = trigger }
        var scannedMinutes = 0
        // The budget grows by one gap per step, not by the distance a jump covers, so gap 20
        // allows at most 576 steps.
        while (scannedMinutes < 8 * 24 * 60) {
            // Calendar numbers Sunday as 1, so subtracting one gives the Sunday=0 scale used by
            // weekdays.
            val weekday = cal.get(Calendar.DAY_OF_WEEK) - 1
            val nowMin = minutesOfDay(cal)
            val timeInWindow = inWindow(nowMin, timeStart, timeEnd)
            val inQuiet = quietEnabled && inWindow(nowMin, quietStart, quietEnd)
            // A gap of 1 ignores weekdays, the time window and quiet hours entirely.
            val ok = gap == 1 || (weekday in allowedDays && timeInWindow && !inQuiet)
            if (ok) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = alarmIntent(context, ACTION_REMINDER, ALARM_REQUEST_CODE)
                // Before Android S exact alarms need no permission; from S on,
                // canScheduleExactAlarms decides.
                val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    alarmManager.canScheduleExactAlarms()
                Log.i(TAG, "scheduleNext：下次闹钟 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(cal.time)}，精确=$exact（Android 14+ 新装应用默认不授予 SCHEDULE_EXACT_ALARM）")
                try {
                    // The AllowWhileIdle variants also fire during Doze, and RTC_WAKEUP uses
                    // wall-clock time and wakes the device.
                    if (exact) alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, cal.timeInMillis, intent
                    ) else alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, cal.timeInMillis, intent
                    )
                } catch (e: SecurityException) {
                    // 系统拒绝精确闹钟时降级为非精确闹钟
                    Log.w(TAG, "setExact 被系统拒绝，降级为非精确闹钟")
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, cal.timeInMillis, intent
                    )
                }
                // The slot is recorded only after the alarm is set, and detectMissedAlarm treats
                // it as the slot that must fire.
                rememberNext(context, cal.timeInMillis)
                return
            }

            // 时段内按间隔推进；时段前跳到当天开始；时段后跳到次日开始
            if (timeInWindow) {
                // Inside the window, quiet hours included, the slot moves by one gap and is not
                // aligned to timeStart.
                cal.add(Calendar.MINUTE, gap)
            } else if (nowMin < timeStart) {
                // Before the window the time jumps to today's start; for a window that wraps past
                // midnight, every time between end and start lands here.
                cal.set(Calendar.HOUR_OF_DAY, timeStart / 60); cal.set(Calendar.MINUTE, timeStart % 60)
            } else {
                // After the window the time moves to the next day's start.
                cal.add(Calendar.DAY_OF_MONTH, 1)
                cal.set(Calendar.HOUR_OF_DAY, timeStart / 60); cal.set(Calendar.MINUTE, timeStart % 60)
            }
            scannedMinutes += gap
        }
        // Reached when no step qualifies, e.g. when weekdays lists only values outside 0 to 6.
        Log.w(TAG, "scheduleNext 跳过：未来 8 天内没有落在提醒时段/工作日且避开勿扰的时刻")
        AnalyticsTracker.logScheduleFailed(context, "no_slot")
        // Failing to find a slot also clears the recorded next time.
        cancel(context)
    }

    /**
     * 往 pending_drinks.json 追加一条待确认饮水记录，requestId 带随机 UUID。
     */
    fun appendPendingDrink(context: Context, amount: Int) {
        // Shares the lock with markReminder, and any exception discards the entry with a warning.
        synchronized(this) { try {
            val file = File(appDataDir(context), "pending_drinks.json")
            val arr = if (file.exists()) {
                // An unreadable file is replaced by a new array that holds only this entry.
                try { JSONArray(file.readText()) } catch (e: Exception) { JSONArray() }
            } else JSONArray()
            arr.put(JSONObject().put("amount", amount)
                .put("timestamp", System.currentTimeMillis())
                .put("requestId", "notification:${UUID.randomUUID()}"))
                    // The whole array is rewritten each time through a .tmp file and a rename,
                    // like markReminder, so a killed write leaves no truncated file behind;
                    // pendingTodayAmount reads it back.
                    val tmp = File(file.parentFile, "pending_drinks.tmp")
                    tmp.writeText(arr.toString())
                    if (!tmp.renameTo(file)) throw IOException("rename failed")
        } catch (e: Exception) { Log.w(TAG, "待确认饮水记录写入失败：${e.message}") } }
    }

    /** 分钟数是否落在 [start, end] 内；end <= start 时视为跨午夜 */
    private fun inWindow(value: Int, start: Int, end: Int): Boolean {
        // Both ends are inclusive. For 22:00 to 07:00 (1320, 420), 23:30 (1410) and 06:59 (419)
        // are inside and 12:00 (720) is not; equal start and end match every minute.
        if (end <= start) return value >= start || value <= end
        return value in start..end
    }

}
