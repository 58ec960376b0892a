/*
 * Launches MainActivity and checks what start-up leaves behind: the notification channels, the
 * window palette and the first analytics records. The first test plants an outdated channel and
 * sets the app language to zh-CN before launch. It then expects the old channel to be removed and
 * the current one to be named in that language. The second test runs under the night resource
 * qualifier and expects the dark palette.
 */
package com.pelritra.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTestSupport() {

    /**
     * Looked up from the test's Application on each use.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun launchSetsUpChannelsPaletteAndAnalytics() {
        // An earlier channel ID, which launch is expected to delete.
        nm.createNotificationChannel(NotificationChannel("shui-reminder-v4", "old", NotificationManager.IMPORTANCE_HIGH))
        setLanguage("zh-CN")

        launch()

        assertNull(nm.getNotificationChannel("shui-reminder-v4"))
        assertEquals("喝水提醒", nm.getNotificationChannel(ReminderScheduler.CHANNEL_ID).name)
        // Day mode: a transparent status bar over the light surface color, with the light status
        // bar appearance (dark icons).
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        val background = (activity.window.decorView.background as ColorDrawable).color
        assertEquals(ContextCompat.getColor(app, R.color.shui_surface_light), background)
        assertTrue(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        val analytics = prefs("shui_analytics")
        assertEquals(1L, analytics.getLong("active_days", 0))
        assertNotNull(analytics.getString("last_permission_snapshot", null))
        // An ACTION_MAIN launch carries no reminder tap, so nothing is pending for the page.
        assertFalse(ReminderPlugin.reminderPending)
    }

    @Test
    @Config(qualifiers = "night")
    fun launchInNightModeUsesTheDarkPalette() {
        launch()

        val background = (activity.window.decorView.background as ColorDrawable).color
        assertEquals(ContextCompat.getColor(app, R.color.shui_surface_dark), background)
        // In night mode the light status bar appearance is off, which suits the dark surface.
        assertFalse(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }
}
