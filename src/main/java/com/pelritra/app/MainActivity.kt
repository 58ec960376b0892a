/*
 * Hosts the app's main screen and connects lifecycle events to the reminder, system bar and
 * analytics helpers. On creation it logs how the app was opened, passes the launch intent to the
 * reminder plugin and prepares the notification channels. Later intents are logged and delivered
 * directly. Each resume re-syncs channel names with the app language and re-applies the bar
 * palette. Configuration changes update the palette from night mode unless the web has set it. The
 * notification permission result is logged with the source stored before the request, and that
 * source is then reset.
 */
package com.pelritra.app

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.enableEdgeToEdge

class MainActivity : TauriActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Analytics is set up first, because the launch events below are logged during this same call.
    AnalyticsTracker.init(applicationContext)
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // native palette follows the system until the web sets one
    if (!ReminderPlugin.systemBarThemeFromWeb) {
      ReminderPlugin.systemBarDark = ReminderPlugin.isNightMode(resources.configuration)
    }
    ReminderPlugin.applySystemBarTheme(this)
    ReminderPlugin.holdReminderIntent(intent)
    // Analytics: record app-open source + permission snapshot
    val fromReminder = intent?.getBooleanExtra("openReminder", false) == true
    // Example: a reminder tap has openReminder true and is logged as "notification" even if its
    // action is ACTION_MAIN, because that branch is checked first. A plain launcher tap gives
    // "icon".
    val openSource = when {
      fromReminder -> "notification"
      intent?.action == Intent.ACTION_MAIN -> "icon"
      else -> "other"
    }
    AnalyticsTracker.logAppOpen(this, openSource, coldStart = true)
    if (fromReminder) AnalyticsTracker.logNotificationOpened(this, coldStart = true)
    AnalyticsTracker.logPermissionSnapshot(this, this, "startup")
    // clean up legacy notification channels
    try {
      // Failures in channel cleanup and setup are swallowed, so a notification error cannot abort
      // startup.
      ReminderScheduler.deleteLegacyChannels(this)
    } catch (_: Exception) {
    }
    // create the reminder channels and sync their names with the app language
    try {
      // The channels are created before their names are synced to the current language.
      ReminderScheduler.ensureChannels(this)
      ReminderScheduler.syncChannelLocale(this)
    } catch (_: Exception) {
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (intent.getBooleanExtra("openReminder", false)) {
      AnalyticsTracker.logAppOpen(this, "notification", coldStart = false)
      AnalyticsTracker.logNotificationOpened(this, coldStart = false)
    }
    ReminderPlugin.deliverIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // drop the bare 'default' channel
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      getSystemService(android.app.NotificationManager::class.java)
        ?.deleteNotificationChannel("default")
    }
    // keep channel names in sync with the app language on every resume
    try { ReminderScheduler.syncChannelLocale(this) } catch (_: Exception) {}
    ReminderPlugin.applySystemBarTheme(this)
    ReminderPlugin.notifyForeground()
    // Analytics: permission snapshot on resume
    AnalyticsTracker.logPermissionSnapshot(this, this, "resume")
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
      // An empty result array counts as denied, and only the first permission's result is checked.
      val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
      AnalyticsTracker.logPermissionResult(this, granted, ReminderPlugin.permissionRequestSource)
      // After the reset, a later result with no fresh source is logged as "unknown".
      ReminderPlugin.permissionRequestSource = "unknown" // consumed
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // follow the system dark mode, unless the web set the palette
    if (!ReminderPlugin.systemBarThemeFromWeb) {
      ReminderPlugin.systemBarDark = ReminderPlugin.isNightMode(newConfig)
    }
    ReminderPlugin.applySystemBarTheme(this)
  }

  companion object {
    /**
     * Only permission results carrying this request code are logged.
     */
    const val REQUEST_NOTIFICATION_PERMISSION = 1001
  }
}
