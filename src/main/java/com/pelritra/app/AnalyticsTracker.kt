/*
 * Reports app analytics and JavaScript errors through Firebase, and keeps local counters in a
 * private SharedPreferences file. Every public entry point lazily runs init. Init captures the
 * application context once, creates the Firebase instances only when a FirebaseApp already exists,
 * and pushes the enable flag to both SDKs. Events pass through logEvent, which checks the flag,
 * converts JSON params to a Bundle, logs the event, bumps per-event counters and schedules a
 * debounced sync of all user properties. The install channel, the enable default and the day keys
 * are derived once and kept in memory or prefs, while reminder state is read from the separate
 * shui_reminder file.
 */
package com.pelritra.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 数据上报工具（Firebase Analytics + Crashlytics）。
 *
 * 事件参数和用户属性里带 install_channel 等装机/设备信息；本地维护累计计数，并同步到用户属性。
 * 所有自定义事件都受开关控制（isEnabled），关闭后不再上报。
 *
 * 所有 logXxx 都容错：Firebase 未初始化 / 初始化失败时直接跳过，上报异常只写 Logcat（TAG
 * ShuiAnalytics），不影响业务。
 */
object AnalyticsTracker {

    /**
     * Name of the private prefs file that holds the enable flag, the install channel, the day
     * keys, all counters and the last permission snapshot fingerprint.
     */
    private const val PREFS = "shui_analytics"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_INSTALL_CHANNEL = "install_channel"

    /**
     * Both stay null when no FirebaseApp exists or setup threw; every reporting path returns early
     * on null, so reporting becomes a no-op for the process.
     */
    @Volatile private var analytics: FirebaseAnalytics? = null
    @Volatile private var crashlytics: FirebaseCrashlytics? = null
    /**
     * A non-null value marks init as done; recordException depends on it because it takes no
     * context argument.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Null until defaultEnabled first runs, then holds the install-source result for the rest of
     * the process.
     */
    @Volatile private var defaultEnabledCache: Boolean? = null

    /**
     * 本次请求通知权限的来源，默认 unknown。
     */
    @Volatile var permissionRequestSource: String = "unknown"

