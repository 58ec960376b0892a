/*
 * Checks AnalyticsTracker three ways: through the page's analytics commands sent over Ipc, through
 * its direct calls, and through two private helpers reached by reflection. Most checks read the
 * counters and markers kept in the shui_analytics preferences. Exception reports are read back
 * from the files Crashlytics writes under filesDir. restart gives a clean process state for a
 * chosen installer: it resets the singletons, clears the stats, starts Firebase again and sets the
 * install source last. Tests that never launch the activity rely on startFirebase having run
 * before each test.
 */
package com.pelritra.app

import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Job 17 and the launch's analytics, through Firebase Analytics and Crashlytics, and their rules. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AppTestSupport() {

    /**
     * Read through the getter on every use, so it reflects the current preferences, including
     * after restart clears them.
     */
    private val stats get() = prefs("shui_analytics")
    private fun count(key: String) = stats.getLong(key, 0)
    /**
     * Gives the yyyyMMdd key for a day counted back from now in whole 24-hour steps, in the
     * default time zone; the tracker's stored dates are compared against this form. For example,
     * dayKey(1) formats the instant 86,400,000 ms ago. The Long literal keeps the product from
     * overflowing Int.
     */
    private fun dayKey(daysAgo: Int) = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))
    /**
     * Logs through the tracker directly with the test's Application, bypassing the page and Ipc.
     */
    private fun event(name: String, params: JSONObject? = null) = AnalyticsTracker.logEvent(app, name, params)

    /** A fresh process, installed by [installer]. */
    private fun restart(installer: String?) {
        // Clears the tracker's cached fields, including its cached default-enabled decision, and
        // Firebase's instances, so the next check of the install source starts afresh.
        resetSingletons()
        // Cleared with commit, so each simulated process starts with no counters and no stored
        // channel.
        stats.edit().clear().commit()
        startFirebase()
        // Must be set after startFirebase, because startFirebase resets the installer to none; the
        // init or isEnabled calls that follow then see this installer.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, installer)
    }

    /** What Crashlytics wrote for the non-fatal reports so far: (reason, last_screen) each. */
    private fun crashReports(expected: Int): List<Pair<String, String?>> {
        // Crashlytics' own storage directory. The loop below waits for its event files to appear.
        val dir = File(app.filesDir, ".crashlytics.v3")
        // Polls up to 100 times, 100 ms apart (about 10 seconds), before giving up at the throw
        // below.
        repeat(100) {
            // Sorted by file name so the list can be compared with the calls in order;
            // recordException's test relies on that order.
            val events = dir.walk().filter { it.isFile && it.name.startsWith("event") }.sortedBy { it.name }.toList()
            // Returns once at least the expected number of reports exist; any extra report makes
            // the callers' whole-list assertions fail.
            if (events.size >= expected) return events.map {
                // This local app is the report's JSON "app" object, and it shadows the Application
                // property inside the lambda.
                val app = JSONObject(it.readText()).getJSONObject("app")
                // last_screen is null when the report has no custom attributes, or none with that
                // key.
                val screen = app.optJSONArray("customAttributes")?.let { keys ->
                    (0 until keys.length()).map(keys::getJSONObject).firstOrNull { k -> k.getString("key") == "last_screen" }?.getString("value")
                }
                // The reason holds the page's message and stack as the tracker joined them.
                app.getJSONObject("execution").getJSONObject("exception").getString("reason") to screen
            }
            Thread.sleep(100)
        }
        throw AssertionError("Crashlytics wrote fewer than $expected reports")
    }

    @Test
    fun pageAnalyticsCommandsReachFirebase() {
        // A plain launch runs with the sideload install source from startFirebase, so collection
        // is on by default.
        launch()
        assertTrue(call("analyticsIsEnabled").getJSONObject("data").getBoolean("enabled"))

        // One manual drink that reached the goal moves three counters: all drinks, manual drinks
        // and goal days.
        val drink = JSONObject().put("name", "drink_recorded").put("params", JSONObject().put("source", "manual_today").put("goal_reached", true))
        assertTrue(call("logAnalyticsEvent", drink).getBoolean("ok"))
        assertEquals(1L, count("drink_record_count"))
        assertEquals(1L, count("manual_drink_count"))
        assertEquals(1L, count("goal_reached_days"))
        assertTrue(call("syncAnalyticsProperties").getBoolean("ok"))

        // The message and stack arrive as one reason joined by a newline, and the screen is stored
        // as last_screen.
        call("recordAnalyticsException", JSONObject().put("message", "boom").put("stack", "at main.js:1").put("screen", "today"))
        assertEquals(listOf("boom\nat main.js:1" to "today"), crashReports(1))

        // Once collection is switched off, the same drink event leaves the counter at 1.
        call("setAnalyticsEnabled", JSONObject().put("enabled", false))
        assertFalse(call("analyticsIsEnabled").getJSONObject("data").getBoolean("enabled"))
        call("logAnalyticsEvent", drink)
        assertEquals(1L, count("drink_record_count"))
    }

    @Test
    fun launchLogsAppOpenAndThePermissionSnapshotWhenItChanges() {
        launch()

        // The first launch records today as the first open day and counts one active day.
        assertEquals(dayKey(0), stats.getString("first_open_date", null))
        assertEquals(1L, count("active_days"))
        // apk is the channel for no installer, which is the value startFirebase sets.
        assertEquals("apk", stats.getString("install_channel", null))
        // A first launch has no earlier snapshot to match, so one is written; it holds only the
        // grant and channel flags.
        val snapshot = JSONObject(stats.getString("last_permission_snapshot", null)!!)
        assertTrue(snapshot.getBoolean("notification_granted"))
        assertTrue(snapshot.getBoolean("channel_exists"))
        assertFalse(snapshot.has("asked_count") || snapshot.has("source"))
    }

    @Test
    fun countersMoveOnlyAfterAnEventReachesFirebase() {
        // With collection off, the event is dropped before it reaches Firebase, so its counter
        // must not move.
        AnalyticsTracker.setEnabled(app, false)
        event("notification_shown")
        assertEquals(0L, count("notif_shown_count"))
        AnalyticsTracker.setEnabled(app, true)
        event("notification_shown")
        // A blank event name must not throw or touch this counter.
        event("")
        assertEquals(1L, count("notif_shown_count"))

        // Without startFirebase the tracker has no context or Firebase instance, so the event
        // never reaches Firebase and the counter stays at 1.
        resetSingletons()
        event("notification_shown")
        assertEquals(1L, count("notif_shown_count"))
    }

    @Test
    fun collectionIsOffByDefaultForPlayInstallsAndFollowsTheSwitch() {
        // With com.android.vending as installer, collection starts off until the switch is turned
        // on.
        restart("com.android.vending")
        assertFalse(AnalyticsTracker.isEnabled(app))
        AnalyticsTracker.setEnabled(app, true)
        assertTrue(AnalyticsTracker.isEnabled(app))

        // This other installer starts with collection on, and the switch still turns it off.
        restart("com.example.store")
        assertTrue(AnalyticsTracker.isEnabled(app))
        AnalyticsTracker.setEnabled(app, false)
        assertFalse(AnalyticsTracker.isEnabled(app))
    }

    @Test
    fun installChannelIsNamedAfterTheInstallerAndSanitised() {
        // Maps installers to channels. The play package, the stock package installer and no
        // installer get fixed names. Others are lower-cased, have dots turned into underscores and
        // are cut to 32 characters. A name made only of symbols falls back to apk.
        val channels = listOf(
            "com.android.vending" to "play",
            "com.google.android.packageinstaller" to "apk",
            null to "apk",
            "com.Example.Store" to "com_example_store",
            "***" to "apk",
            "com.very.long.installer.name.from.a.store" to "com_very_long_installer_name_fro",
        )
        // Each case restarts, so the channel stored by the previous case cannot survive.
        for ((installer, channel) in channels) {
            restart(installer)
            AnalyticsTracker.init(app)
            assertEquals(channel, stats.getString("install_channel", null))
        }
        // Changes the installer without clearing the stats: init keeps the channel already stored,
        // so the channel is written only once.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.other.store")
        resetSingletons()
        startFirebase()
        AnalyticsTracker.init(app)
        assertEquals("com_very_long_installer_name_fro", stats.getString("install_channel", null))
    }

    @Test
    fun activeDaysCountOncePerDayAndInstallDaysSpanTheCalendar() {
        // Seeds an install three days ago, last activity yesterday and four active days, so
        // today's first open counts as a new active day.
        stats.edit().putString("first_open_date", dayKey(3)).putString("last_active_date", dayKey(1)).putLong("active_days", 4).commit()
        AnalyticsTracker.logAppOpen(app, "icon", coldStart = true)
        assertEquals(5L, count("active_days"))
        // A second, warm open on the same day does not count again, and the first open date is
        // never rewritten.
        AnalyticsTracker.logAppOpen(app, "icon", coldStart = false)
        assertEquals(5L, count("active_days"))
        assertEquals(dayKey(3), stats.getString("first_open_date", null))

        // A private helper reached by reflection and invoked with the AnalyticsTracker object
        // itself as receiver.
        val daysBetween = AnalyticsTracker::class.java.getDeclaredMethod("daysBetween", String::class.java, String::class.java)
            .apply { isAccessible = true }
        // Two days that are two calendar days apart across a month end give 3, so both end days
        // are counted. A reversed pair or an unparsable key gives 1 rather than a negative number
        // or an error.
        assertEquals(3L, daysBetween.invoke(AnalyticsTracker, "20260227", "20260301"))
        assertEquals(1L, daysBetween.invoke(AnalyticsTracker, "20260301", "20260227"))
        assertEquals(1L, daysBetween.invoke(AnalyticsTracker, "someday", "20260301"))
    }

    @Test
    fun eventParametersAreCappedAndCut() {
        // Builds 36 entries: a JSON null, a 150-character string, a 45-character key, a boolean, a
        // long beyond Int range, a nested object, then p0 to p29.
        val params = JSONObject().put("skipped", JSONObject.NULL).put("long_text", "t".repeat(150))
            .put("k".repeat(45), 1.5f).put("flag", true).put("big", 1L shl 40).put("nested", JSONObject().put("a", 1))
        repeat(30) { params.put("p$it", it) }
        // The private converter, reached by reflection.
        val toBundle = AnalyticsTracker::class.java.getDeclaredMethod("toBundle", JSONObject::class.java).apply { isAccessible = true }

        val bundle = toBundle.invoke(AnalyticsTracker, params) as Bundle

        // Skipping the null leaves 35 entries. The cap of 25 keeps the five typed entries plus p0
        // to p19, so entries are taken in insertion order.
        assertEquals(25, bundle.size())
        assertFalse(bundle.containsKey("skipped"))
        // Strings are cut to 100 characters and keys to 40, and the float comes back as a double.
        assertEquals("t".repeat(100), bundle.getString("long_text"))
        assertEquals(1.5, bundle.getDouble("k".repeat(40)), 0.0)
        assertTrue(bundle.getBoolean("flag"))
        assertEquals(1L shl 40, bundle.getLong("big"))
        // A nested object is stored as its JSON text.
        assertEquals("{\"a\":1}", bundle.getString("nested"))
        assertEquals(19, bundle.getInt("p19"))
        assertFalse(bundle.containsKey("p20"))
    }

    @Test
    fun guideStatusAndDismissCountOnlyMoveForward() {
        // Showing the guide marks it as in progress.
        event("guide_shown")
        assertEquals("in_progress", stats.getString("guide_status", null))
        // dismiss_count only rises: a lower count that arrives later is ignored, and 2 dismissals
        // still leave the guide in progress.
        event("guide_dismiss", JSONObject().put("dismiss_count", 2))
        event("guide_dismiss", JSONObject().put("dismiss_count", 1))
        assertEquals(2, stats.getInt("guide_dismiss_count", 0))
        assertEquals("in_progress", stats.getString("guide_status", null))
        // The third dismissal marks the guide dismissed, and completing it afterwards still moves
        // it to completed.
        event("guide_dismiss", JSONObject().put("dismiss_count", 3))
        assertEquals("dismissed", stats.getString("guide_status", null))
        event("guide_complete")
        assertEquals("completed", stats.getString("guide_status", null))
    }

    @Test
    fun aGoalDayIsCountedOnce() {
        // On one day: a notification drink that reaches the goal, a goal event, and a
        // notification-button drink. The goal day is counted once, both drinks are counted, and
        // neither drink is manual.
        event("drink_recorded", JSONObject().put("source", "notification").put("goal_reached", true))
        event("drink_goal_reached")
        AnalyticsTracker.logNotificationDrink(app, 300)
        assertEquals(1L, count("goal_reached_days"))
        assertEquals(2L, count("drink_record_count"))
        assertEquals(0L, count("manual_drink_count"))

        // Moving the stored goal day to yesterday makes today's goal event count as a new goal
        // day.
        stats.edit().putString("goal_reached_day", dayKey(1)).commit()
        event("drink_goal_reached")
        assertEquals(2L, count("goal_reached_days"))
    }

    @Test
    fun recordExceptionJoinsTheTextAndSetsTheScreenKey() {
        // Before init there is no Crashlytics to write to, so this report never appears among
        // those read below.
        AnalyticsTracker.recordException("ignored before init", null, null)
        AnalyticsTracker.init(app)

        // A blank message and a blank stack give the fallback reason, and a null screen sets no
        // last_screen key.
        AnalyticsTracker.recordException("", " ", null)
        // A null message leaves only the stack, which is cut to 3500 characters; the screen is cut
        // to 60.
        AnalyticsTracker.recordException(null, "s".repeat(4000), "x".repeat(80))

        val reports = crashReports(2)
        assertEquals("Unknown JavaScript error" to null, reports[0])
        assertEquals("s".repeat(3500) to "x".repeat(60), reports[1])
    }
}
