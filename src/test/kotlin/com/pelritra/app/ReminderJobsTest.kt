/*
 * Drives the reminder features from two sides. On the page's side, commands are sent through Ipc
 * as the page sends them. On Android's side, alarms are fired, notification action intents are
 * sent and broadcasts go to ReminderReceiver. State is checked where the app keeps it: the
 * shui_reminder preferences, the next alarm in the shadow AlarmManager, posted notifications,
 * started activities and JSON files in the data directory. Most tests launch first so the plugin
 * is loaded. Config is either sent with schedule or written straight to preferences with
 * storeConfig.
 */
package com.pelritra.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Jobs 7-13 and 18-21: the reminder commands from the page and the broadcasts from Android. */
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest : AppTestSupport() {

    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A shadow of the real AlarmManager; peekNextScheduledAlarm returns the earliest alarm still
     * set, and nextAlarm asserts that one exists.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private fun nextAlarm() = alarms.peekNextScheduledAlarm()!!
    /**
     * Today's key in the same yyyyMMdd form that drankToday writes into the drink history.
     */
    private val today get() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    /**
     * The data part of a successful reply.
     */
    private fun data(answer: JSONObject) = answer.getJSONObject("data")

    /** Reminders all day, every day, every [gap] minutes. */
    private fun allDay(gap: Int = 20, goal: Int = 0, quick: JSONArray? = null) = JSONObject()
        .put("general", JSONObject().put("isSound", true))
        .put("alert", JSONObject().put("gap", gap).put("gold", "$goal").put("timeStart", "00:00").put("timeEnd", "23:59").put("quickAmounts", quick))

    /**
     * Overwrites the drink history with today's total only; the reminder's progress text and goal
     * check below read it.
     */
    private fun drankToday(ml: Int) = dataFile("drink_history_store.json").writeText(JSONObject().put(today, ml).toString())

    /**
     * Makes every MediaPlayer data source report a 200 ms duration, so the reminder tone can play;
     * the drink-button test checks that no playback failure was logged.
     */
    @Before
    fun tone() = ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200, 0) }

    @Test
    fun scheduleStoresTheConfigAndSetsTheAlarmWhileSaveConfigOnlyStores() {
        launch()
        // Anchors a minute ahead; the alarm lands one gap after the anchor.
        val anchor = System.currentTimeMillis() + 60_000

        assertTrue(call("schedule", allDay(gap = 30).put("anchorMs", anchor)).getBoolean("ok"))

        // With a 30-minute gap, the alarm is at anchor + 1,800,000 ms.
        assertEquals(anchor + 30 * 60_000, nextAlarm().triggerAtTime)
        val stored = JSONObject(prefs().getString("config", null)!!)
        // anchorMs only places the alarm and is not stored with the config.
        assertFalse(stored.has("anchorMs"))
        assertEquals(30, stored.getJSONObject("alert").getInt("gap"))

        // saveConfig stores the new gap but leaves the alarm that schedule set untouched.
        call("saveConfig", allDay(gap = 45).put("anchorMs", 1L))
        assertEquals("45", JSONObject(prefs().getString("config", null)!!).getJSONObject("alert").getString("gap"))
        assertEquals(anchor + 30 * 60_000, nextAlarm().triggerAtTime)
    }

    @Test
    fun nextReminderCancelClearMissedAlarmAndDiagnostics() {
        launch()
        val anchor = System.currentTimeMillis() + 60_000
        call("schedule", allDay().put("anchorMs", anchor))
        // The default gap is 20, so nextAt is anchor + 1,200,000 ms.
        assertEquals(anchor + 20 * 60_000, data(call("nextReminder")).getLong("nextAt"))
        // A missed alarm time written directly, so that diagnostics and clearMissedAlarm have one
        // to report.
        prefs().edit().putLong(ReminderScheduler.KEY_MISSED_AT, 1234L).commit()

        val diagnostics = data(call("getDiagnostics"))
        assertEquals(anchor + 20 * 60_000, diagnostics.getLong("nextAt"))
        assertEquals(20, diagnostics.getInt("gapMinutes"))
        assertEquals(1234L, diagnostics.getLong("missedAlarmAt"))
        assertEquals("1.0.0", diagnostics.getString("appVersion"))

        // Clearing zeroes the missed time and keeps it as the acknowledged time.
        call("clearMissedAlarm")
        assertEquals(0L, ReminderScheduler.missedAlarmAt(app))
        assertEquals(1234L, ReminderScheduler.missedAckAt(app))

        // After cancel, no alarm is left, and the next reminder reads as 0 and not paused.
        call("cancel")
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(0L, data(call("nextReminder")).getLong("nextAt"))
        assertFalse(data(call("nextReminder")).getBoolean("paused"))
    }

    @Test
    fun deliverReminderUsesTheOverlayThenTheNotificationThenDefers() {
        launch()
        // Stores the all-day alert directly, with no schedule and no alarm.
        storeConfig(allDay().getJSONObject("alert"))
        // With the window focused, delivery chooses overlay; without focus it posts the
        // notification and records the reminder time.
        controller.windowFocusChanged(true)
        assertEquals("overlay", data(call("deliverReminder")).getString("mode"))

        controller.windowFocusChanged(false)
        assertEquals("notification", data(call("deliverReminder")).getString("mode"))
        assertNotNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))
        assertTrue(ReminderScheduler.lastReminderAt(app) > 0)

        // storeConfig replaces the whole config, so this one has an empty alert and a paused
        // general section, which makes delivery defer.
        storeConfig(general = JSONObject().put("isPaused", true))
        assertEquals("defer", data(call("deliverReminder")).getString("mode"))
    }

    @Test
    fun testAndGoalNotificationsFromThePage() {
        launch()
        // With no language file written, the test notification's title is English.
        assertTrue(call("showNotification").getBoolean("ok"))
        assertEquals("Time to hydrate", shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID).extras.getString("android.title"))

        // A goal of 0 is refused with an error, and no goal notification is posted.
        assertEquals("目标值无效，无法生成达标通知", call("showGoalNotification", JSONObject().put("total", 500).put("goal", 0)).getString("error"))
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.GOAL_NOTIFICATION_ID))

        // A total above the goal is reported as it is (2500 / 2000), and the goal is marked as
        // notified today.
        assertTrue(call("showGoalNotification", JSONObject().put("total", 2500).put("goal", 2000)).getBoolean("ok"))
        val goal = shadowOf(nm).getNotification(ReminderScheduler.GOAL_NOTIFICATION_ID)
        assertEquals("You've had 2500ml / 2000ml goal. That's all for today's reminders.", goal.extras.getString("android.text"))
        assertTrue(ReminderScheduler.goalNotifiedToday(app))
    }

    @Test
    fun notificationHealthAndChannelRepair() {
        launch()
        // Right after launch the channel exists at high importance, so it is heads-up and not
        // downgraded.
        val health = data(call("getNotificationHealth"))
        assertEquals(ReminderScheduler.CHANNEL_ID, health.getString("channelId"))
        assertTrue(health.getBoolean("channelExists"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, health.getInt("channelImportance"))
        assertTrue(health.getBoolean("headsUp"))
        assertFalse(health.getBoolean("channelDowngraded"))

        // The user turns the channel down; a re-created ID would keep that setting.
        nm.getNotificationChannel(ReminderScheduler.CHANNEL_ID).importance = NotificationManager.IMPORTANCE_LOW
        assertTrue(data(call("getNotificationHealth")).getBoolean("channelDowngraded"))
        // After repair the checked channel is back at high importance, and two channels exist in
        // all.
        call("repairNotificationChannels")
        val repaired = data(call("getNotificationHealth"))
        assertTrue(repaired.getBoolean("channelExists"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, repaired.getInt("channelImportance"))
        assertEquals(2, nm.notificationChannels.size)
    }

    @Test
    fun settingsScreensOpenAndReportTheirState() {
        launch()
        val started = shadowOf(activity)
        // No activity resolves the battery settings intent yet, so the command reports
        // unavailable.
        assertEquals("unavailable", data(call("openBatterySettings")).getString("result"))
        // Registering a resolver for the list screen makes it the screen that is opened.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settingsScreen())
        assertEquals("list", data(call("openBatterySettings")).getString("result"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.nextStartedActivity.action)

        assertFalse(data(call("isBatteryOptimizationIgnored")).getBoolean("granted"))
        // The granted flag follows PowerManager's exemption for this package.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(data(call("isBatteryOptimizationIgnored")).getBoolean("granted"))

        // Opens the channel settings screen for the reminder channel.
        call("openNotificationChannelSettings")
        assertEquals(ReminderScheduler.CHANNEL_ID, started.nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS), settingsScreen())
        call("openNotificationSettings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.nextStartedActivity.action)
        // Here openAutoStartSettings ends on the general application settings screen, and
        // openAppSettings targets this package's details through its package URI.
        assertTrue(call("openAutoStartSettings").getBoolean("ok"))
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, started.nextStartedActivity.action)
        assertTrue(call("openAppSettings").getBoolean("ok"))
        assertEquals("package:com.pelritra.app", started.nextStartedActivity.dataString)

        // With exact alarms disallowed the permission reads as not granted; the resolver needs the
        // same package URI as the intent for it to match.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(data(call("isExactAlarmGranted")).getBoolean("granted"))
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:com.pelritra.app")), settingsScreen())
        call("openExactAlarmSettings")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.nextStartedActivity.action)
    }

    /**
     * A resolve entry naming a settings activity, registered so that an intent counts as
     * resolvable.
     */
    private fun settingsScreen() = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
    }

    @Test
    fun notificationPermissionCanBeRequestedOnceUnlessARationaleIsShown() {
        launch()
        // With notifications off and no request made yet, a request is allowed.
        shadowOf(nm).setNotificationsEnabled(false)
        assertTrue(data(call("notificationPermissionState")).getBoolean("canRequest"))

        // One request is counted in preferences; after it, with no rationale shown, no further
        // request is offered.
        call("requestNotificationPermission", JSONObject().put("source", "settings"))
        assertEquals(1, prefs().getInt(ReminderPlugin.KEY_NOTIFICATION_ASKED, 0))
        val state = data(call("notificationPermissionState"))
        assertFalse(state.getBoolean("granted"))
        assertFalse(state.getBoolean("canRequest"))

        // Once the system would show a rationale, asking again is allowed.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertTrue(data(call("notificationPermissionState")).getBoolean("canRequest"))
    }

    @Test
    fun alarmPostsTheReminderWithProgressAndDrinkButtonsThenSetsTheNextAlarm() {
        launch()
        // 500 ml drunk today toward a 2000 ml goal, with quick amounts that mix numbers and a
        // numeric string.
        drankToday(500)
        // The anchor is a minute in the past, so the alarm is set about 19 minutes ahead;
        // fireAlarm fires it at once regardless of time.
        call("schedule", allDay(goal = 2000, quick = JSONArray().put(150).put("250").put(300)).put("anchorMs", System.currentTimeMillis() - 60_000))
        val before = System.currentTimeMillis()

        alarms.fireAlarm(nextAlarm())
        idle()

        val reminder = shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID)
        assertEquals(ReminderScheduler.CHANNEL_ID, reminder.channelId)
        // 500 * 100 / 2000 = 25, shown both in the subtext and as the progress value.
        assertEquals("500 / 2000ml · 25%", reminder.extras.getString("android.subText"))
        assertEquals(25, reminder.extras.getInt("android.progress"))
        // One action per quick amount; the string "250" is read as a number too.
        assertEquals(listOf("+150ml", "+250ml", "+300ml"), reminder.actions.map { it.title.toString() })
        assertTrue(ReminderScheduler.lastReminderAt(app) >= before)
        // Firing sets the next alarm at least a full gap after the test started.
        assertTrue(nextAlarm().triggerAtTime >= before + 20 * 60_000)

        // With notifications cleared, firing the new alarm straight away posts no reminder.
        nm.cancelAll()
        alarms.fireAlarm(nextAlarm())
        idle()
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))
    }

    @Test
    fun drinkButtonRecordsTheDrinkAndReportsTheGoal() {
        launch()
        // 1900 ml of a 2000 ml goal, so one button press reaches the goal.
        drankToday(1900)
        call("schedule", allDay(goal = 2000).put("anchorMs", System.currentTimeMillis() - 60_000))
        alarms.fireAlarm(nextAlarm())
        idle()
        val nextAt = ReminderScheduler.nextReminderAt(app)

        // No quick amounts were given, so these are the default buttons; the second one adds 100
        // ml.
        shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID).actions[1].actionIntent.send()
        idle()

        // The drink is queued in pending_drinks.json for the page, with a request ID prefixed by
        // notification:.
        val pending = JSONArray(dataFile("pending_drinks.json").readText()).getJSONObject(0)
        assertEquals(100, pending.getInt("amount"))
        assertTrue(pending.getString("requestId").startsWith("notification:"))
        // Reaching 1900 + 100 = 2000 removes the reminder and posts the goal notice.
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))
        assertEquals(
            "You've had 2000ml / 2000ml goal. That's all for today's reminders.",
            shadowOf(nm).getNotification(ReminderScheduler.GOAL_NOTIFICATION_ID).extras.getString("android.text"),
        )
        // The drink does not move the next reminder earlier.
        assertTrue(ReminderScheduler.nextReminderAt(app) >= nextAt)
        // No tone playback failure was logged under the scheduler's tag.
        assertTrue(ShadowLog.getLogsForTag(ReminderScheduler.TAG).none { it.msg.startsWith("提示音播放失败") })
        // The press counts as one notification drink in analytics.
        assertEquals(1L, prefs("shui_analytics").getLong("notif_drink_count", 0))
    }

    @Test
    fun skipCancelsAndReschedulesAndDismissEndsTheSuppressWindow() {
        launch()
        call("schedule", allDay().put("anchorMs", System.currentTimeMillis() - 60_000))
        alarms.fireAlarm(nextAlarm())
        idle()
        // Removing the stored next time lets the check below show that skip writes a fresh one.
        prefs().edit().remove(ReminderScheduler.KEY_NEXT_AT).commit()

        // Skip removes the reminder, sets a future next time and starts the suppress window.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_SKIP))
        idle()
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))
        assertTrue(ReminderScheduler.nextReminderAt(app) > System.currentTimeMillis())
        assertTrue(prefs().contains(ReminderScheduler.KEY_DISMISS_SUPPRESS_UNTIL))

        // Dismiss ends the suppress window.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_DISMISS))
        idle()
        assertFalse(prefs().contains(ReminderScheduler.KEY_DISMISS_SUPPRESS_UNTIL))
    }

    @Test
    fun remindersSpeakTheAppLanguage() {
        launch()
        // The language is written after launch and still applies, so it is read when the
        // notification is built.
        setLanguage("zh-CN")
        storeConfig(allDay().getJSONObject("alert"))

        ReminderReceiver().showNotification(app)

        val reminder = shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID)
        assertEquals("该喝水啦", reminder.extras.getString("android.title"))
        // The body has no lowercase Latin letters, so no English text appears in it.
        assertTrue(reminder.extras.getString("android.text")!!.none { it in 'a'..'z' })
    }
}