    // 系统包安装器装机视为侧载，归为 apk 而非应用市场。
    private val SIDELOAD_INSTALLERS = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.google.android.packageinstall",
    )
    /**
     * Installer package that maps to the channel play and makes the collection default off.
     */
    private const val PLAY_STORE_PACKAGE = "com.android.vending"
    private const val TAG = "ShuiAnalytics"

    /**
     * 初始化（只执行一次）。没有可用的 FirebaseApp 时不创建 Analytics / Crashlytics 实例，
     * 之后的上报全部安全跳过。
     */
    @Synchronized
    fun init(context: Context) {
        // appContext is set before Firebase setup, so a failed setup is not retried on later
        // calls; the method is synchronized, so concurrent first calls run it only once.
        if (appContext != null) return
        val applicationContext = context.applicationContext
        appContext = applicationContext
        try {
            // Checks for an existing FirebaseApp instead of creating one; with none, analytics and
            // crashlytics stay null and all reports are skipped.
            if (FirebaseApp.getApps(applicationContext).isNotEmpty()) {
                analytics = FirebaseAnalytics.getInstance(applicationContext)
                crashlytics = FirebaseCrashlytics.getInstance()
                // Default params are computed once here, and installChannel may write the detected
                // channel to prefs on the first run.
                analytics?.setDefaultEventParameters(defaultParams(applicationContext))
            }
        } catch (e: Throwable) {
            // 初始化异常：本次运行不采集
            analytics = null
            crashlytics = null
            Log.w(TAG, "Firebase 初始化失败，本次运行不采集分析数据：${e.message}")
        }
        // Runs even when Firebase is absent; the null-safe calls in applyEnabled then do nothing,
        // but the stored flag still governs later checks.
        applyEnabled(isEnabled(applicationContext))
        syncProperties(applicationContext)
    }

    /**
     * 开关缺省值：Google Play 装机缺省关，其余安装来源缺省开；查询安装器失败时缺省关。
     * 按安装器包名判定，进程内缓存避免重复查系统。
     */
    private fun defaultEnabled(context: Context): Boolean {
        // The cached result avoids a second PackageManager query, and nothing clears it while the
        // process lives.
        defaultEnabledCache?.let { return it }
        val enabled = runCatching {
            // API 30 and later use getInstallSourceInfo; older releases fall back to the
            // deprecated getInstallerPackageName.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            else
                @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
            // A null installer is not equal to the store package, so it defaults to on; any
            // exception falls through to getOrDefault(false), which means off.
            installer != PLAY_STORE_PACKAGE
        }.getOrDefault(false)
        defaultEnabledCache = enabled
        return enabled
    }

    /**
     * 装机来源，按安装器包名判定：
     *
     *  - 安装器 = com.android.vending（Google Play）→ "play"
     *  - 安装器 = 已知侧载安装器 / 拿不到 → "apk"
     *  - 其它安装器 → 归一化后的包名（小写，点号换下划线，最长 32）
     *
     * 首次探测后持久化到 SharedPreferences。
     */
    private fun installChannel(context: Context): String {
        val prefs = prefs(context)
        // A stored value is returned as is, so detection runs only until the first write and the
        // channel stays fixed after that.
        prefs.getString(KEY_INSTALL_CHANNEL, null)?.let { return it }
        val channel = detectInstallChannel(context)
        prefs.edit().putString(KEY_INSTALL_CHANNEL, channel).apply()
        return channel
    }

    /**
     * A null installer or a thrown exception both give apk, the same as the sideload installers.
     */
    private fun detectInstallChannel(context: Context): String {
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull() ?: return "apk"
        return when {
            installer == PLAY_STORE_PACKAGE -> "play"
            installer in SIDELOAD_INSTALLERS -> "apk"
            else -> sanitizeChannel(installer)
        }
    }

    /**
     * Example: an installer named com.Example.Store becomes com_example_store; characters outside
     * a-z, 0-9, underscore and hyphen are dropped.
     */
    private fun sanitizeChannel(raw: String): String {
        val cleaned = raw.lowercase(Locale.US).replace('.', '_')
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
        // The result is capped at 32 characters, and a name whose characters were all dropped
        // falls back to apk.
        return cleaned.take(32).ifEmpty { "apk" }
    }

    // ========== 开关：关闭后不上报事件与用户属性 ==========

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, defaultEnabled(context))

    /**
     * apply writes the pref asynchronously, but the SDK flags change at once and later isEnabled
     * reads already see the new in-memory value.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        applyEnabled(enabled)
    }

    /** 把开关下发到 Firebase SDK。 */
    private fun applyEnabled(enabled: Boolean) {
        // Each call is wrapped on its own, so a failure in one SDK does not keep the other from
        // getting the flag.
        runCatching { analytics?.setAnalyticsCollectionEnabled(enabled) }
        runCatching { crashlytics?.setCrashlyticsCollectionEnabled(enabled) }
    }

    // ========== 事件 ==========

    fun logEvent(context: Context, name: String?, params: JSONObject? = null) {
        // Blank or null names are dropped before any initialization work.
        if (name.isNullOrBlank()) return
        ensureInitialized(context)
        // Initialization comes first so that the enable default and the Firebase instances exist;
        // then the flag is checked, then the Analytics instance.
        if (!isEnabled(context)) return
        val fa = analytics ?: return
        try {
            val bundle = toBundle(params)
            // Only the logged name is cut to 40 characters; applyCounterSideEffects still matches
            // on the full name.
            fa.logEvent(name.take(40), bundle)
            // Counters move only after a successful logEvent call, so they stay unchanged while
            // collection is off or Firebase is missing.
            applyCounterSideEffects(context, name, params)
            // Every event also requests a property sync, and the debounce merges bursts of events
            // into one write.
            schedulePropertySync(context)
        } catch (e: Throwable) {
            Log.w(TAG, "事件 $name 上报失败：${e.message}")
        }
    }

    // ========== 启动 / 用户属性 ==========

    /**
     * 打开次数 + 活跃天数 + 安装天数：
     *  - 首次调用（first_open_date 未设）→ 写入今天
     *  - 今天首次出现（last_active_date != today）→ 累加 active_days，更新 last_active_date
     *  - 安装天数 = first_open_date 到今天的自然日跨度，至少 1
     */
    fun logAppOpen(context: Context, launchSource: String, coldStart: Boolean) {
        ensureInitialized(context)
        if (!isEnabled(context)) return
        val prefs = prefs(context)
        val today = todayKey()
        val firstOpen = prefs.getString(KEY_FIRST_OPEN_DATE, null)
        // isFirstOpen is fixed before the write, so the event reports true only on the call that
        // stores first_open_date.
        val isFirstOpen = firstOpen == null
        if (isFirstOpen) prefs.edit().putString(KEY_FIRST_OPEN_DATE, today).apply()

        val lastActive = prefs.getString(KEY_LAST_ACTIVE_DATE, null)
        // The fallback assumes one earlier active day for an existing user whose counter was never
        // stored; on the very first open it starts at 0, so the increment below gives 1.
        var activeDays = prefs.getLong(C_ACTIVE_DAYS, if (isFirstOpen) 0L else 1L)
        // Repeated opens on the same day leave activeDays unchanged; a new day adds one, for
        // example stored 4 and last active yesterday gives 5.
        if (lastActive != today) {
            activeDays += 1
            prefs.edit()
                .putString(KEY_LAST_ACTIVE_DATE, today)
                .putLong(C_ACTIVE_DAYS, activeDays)
                .apply()
        }
        // On the first open, firstOpen still holds the null read from before the write, so today
        // is used and the span is 1.
        val installDays = daysBetween(firstOpen ?: today, today)

        logEvent(
            context,
            "app_open",
            JSONObject()
                .put("launch_source", launchSource)
                .put("cold_start", coldStart)
                .put("is_first_open", isFirstOpen)
                .put("version_name", versionName(context))
                .put("active_days", activeDays)
                .put("install_days", installDays),
        )
        // Syncs right away, in addition to the debounced sync that logEvent schedules, so the new
        // active_days is visible without waiting.
        syncProperties(context)
    }

    // ========== 权限三态观测 ==========

    /**
     * 三态识别（通知权限）：
     *  - notification_granted = true → granted
     *  - granted=false && can_request=true → default_pending
     *  - granted=false && can_request=false → permanently_denied
     * 无 activity 时 shouldShowRationale 按 false 处理。快照内容不变时不重复上报。
     */
    fun logPermissionSnapshot(context: Context, activity: Activity?, source: String) {
        ensureInitialized(context)
        if (!isEnabled(context)) return
        val health = healthSnapshot(context)
        // granted and canRequest come from permissionState; the rest of the payload comes from one
        // healthSnapshot read.
        val (granted, canRequest) = permissionState(context, activity)
        val payload = JSONObject()
            .put("notification_granted", granted)
            .put("can_request", canRequest)
            .put("asked_count", askedCount(context))
            .put("exact_alarm", health.exactAlarm)
            .put("battery_ignored", health.batteryIgnored)
            .put("notifications_enabled", health.notificationsEnabled)
            .put("channel_exists", health.channelExists)
            .put("channel_importance", health.channelImportance)
            .put("heads_up", health.headsUp)
            .put("channel_sound", health.channelSound)
            .put("channel_vibration", health.channelVibration)
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER ?: "")
            .put("rom_family", health.romFamily)
            .put("domestic_rom", health.domestic)
        // asked_count 不参与去重指纹
        val fingerprint = JSONObject(payload.toString()).apply { remove("asked_count") }.toString()
        // The fingerprint is a copy of the payload without asked_count, taken before source is
        // added, so a change in either of those alone does not trigger a new event; an identical
        // fingerprint returns before anything is logged.
        if (fingerprint == prefs(context).getString(KEY_LAST_SNAPSHOT, null)) return
        // Stored before logEvent runs, so the fingerprint is kept even when logEvent then skips
        // because Firebase is missing.
        prefs(context).edit().putString(KEY_LAST_SNAPSHOT, fingerprint).apply()
        // put changes payload in place; source is added here only for the event.
        logEvent(context, "permission_snapshot", payload.put("source", source))
        syncProperties(context)
    }

    /** 发起通知权限请求时上报。 */
    fun logPermissionRequest(context: Context, source: String, canRequest: Boolean) {
        // asked_count is read when this runs, so it reflects whatever the reminder prefs held
        // before the call.
        logEvent(
            context,
            "permission_request",
            JSONObject()
                .put("source", source)
                .put("can_request", canRequest)
                .put("asked_count", askedCount(context)),
        )
    }

    /** 系统授权结果按 source 维度上报。 */
    fun logPermissionResult(context: Context, granted: Boolean, source: String) {
        logEvent(
            context,
            "permission_result",
            JSONObject()
                .put("source", source)
                .put("result", if (granted) "granted" else "denied")
                .put("asked_count", askedCount(context)),
        )
        // Syncs right away so notification_permission reflects the new result.
        syncProperties(context)
    }

    /** @return granted 与 canRequest */
    private fun permissionState(context: Context, activity: Activity?): Pair<Boolean, Boolean> {
        // granted comes from areNotificationsEnabled, the same source that healthSnapshot uses.
        val granted = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Before API 33 there is no runtime notification permission to request, so canRequest is
        // always false there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return granted to false
        val asked = askedCount(context)
        val rationale = activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(
                it, Manifest.permission.POST_NOTIFICATIONS,
            )
        } ?: false
        // Example: not granted, asked once and rationale false gives canRequest false, which is
        // permanently denied; not granted and never asked gives true even without an activity.
        return granted to (!granted && (asked == 0 || rationale))
    }

    /**
     * Read from the shui_reminder prefs file, which this object only reads; the result is 0 when
     * the key is missing.
     */
    private fun askedCount(context: Context): Int =
        context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
            .getInt("notification_asked_count", 0)

    // ========== 通知链路观测 ==========

    /** 记下通知展示时刻，供 logNotificationOpened 算延迟。 */
    fun markNotificationShown(context: Context) {
        // Overwrites the previous time, so the delay is always measured from the latest shown
        // notification.
        prefs(context).edit().putLong(KEY_LAST_NOTIF_SHOWN_AT, System.currentTimeMillis()).apply()
    }

    /**
     * 打开延迟：用 SharedPreferences 里存的 last_notification_shown_at 跟当前时间相减，
     * 截断到 0..86400 秒；没记过时为 -1。
     */
    fun logNotificationOpened(context: Context, coldStart: Boolean) {
        // Without ensureInitialized here, this prefs read works before init; logEvent below starts
        // initialization.
        val shownAt = prefs(context).getLong(KEY_LAST_NOTIF_SHOWN_AT, 0L)
        // Example: shown 90,500 ms ago gives 90 seconds; a stored time in the future clamps to 0,
        // anything over a day clamps to 86400, and no stored time gives -1.
        val delaySeconds = if (shownAt > 0L)
            ((System.currentTimeMillis() - shownAt) / 1000L).coerceIn(0L, 86_400L)
        else -1L
        val params = JSONObject().put("cold_start", coldStart).put("delay_seconds", delaySeconds)
        val health = healthSnapshot(context)
        // Here the goal comes from the reminder config through healthSnapshot, while the other
        // notification events use ReminderScheduler.goalAmount.
        params.put("progress_bucket", progressBucket(ReminderScheduler.todayAmount(context), health.goalMl))
        logEvent(context, "notification_opened", params)
    }

    /** 通知展示后调用。 */
    fun logNotificationShown(context: Context, trigger: String, channelSound: Boolean) {
        val today = ReminderScheduler.todayAmount(context)
        // Today's amount and the goal are read before the event, so progress_bucket shows the
        // state at display time.
        val goal = ReminderScheduler.goalAmount(context)
        logEvent(
            context,
            "notification_shown",
            JSONObject()
                .put("trigger", trigger)
                .put("channel_sound", channelSound)
                .put("progress_bucket", progressBucket(today, goal)),
        )
        // Runs after logEvent whether or not it reported, so notification_opened still has a start
        // time.
        markNotificationShown(context)
    }

    /** 通知展示失败 */
    fun logNotificationFailed(context: Context, trigger: String, reason: String) {
        logEvent(context, "notification_shown_failed", JSONObject().put("trigger", trigger).put("reason", reason))
    }

    /** 通知被拦下未展示 */
    fun logNotificationBlocked(context: Context, trigger: String, reason: String) {
        logEvent(context, "notification_blocked", JSONObject().put("trigger", trigger).put("reason", reason))
    }

    /** 通知被跳过 */
    fun logNotificationSkipped(context: Context) {
        logEvent(
            context,
            "notification_skipped",
            JSONObject().put(
                "progress_bucket",
                progressBucket(
                    ReminderScheduler.todayAmount(context),
                    ReminderScheduler.goalAmount(context),
                ),
            ),
        )
    }

    /** 通知被用户清除 */
    fun logNotificationDismissed(context: Context) {
        logEvent(
            context,
            "notification_dismissed",
            JSONObject().put(
                "progress_bucket",
                progressBucket(
                    ReminderScheduler.todayAmount(context),
                    ReminderScheduler.goalAmount(context),
                ),
            ),
        )
    }

    /** 达成目标通知已展示 */
    fun logGoalNotification(context: Context, trigger: String) {
        logEvent(context, "goal_notification_shown", JSONObject().put("trigger", trigger))
    }

    /** 提醒已送达 */
    fun logReminderDelivered(context: Context, mode: String) {
        logEvent(context, "reminder_delivered", JSONObject().put("mode", mode))
    }

    /** 定时计划建立失败 */
    fun logScheduleFailed(context: Context, reason: String) {
        logEvent(context, "reminder_schedule_failed", JSONObject().put("reason", reason))
    }

    // ========== 用户动作 ==========

    /** 通知栏操作带来的饮水 */
    fun logNotificationDrink(context: Context, amount: Long) {
        // 计算补这一笔后的进度，以及是否因此达到目标
        val today = ReminderScheduler.todayAmount(context)
        // Progress is computed for the total after this drink, not the total stored before it.
        val goal = ReminderScheduler.goalAmount(context)
        val newTodayTotal = today + amount
        // goalReached needs a positive goal; for example today 1800, amount 300 and goal 2000 give
        // 2100 and true.
        val goalReached = goal > 0L && newTodayTotal >= goal
        logEvent(
            context,
            "notification_action_drink",
            JSONObject()
                .put("amount_bucket", amountBucket(amount))
                .put("source", "notification")
                .put("progress_bucket", progressBucket(newTodayTotal, goal))
                .put("goal_reached_after", goalReached),
        )
        // Also logs the generic drink_recorded with deferred true and isFirstToday left false, so
        // one notification drink produces two or three events.
        logDrink(
            context,
            source = "notification",
            amount = amount,
            todayTotalAfter = newTodayTotal,
            goal = goal,
            goalReached = goalReached,
            deferred = true,
        )
    }

    /**
     * 用户新增一笔饮水。上报：
     *  - drink_recorded(amount_bucket, source, progress_bucket, goal_reached, deferred, is_first_today)
     *  - drink_goal_reached（仅本笔把进度从未达标推到达标时上报）
     * @param isFirstToday 调用方判断「这是今天第一笔」
     */
    fun logDrink(
        context: Context,
        source: String,
        amount: Long,
        todayTotalAfter: Long,
        goal: Long,
        goalReached: Boolean,
        deferred: Boolean,
        isFirstToday: Boolean = false,
    ) {
        // prior is the total before this drink, clamped at 0 when the caller passes an amount
        // larger than the total.
        val prior = (todayTotalAfter - amount).coerceAtLeast(0L)
        // Example: total after 2100, amount 300 and goal 2000 give prior 1800, so the goal was
        // crossed; total after 2300 with the same amount gives prior 2000 and no crossing.
        val milestoneCrossed = goalReached && goal > 0 && prior < goal
        logEvent(
            context,
            "drink_recorded",
            JSONObject()
                .put("amount_bucket", amountBucket(amount))
                .put("source", source)
                .put("progress_bucket", progressBucket(todayTotalAfter, goal))
                .put("goal_reached", goalReached)
                .put("deferred", deferred)
                .put("is_first_today", isFirstToday),
        )
        // Logged after drink_recorded, so the goal day is already marked when drink_recorded
        // carried goal_reached true.
        if (milestoneCrossed) {
            logEvent(
                context,
                "drink_goal_reached",
                JSONObject()
                    .put("progress_bucket", progressBucket(todayTotalAfter, goal))
                    .put("source", source),
            )
        }
    }

    /**
     * 捕获到的 JavaScript 异常上报到 Crashlytics。
     * 传了页面时带自定义键 last_screen，方便在控制台按页面归因。容错：Firebase 未初始化
     * 时安全跳过。
     */
    fun recordException(message: String?, stack: String?, screen: String?) {
        // Without a context parameter, this works only after init has stored the application
        // context; before that it returns silently.
        val context = appContext ?: return
        if (!isEnabled(context)) return
        val crash = crashlytics ?: return
        try {
            // Message and stack are joined by a newline, with the stack cut to 3500 characters;
            // when both are blank, a fixed text is used.
            val text = buildString {
                if (!message.isNullOrBlank()) append(message)
                if (!stack.isNullOrBlank()) {
                    if (isNotEmpty()) append('\n')
                    append(stack.take(3500))
                }
                if (isEmpty()) append("Unknown JavaScript error")
            }
            // Set only when a screen is given, with the value cut to 60 characters.
            if (!screen.isNullOrBlank()) crash.setCustomKey("last_screen", screen.take(60))
            // Wrapped in IllegalStateException so the text is recorded as a non-fatal exception.
            crash.recordException(IllegalStateException(text))
        } catch (e: Throwable) {
            Log.w(TAG, "崩溃上报失败：${e.message}")
        }
    }

    // ========== 累计计数 ==========

    // SharedPreferences key
    private const val KEY_FIRST_OPEN_DATE = "first_open_date"
    private const val KEY_LAST_ACTIVE_DATE = "last_active_date"
    private const val KEY_GOAL_DAY = "goal_reached_day"
    private const val KEY_GUIDE_STATUS = "guide_status"
    private const val KEY_GUIDE_DISMISS = "guide_dismiss_count"
    private const val KEY_LAST_SNAPSHOT = "last_permission_snapshot"
    private const val KEY_LAST_PERMISSION_SOURCE = "last_permission_source"
    private const val KEY_LAST_NOTIF_SHOWN_AT = "last_notification_shown_at"

    /**
     * Counter keys double as user-property names in syncProperties, so renaming one also renames
     * the reported property.
     */
    private const val C_ACTIVE_DAYS = "active_days"
    private const val C_NOTIF_SHOWN = "notif_shown_count"
    private const val C_NOTIF_OPENED = "notif_opened_count"
    private const val C_NOTIF_DRINK = "notif_drink_count"
    private const val C_FULLSCREEN_SHOWN = "fullscreen_shown_count"
    private const val C_FULLSCREEN_DRINK = "fullscreen_drink_count"
    private const val C_MANUAL_DRINK = "manual_drink_count"
    private const val C_DRINK_RECORDS = "drink_record_count"
    private const val C_GOAL_DAYS = "goal_reached_days"
    private const val C_INSTALL_DAYS = "install_days"

    /** 用户属性同步的防抖调度 */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set while a delayed sync is pending, and cleared by the posted runnable just before it
     * syncs.
     */
    @Volatile private var syncScheduled = false

    // ========== 事件后置：本地累计计数 ==========

    @Synchronized
    private fun bump(context: Context, key: String, delta: Long = 1L): Long {
        // Synchronized so that concurrent bumps of one key don't lose an increment; the value is
        // floored at 0, so a negative delta cannot push a counter below zero.
        val prefs = prefs(context)
        val value = (prefs.getLong(key, 0L) + delta).coerceAtLeast(0L)
        prefs.edit().putLong(key, value).apply()
        return value
    }

    /** 按事件名维护累计计数和引导状态。 */
    private fun applyCounterSideEffects(context: Context, name: String, params: JSONObject?) {
        // Matches the full event name; events that are not listed, including most of those logged
        // here, change no counter.
        when (name) {
            "notification_shown" -> bump(context, C_NOTIF_SHOWN)
            "notification_opened" -> bump(context, C_NOTIF_OPENED)
            "notification_action_drink" -> bump(context, C_NOTIF_DRINK)
            "fullscreen_reminder_shown" -> bump(context, C_FULLSCREEN_SHOWN)
            "fullscreen_drink_click" -> bump(context, C_FULLSCREEN_DRINK)
            "drink_recorded" -> {
                bump(context, C_DRINK_RECORDS)
                // Manual drinks are told apart only by the source manual_today; other sources
                // count toward drink_record_count alone.
                if (params?.optString("source") == "manual_today") bump(context, C_MANUAL_DRINK)
                // This path and drink_goal_reached both call markGoalDay, and its per-day check
                // keeps a goal day from counting twice.
                if (params?.optBoolean("goal_reached") == true) markGoalDay(context)
            }
            "drink_goal_reached" -> markGoalDay(context)
            "guide_shown" -> setGuideStatus(context, "in_progress")
            "guide_complete" -> setGuideStatus(context, "completed")
            "guide_dismiss" -> {
                // The stored dismiss count only grows, taking the larger of the stored and
                // reported values; a reported count of 3 or more also sets the status to
                // dismissed.
                val n = params?.optInt("dismiss_count", 0) ?: 0
                val known = prefs(context).getInt(KEY_GUIDE_DISMISS, 0)
                prefs(context).edit().putInt(KEY_GUIDE_DISMISS, maxOf(known, n)).apply()
                if (n >= 3) setGuideStatus(context, "dismissed")
            }
        }
    }

    /** 达成日去重：每天只计一次达标日。 */
    private fun markGoalDay(context: Context) {
        val today = todayKey()
        // Compares with the day key of the last goal day, so only the first call each local day
        // bumps goal_reached_days.
        if (prefs(context).getString(KEY_GOAL_DAY, null) == today) return
        prefs(context).edit().putString(KEY_GOAL_DAY, today).apply()
        bump(context, C_GOAL_DAYS)
    }

    private fun setGuideStatus(context: Context, status: String) {
        prefs(context).edit().putString(KEY_GUIDE_STATUS, status).apply()
    }

    // ========== 用户属性写入 ==========

    /** 事件触发的属性同步走 500ms 防抖：短时密集事件合并为一次属性写入。 */
    private fun schedulePropertySync(context: Context) {
        // The first event posts a sync 500 ms out, and events inside that window return here. The
        // runnable clears the flag before syncing, so an event during the sync schedules a new
        // one. The sync runs on the main looper with the context of the first event.
        if (syncScheduled) return
        syncScheduled = true
        handler.postDelayed({
            syncScheduled = false
            syncProperties(context)
        }, 500L)
    }

    /**
     * 全量刷新用户属性（累计计数 + 当前权限/模式/渠道/活跃天数）。
     */
    fun syncProperties(context: Context) {
        // Unlike the event paths, this checks for the Analytics instance before the enable flag;
        // both must pass before any property is written.
        ensureInitialized(context)
        val fa = analytics ?: return
        if (!isEnabled(context)) return
        val prefs = prefs(context)
        val health = healthSnapshot(context)
        // linkedMapOf keeps insertion order, so properties are written in the order listed.
        val values = linkedMapOf(
            "app_platform" to "android",
            "install_channel" to installChannel(context),
            "notification_permission" to if (health.notificationsEnabled) "granted" else "denied",
            "exact_alarm" to health.exactAlarm.toString(),
            "battery_ignored" to health.batteryIgnored.toString(),
            "notif_heads_up" to health.headsUp.toString(),
            "domestic_rom" to health.domestic.toString(),
            "rom_family" to health.romFamily,
            "reminder_gap_bucket" to minutesBucket(health.gapMinutes),
            "reminder_mode" to health.reminderMode,
            "guide_status" to (prefs.getString(KEY_GUIDE_STATUS, "not_shown") ?: "not_shown"),
            "app_env" to "release",
            C_NOTIF_SHOWN to prefs.getLong(C_NOTIF_SHOWN, 0L).toString(),
            C_NOTIF_OPENED to prefs.getLong(C_NOTIF_OPENED, 0L).toString(),
            C_NOTIF_DRINK to prefs.getLong(C_NOTIF_DRINK, 0L).toString(),
            C_FULLSCREEN_SHOWN to prefs.getLong(C_FULLSCREEN_SHOWN, 0L).toString(),
            C_FULLSCREEN_DRINK to prefs.getLong(C_FULLSCREEN_DRINK, 0L).toString(),
            C_MANUAL_DRINK to prefs.getLong(C_MANUAL_DRINK, 0L).toString(),
            C_DRINK_RECORDS to prefs.getLong(C_DRINK_RECORDS, 0L).toString(),
            C_GOAL_DAYS to prefs.getLong(C_GOAL_DAYS, 0L).toString(),
            C_ACTIVE_DAYS to prefs.getLong(C_ACTIVE_DAYS, 1L).toString(),
            C_INSTALL_DAYS to prefs.getLong(C_INSTALL_DAYS, 1L).toString(),
        )
        // 有首次打开日期时，install_days 按到今天的自然日跨度重新计算
        prefs.getString(KEY_FIRST_OPEN_DATE, null)?.let {
            // Recomputed from first_open_date on every sync, replacing the stored or default
            // value.
            values[C_INSTALL_DAYS] = daysBetween(it, todayKey()).toString()
        }
        runCatching {
            // Values are cut to 36 characters; one failing write ends the loop, so later
            // properties are not written on that pass.
            values.forEach { (key, value) -> fa.setUserProperty(key, value.take(36)) }
        }.onFailure { Log.w(TAG, "用户属性写入失败：${it.message}") }
    }

    // ========== 参数辅助 ==========

    /** 未初始化时惰性初始化。 */
    private fun ensureInitialized(context: Context) {
        // Not synchronized itself; init is, and its own appContext check returns early for a
        // second caller.
        if (appContext == null) init(context)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Attached to every Analytics event as defaults; the values are computed once at init and stay
     * fixed for the process.
     */
    private fun defaultParams(context: Context): Bundle = Bundle().apply {
        putString("app_platform", "android")
        putString("install_channel", installChannel(context))
        putString("app_env", "release")
        putString("app_version", versionName(context))
        putInt("sdk_int", Build.VERSION.SDK_INT)
        putString("rom_family", romFamily())
    }

    /** JSON → Bundle：最多 25 个参数，键截到 40 字符、字符串值截到 100 字符。 */
    private fun toBundle(params: JSONObject?): Bundle = Bundle().apply {
        // Iterates in the JSONObject key order and stops after 25 stored entries; null and
        // JSONObject.NULL values are skipped and don't count toward the limit.
        params ?: return@apply
        var count = 0
        val keys = params.keys()
        while (keys.hasNext() && count < 25) {
            val key = keys.next()
            val value = params.opt(key) ?: continue
            if (value === JSONObject.NULL) continue
            val safeKey = key.take(40)
            // Float and other Number types become doubles; anything else, including nested JSON,
            // is stored as its string form cut to 100 characters, and keys are cut to 40.
            when (value) {
                is Boolean -> putBoolean(safeKey, value)
                is Int -> putInt(safeKey, value)
                is Long -> putLong(safeKey, value)
                is Double -> putDouble(safeKey, value)
                is Float -> putDouble(safeKey, value.toDouble())
                is Number -> putDouble(safeKey, value.toDouble())
                else -> putString(safeKey, value.toString().take(100))
            }
            count++
        }
    }

    /**
     * Returns ? when the package lookup throws or versionName is null.
     */
    private fun versionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (e: Exception) {
        "?"
    }

    /**
     * SimpleDateFormat is not thread-safe, so every use here locks on this instance; it uses the
     * default time zone, so a day key is a local calendar day.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    private fun todayKey(): String = synchronized(dateFormat) { dateFormat.format(Date()) }

    /** 两个 yyyyMMdd 之间的自然日跨度；任一解析失败按最小跨度 1 返回。 */
    private fun daysBetween(fromKey: String, toKey: String): Long = try {
        // Both keys parse to local midnight; for example, keys two calendar days apart give
        // 172,800,000 ms, which is 2 whole days, plus 1 gives 3. A from-key later than the to-key
        // is floored at 0 and gives 1. The span is rounded to whole days, so a daylight-saving
        // change in between, which moves it by an hour, drops no day.
        synchronized(dateFormat) {
            val fromMs = dateFormat.parse(fromKey)?.time ?: return 1L
            val toMs = dateFormat.parse(toKey)?.time ?: return 1L
            Math.round((toMs - fromMs) / 86_400_000.0).coerceAtLeast(0L) + 1L
        }
    } catch (e: Exception) {
        1L
    }

    /** 饮水量分桶。 */
    private fun amountBucket(amount: Long): String = when {
        // Boundaries are inclusive: 100 is le_100, 101 is le_200 and 301 is gt_300.
        amount <= 100L -> "le_100"
        amount <= 200L -> "le_200"
        amount <= 300L -> "le_300"
        else -> "gt_300"
    }

    /** 提醒间隔分桶（reminder_gap_bucket 用）。 */
    private fun minutesBucket(minutes: Long): String = when {
        // Example: the default gap of 20 minutes lands in 15_60; 60 is still 15_60 and 61 is 1_6h.
        minutes <= 15L -> "le_15"
        minutes <= 60L -> "15_60"
        minutes <= 360L -> "1_6h"
        minutes <= 1440L -> "6_24h"
        else -> "gt_24h"
    }

    /**
     * 目标进度分档（progress_bucket）。goal<=0 返回 "no_goal"，避免除零。
     */
    private fun progressBucket(total: Long, goal: Long): String {
        // Example: total 1200 and goal 2000 give 0.6, which is 50_75; reaching or passing the goal
        // gives 100.
        if (goal <= 0L) return "no_goal"
        val ratio = total.toDouble() / goal.toDouble()
        return when {
            ratio < 0.25 -> "lt_25"
            ratio < 0.5 -> "25_50"
            ratio < 0.75 -> "50_75"
            ratio < 1.0 -> "75_100"
            else -> "100"
        }
    }

    /**
     * 一次快照所需的健康状态：权限/通道两大类 + 提醒参数。
     */
    private data class HealthSnapshot(
        val notificationsEnabled: Boolean,
        val exactAlarm: Boolean,
        val batteryIgnored: Boolean,
        val channelExists: Boolean,
        val channelImportance: Int,   // 通道 importance，无通道时为 -1
        val headsUp: Boolean,         // Android 8+ 时 importance >= IMPORTANCE_HIGH
        val channelSound: Boolean,
        val channelVibration: Boolean,
        val romFamily: String,
        val domestic: Boolean,
        val goalMl: Long,
        val gapMinutes: Long,
        val reminderMode: String,      // "off" / "notification" / "fullscreen" / "both"
    )

    private fun healthSnapshot(context: Context): HealthSnapshot {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val channelId = ReminderScheduler.channelId(context)
        /**
         * Channels exist only on API 26 and later; before that, or without a NotificationManager,
         * channel is null and importance is -1.
         */
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null)
            nm.getNotificationChannel(channelId) else null
        val importance = channel?.importance ?: -1
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // 直接读提醒配置的原始 JSON
        val config = try {
            // The reminder config is read as raw JSON; a missing string or a parse error leaves
            // config null, and all defaults apply.
            val raw = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
                .getString("config", null)
            if (raw != null) JSONObject(raw) else null
        } catch (e: Exception) {
            null
        }
        val alert = config?.optJSONObject("alert")
        val general = config?.optJSONObject("general")
        /**
         * gold and gap are read as strings and parsed; text that isn't numeric falls back to 0 and
         * 20.
         */
        val goal = alert?.optString("gold", "0")?.toLongOrNull() ?: 0L
        val gap = alert?.optString("gap", "20")?.toLongOrNull() ?: 20L
        /**
         * Both flags default to true, so an absent config reports the mode both.
         */
        val isNotification = general?.optBoolean("isNotification", true) ?: true
        val isFullScreen = general?.optBoolean("isFullScreen", true) ?: true
        val romFamily = romFamily()
        return HealthSnapshot(
            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            exactAlarm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am?.canScheduleExactAlarms() ?: false else true,
            batteryIgnored = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false,
            channelExists = channel != null,
            channelImportance = importance,
            headsUp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importance >= NotificationManager.IMPORTANCE_HIGH
            } else true,
            channelSound = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A missing channel counts as sound on; a channel that exists counts only if it
                // has a sound URI.
                channel == null || channel.sound != null
            } else true,
            channelVibration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With no channel, vibration also counts as on.
                channel?.shouldVibrate() ?: true
            } else true,
            romFamily = romFamily,
            domestic = romFamily in arrayOf("xiaomi", "huawei", "oppo", "vivo", "meizu"),
            goalMl = goal,
            gapMinutes = gap,
            reminderMode = when {
                isNotification && isFullScreen -> "both"
                isNotification -> "notification"
                isFullScreen -> "fullscreen"
                else -> "off"
            },
        )
    }

    private fun romFamily(): String {
        // Manufacturer and brand are lowercased with Locale.ROOT and matched by substring; the
        // checks run in order, the first match wins, and the brand checks map sub-brands to a
        // parent family.
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        return when {
            manufacturer.contains("xiaomi") ||
                brand.contains("redmi") ||
                brand.contains("poco") -> "xiaomi"
            manufacturer.contains("huawei") ||
                brand.contains("honor") -> "huawei"
            manufacturer.contains("oppo") ||
                brand.contains("realme") ||
                brand.contains("oneplus") -> "oppo"
            manufacturer.contains("vivo") ||
                brand.contains("iqoo") -> "vivo"
            manufacturer.contains("meizu") -> "meizu"
            manufacturer.contains("samsung") -> "samsung"
            else -> "other"
        }
    }
}
