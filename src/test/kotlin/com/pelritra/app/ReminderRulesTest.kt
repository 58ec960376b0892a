/*
 * Pins down the reminder rules of ReminderScheduler, ReminderReceiver, ReminderCopy and AppLocale
 * under Robolectric. Each test writes config and data files through AppTestSupport helpers, then
 * reads back stored slots, alarms, notifications and flags. Times come from at, which places a
 * weekday of a coming week at a clock time, so expected slots are exact millisecond values.
 * Several steps depend on order: an alarm is scheduled first so that a later cancel can be seen,
 * and shared JSON objects are mutated in place between steps.
 */
package com.pelritra.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The rules the reminder jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest : AppTestSupport() {

    /**
     * Looked up on each access, so every assertion sees the current application's service.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Robolectric shadow of the AlarmManager; peekNextScheduledAlarm gives the alarm still
     * registered, or null once it is cancelled.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    /**
     * Today's yyyyMMdd key, under which the goal test writes the drink history.
     */
    private val today get() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

    /** [weekday] (Monday = 1) of a week to come, at [time]. */
    private fun at(weekday: Int, time: String): Long = Calendar.getInstance().apply {
        // Moving a week ahead before setting the weekday keeps the results in the future. Calendar
        // counts Sunday as 1, hence weekday + 1, so at(1, x) is a Monday and at(2, x) the Tuesday
        // after it.
        add(Calendar.DAY_OF_MONTH, 7)
        set(Calendar.DAY_OF_WEEK, weekday + 1)
        set(Calendar.HOUR_OF_DAY, time.substringBefore(':').toInt())
        set(Calendar.MINUTE, time.substringAfter(':').toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Alert config for one time window; gap is in minutes, as the expected slots show: 09:00 plus
     * 30 gives 09:30.
     */
    private fun alert(gap: Int, start: String, end: String) =
        JSONObject().put("gap", gap).put("timeStart", start).put("timeEnd", end)

    /**
     * Schedules from anchor and reads back the stored next slot, which is 0 after a cancel.
     */
    private fun nextAfter(anchor: Long): Long {
        ReminderScheduler.scheduleNext(app, anchor)
        return ReminderScheduler.nextReminderAt(app)
    }

    @Test
    fun scheduleNextStepsThroughWeekdaysAndTheTimeWindow() {
        // Only weekday 2 is allowed, so a Monday 08:50 anchor jumps to Tuesday's window start, and
        // the registered alarm carries that same time.
        storeConfig(alert(30, "09:00", "18:00").put("weekdays", JSONArray().put(2)))
        assertEquals(at(2, "09:00"), nextAfter(at(1, "08:50")))
        assertEquals(at(2, "09:00"), alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        // With no weekdays list every day counts. Before the window the slot is its start, inside
        // it anchor plus gap, and 17:45 + 30 = 18:15 passes the 18:00 end, so it rolls to the next
        // day's 09:00.
        storeConfig(alert(30, "09:00", "18:00"))
        assertEquals(at(1, "09:00"), nextAfter(at(1, "07:00")))
        assertEquals(at(1, "09:30"), nextAfter(at(1, "09:00")))
        assertEquals(at(2, "09:00"), nextAfter(at(1, "17:45")))

        // Window across midnight: 01:20 + 30 = 01:50 stays inside; 01:40 + 30 = 02:10 passes the
        // 02:00 end, so the next opening is 22:00 that day; 23:40 + 30 = 00:10 lands on Tuesday,
        // still inside.
        storeConfig(alert(30, "22:00", "02:00"))
        assertEquals(at(1, "01:50"), nextAfter(at(1, "01:20")))
        assertEquals(at(1, "22:00"), nextAfter(at(1, "01:40")))
        assertEquals(at(2, "00:10"), nextAfter(at(1, "23:40")))
    }

    @Test
    fun scheduleNextSkipsQuietHoursAndGapOneIgnoresEveryLimit() {
        // The later put calls mutate this object in place, so each storeConfig sees the flag as
        // set just before it.
        val quiet = JSONObject().put("quietEnabled", true).put("quietStart", "12:00").put("quietEnd", "13:00")
        storeConfig(alert(30, "08:00", "23:00"), quiet)
        // 11:50 + 30 = 12:20 falls in the 12:00 to 13:00 quiet hours; the expected slot is 13:20,
        // not the quiet end.
        assertEquals(at(3, "13:20"), nextAfter(at(3, "11:50")))

        storeConfig(alert(30, "08:00", "23:00"), quiet.put("quietEnabled", false))
        // The same anchor with quiet hours off gives the plain 12:20.
        assertEquals(at(3, "12:20"), nextAfter(at(3, "11:50")))

        storeConfig(alert(1, "09:00", "18:00").put("weekdays", JSONArray().put(5)), quiet.put("quietEnabled", true))
        // Gap 1 ignores the Friday-only list, the 18:00 end and the quiet hours: a Wednesday 20:00
        // anchor yields 20:01.
        assertEquals(at(3, "20:01"), nextAfter(at(3, "20:00")))
    }

    @Test
    fun scheduleNextCancelsWhenPausedOrWithoutASlotAndKeepsTheAlarmWithoutConfig() {
        storeConfig(alert(30, "09:00", "18:00"))
        // Arms an alarm first so that the cancel below is observable.
        nextAfter(at(1, "10:00"))
        storeConfig(alert(30, "09:00", "18:00"), JSONObject().put("isPaused", true))
        // A paused config makes nextReminderAt read 0 and leaves no alarm.
        assertEquals(0L, nextAfter(at(1, "10:00")))
        assertNull(alarms.peekNextScheduledAlarm())

        storeConfig(alert(30, "09:00", "18:00"))
        nextAfter(at(1, "10:00"))
        storeConfig(alert(30, "09:00", "18:00").put("weekdays", JSONArray().put(9)))
        // Weekday 9 matches no day, so no slot exists and the earlier alarm is cancelled as well.
        assertEquals(0L, nextAfter(at(1, "10:00")))
        assertNull(alarms.peekNextScheduledAlarm())

        storeConfig(alert(30, "09:00", "18:00"))
        nextAfter(at(1, "10:00"))
        // With the config key gone, scheduling from a Thursday anchor still reports the Monday
        // 10:30 slot set just before, and keeps its alarm.
        prefs().edit().remove("config").commit()
        assertEquals(at(1, "10:30"), nextAfter(at(4, "10:00")))
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun notifyRulesFollowPauseSwitchGoalAndGap() {
        // With nothing stored, alerts count as off and nothing is due.
        assertFalse(ReminderScheduler.alertsEnabled(app))
        assertFalse(ReminderScheduler.shouldNotify(app))

        // An empty config object turns alerts on, yet shouldNotify stays false.
        prefs().edit().putString("config", "{}").commit()
        assertTrue(ReminderScheduler.alertsEnabled(app))
        assertFalse(ReminderScheduler.shouldNotify(app))

        // isNotification false in the second object switches alerts off.
        storeConfig(JSONObject().put("gold", "2000"), JSONObject().put("isNotification", false))
        assertFalse(ReminderScheduler.alertsEnabled(app))

        storeConfig(JSONObject().put("gold", "2000"))
        dataFile("drink_history_store.json").writeText(JSONObject().put(today, JSONObject().put("total", 1500)).toString())
        // 26 hours back always lies before today's midnight.
        val yesterday = System.currentTimeMillis() - 26 * 3600_000L
        // Pending entries: 499 now, 300 from yesterday, and a negative one without a timestamp.
        dataFile("pending_drinks.json").writeText(JSONArray()
            .put(JSONObject().put("amount", 499).put("timestamp", System.currentTimeMillis()))
            .put(JSONObject().put("amount", 300).put("timestamp", yesterday))
            .put(JSONObject().put("amount", -50)).toString())
        // 1500 + 499 = 1999; yesterday's 300 and the negative entry are left out. Below the 2000
        // goal a reminder is due and goalProgress is null.
        assertEquals(1999L, ReminderScheduler.todayAmount(app))
        assertTrue(ReminderScheduler.shouldNotify(app))
        assertNull(ReminderScheduler.goalProgress(app))

        ReminderScheduler.appendPendingDrink(app, 1)
        // One more gives 2000, meeting the goal: no reminder, and progress reports drunk and goal
        // as 2000 each.
        assertFalse(ReminderScheduler.shouldNotify(app))
        assertEquals(2000L to 2000L, ReminderScheduler.goalProgress(app))

        storeConfig(JSONObject().put("gold", "2000").put("gap", 1))
        // With gap 1 a reminder is due even with the goal met.
        assertTrue(ReminderScheduler.shouldNotify(app))
    }

    @Test
    fun drinkActionsParseTheQuickAmountsOrFallBack() {
        // Stores the given values, mixed types included, as quickAmounts and returns the parsed
        // actions.
        fun actions(vararg amounts: Any): List<Int> {
            storeConfig(JSONObject().put("quickAmounts", JSONArray(amounts.toList())))
            return ReminderScheduler.drinkActions(app)
        }
        // A numeric string counts; four inputs give three values in ascending order, without 1500.
        assertEquals(listOf(50, 80, 300), actions(300, "50", 1500, 80))
        // 2.7 and 5000 come back as 10 and 1000, and the string 40 is parsed.
        assertEquals(listOf(10, 40, 1000), actions(2.7, 5000, "40"))
        // Entries that are not numbers make the whole list fall back to DRINK_ACTIONS, 20 and 30
        // included.
        assertEquals(ReminderScheduler.DRINK_ACTIONS, actions("x", 20, true, 30))
        storeConfig()
        assertEquals(ReminderScheduler.DRINK_ACTIONS, ReminderScheduler.drinkActions(app))
    }

    @Test
    fun missedAlarmIsFlaggedOnceAndAcknowledged() {
        storeConfig(alert(20, "00:00", "23:59"))
        val slot = System.currentTimeMillis() - 10 * 60_000
        // Writes a past next slot directly, with no alarm registered behind it.
        prefs().edit().putLong(ReminderScheduler.KEY_NEXT_AT, slot).commit()

        ReminderScheduler.detectMissedAlarm(app)
        assertEquals(slot, ReminderScheduler.missedAlarmAt(app))
        // The slot is flagged as missed, and with no alarm ever set the handle counts as cleared.
        assertTrue(ReminderScheduler.alarmHandleWasCleared(app))

        ReminderScheduler.clearMissedAlarm(app)
        // Clearing records the slot as acknowledged, so detecting again does not flag it a second
        // time.
        assertEquals(slot, ReminderScheduler.missedAckAt(app))
        ReminderScheduler.detectMissedAlarm(app)
        assertEquals(0L, ReminderScheduler.missedAlarmAt(app))

        // A real schedule sets a future slot, which is not missed.
        ReminderScheduler.scheduleNext(app, System.currentTimeMillis())
        ReminderScheduler.detectMissedAlarm(app)
        assertEquals(0L, ReminderScheduler.missedAlarmAt(app))

        val overdue = System.currentTimeMillis() - 5 * 60_000
        // An overdue slot written after that alarm was registered is flagged, but the handle is
        // not reported cleared.
        prefs().edit().putLong(ReminderScheduler.KEY_NEXT_AT, overdue).commit()
        ReminderScheduler.detectMissedAlarm(app)
        assertEquals(overdue, ReminderScheduler.missedAlarmAt(app))
        assertFalse(ReminderScheduler.alarmHandleWasCleared(app))
        // Showing a reminder clears the flag and acknowledges the overdue slot.
        ReminderScheduler.markReminder(app)
        assertEquals(0L, ReminderScheduler.missedAlarmAt(app))
        assertEquals(overdue, ReminderScheduler.missedAckAt(app))
    }

    @Test
    fun deliverForegroundDefersWhenPausedSwitchedOffBlockedOrDone() {
        // Paused and switched-off configs both return defer.
        storeConfig(JSONObject().put("gold", "1000"), JSONObject().put("isPaused", true))
        assertEquals("defer", ReminderScheduler.deliverForeground(app))
        storeConfig(JSONObject().put("gold", "1000"), JSONObject().put("isNotification", false))
        assertEquals("defer", ReminderScheduler.deliverForeground(app))

        storeConfig(JSONObject().put("gold", "1000"))
        // A channel at IMPORTANCE_NONE counts as blocked; it is deleted afterwards so that the
        // later steps are not blocked.
        nm.createNotificationChannel(NotificationChannel(ReminderScheduler.CHANNEL_ID, "off", NotificationManager.IMPORTANCE_NONE))
        assertEquals("channel_disabled", ReminderScheduler.blockReason(app))
        assertEquals("defer", ReminderScheduler.deliverForeground(app))
        nm.deleteNotificationChannel(ReminderScheduler.CHANNEL_ID)

        // 1000 drunk meets the 1000 goal: deferred, nothing posted, and the last reminder time
        // stays 0.
        ReminderScheduler.appendPendingDrink(app, 1000)
        assertEquals("defer", ReminderScheduler.deliverForeground(app))
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))
        assertEquals(0L, ReminderScheduler.lastReminderAt(app))

        // Raising the goal to 2000 leaves 1000 short, so a notification is posted.
        storeConfig(JSONObject().put("gold", "2000"))
        assertEquals("notification", ReminderScheduler.deliverForeground(app))
        assertNotNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))
    }

    @Test
    fun goalNotificationComesOnceADay() {
        storeConfig(alert(20, "00:00", "23:59").put("gold", "500"))
        ReminderScheduler.appendPendingDrink(app, 600)
        // The intent an alarm delivers to ReminderReceiver.
        val alarm = Intent(app, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_REMINDER)

        // Past the goal the receiver posts the goal notification instead of a reminder.
        ReminderReceiver().onReceive(app, alarm)
        assertEquals("Daily goal reached", shadowOf(nm).getNotification(ReminderScheduler.GOAL_NOTIFICATION_ID).extras.getString("android.title"))
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.NOTIFICATION_ID))

        // Clearing posted notifications lets the second receive show that no goal notice comes
        // again the same day.
        nm.cancelAll()
        ReminderReceiver().onReceive(app, alarm)
        assertNull(shadowOf(nm).getNotification(ReminderScheduler.GOAL_NOTIFICATION_ID))

        // Marking the goal as notified on another day lets it be posted again.
        prefs().edit().putString(ReminderScheduler.KEY_GOAL_NOTIFIED, "20000101").commit()
        ReminderReceiver().onReceive(app, alarm)
        assertNotNull(shadowOf(nm).getNotification(ReminderScheduler.GOAL_NOTIFICATION_ID))
    }

    @Test
    fun dismissIsLoggedOnlyOutsideTheSuppressWindowOfACancel() {
        // Private field of AnalyticsTracker, read by reflection; the null receiver of getBoolean
        // reads it as a static field. The test takes it as the sign that an event was logged.
        val eventLogged = AnalyticsTracker::class.java.getDeclaredField("syncScheduled").apply { isAccessible = true }
        val dismiss = Intent(app, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_DISMISS)
        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION_SKIP))
        // Runs main-looper tasks due within a second; the skip alone logs nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(eventLogged.getBoolean(null))

        ReminderReceiver().onReceive(app, dismiss)
        assertFalse(eventLogged.getBoolean(null))
        // The first dismiss after the skip falls in its suppress window: it is not logged, and the
        // suppress key is removed.
        assertFalse(prefs().contains(ReminderScheduler.KEY_DISMISS_SUPPRESS_UNTIL))

        ReminderReceiver().onReceive(app, dismiss)
        // With the key gone, the next dismiss is logged.
        assertTrue(eventLogged.getBoolean(null))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun reminderCopyMatchesTheStageAndNeverRepeatsBackToBack() {
        // Reads a private text list of the ReminderCopy object by field name.
        fun pool(name: String) = ReminderCopy::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ReminderCopy) as List<String>
        // Progress below 0.25, and NaN, use the START texts; 0.25, 0.5 and 0.75 open the HALF,
        // NEAR and ALMOST pools, and 1.5 stays in ALMOST.
        assertTrue(ReminderCopy.pick(app, 0.24) in pool("START_EN"))
        assertTrue(ReminderCopy.pick(app, Double.NaN) in pool("START_EN"))
        assertTrue(ReminderCopy.pick(app, 0.25) in pool("HALF_EN"))
        assertTrue(ReminderCopy.pick(app, 0.5) in pool("NEAR_EN"))
        assertTrue(ReminderCopy.pick(app, 0.75) in pool("ALMOST_EN"))
        assertTrue(ReminderCopy.pick(app, 1.5) in pool("ALMOST_EN"))

        val picks = List(60) { ReminderCopy.pick(app, 0.6) }
        // Sixty picks in one stage, and no two neighbours are equal.
        picks.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
        setLanguage("zh")
        assertTrue(ReminderCopy.pick(app, 0.6) in pool("NEAR"))
    }

    @Test
    fun languageComesFromTheFileElseTheSystemAndPicksTheTexts() {
        // The default locale is JVM-wide, so it is restored in finally for later tests.
        val system = Locale.getDefault()
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            // With no language set, the system's Chinese locale chooses ZH, and so does the value
            // system.
            assertEquals(AppLocale.ZH, AppLocale.current(app))
            setLanguage("system")
            assertEquals(AppLocale.ZH, AppLocale.current(app))
            // A non-string language and an unparseable file both fall back to the system locale.
            dataFile("config_store.json").writeText("{\"language\": 7}")
            assertEquals(AppLocale.ZH, AppLocale.current(app))
            dataFile("config_store.json").writeText("not json")
            assertEquals(AppLocale.ZH, AppLocale.current(app))
            setLanguage("fr")
            // An unsupported code gives EN even on a Chinese system.
            assertEquals(AppLocale.EN, AppLocale.current(app))
            Locale.setDefault(Locale.US)
            // Under a US system the code is matched whatever its case and region, so ZH-tw gives
            // ZH and the strings below come out in Chinese.
            setLanguage("ZH-tw")
            assertEquals(AppLocale.ZH, AppLocale.current(app))
            assertEquals("喝水提醒（静音）", AppStrings.channelName(app, false))
            assertEquals("已关闭提醒音效：照常提醒，但不发出声音", AppStrings.channelDescription(app, false))
            assertEquals("已喝 2000ml / 目标 1800ml，今天的提醒就到这里", AppStrings.goalText(app, 2000, 1800))
            setLanguage("system")
            // Back on system with a US default, the texts are English; false picks the silent
            // channel name.
            assertEquals("Water Reminder", AppStrings.channelName(app, true))
            assertEquals("Water Reminder (Silent)", AppStrings.channelName(app, false))
            assertEquals("Daily goal reached", AppStrings.goalTitle(app))
        } finally {
            Locale.setDefault(system)
        }
    }
}
