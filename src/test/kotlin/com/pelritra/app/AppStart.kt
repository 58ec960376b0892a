package com.pelritra.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The README's start command: launches MainActivity under Robolectric, the Android host here, with
 * the app's log on stdout. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTestSupport() {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        launch()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        idle()
        println("MainActivity ${activity.lifecycle.currentState}, page at ${webView.url}")
    }
}
