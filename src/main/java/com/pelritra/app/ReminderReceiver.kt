/*
 * Handles the app's reminder alarm and the broadcasts from its own reminder notification, and
 * posts the reminder and goal-reached notifications. onReceive routes on the intent action. Skip
 * and drink-button actions cancel the reminder and reschedule through ReminderScheduler. A dismiss
 * is logged unless a suppress timestamp in SharedPreferences is still in the future. Any other
 * non-null action counts as the alarm: it posts a reminder once the configured gap has passed, or
 * falls back to a once-a-day goal notification. cancelNotification writes that timestamp before
 * cancelling, so its own removal is not counted as a user swipe.
 */
package com.pelritra.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {

    /**
     * Only exact skip, dismiss and null actions are matched in the when; drink actions and the
     * alarm fall through to the code below, because drink actions are matched by prefix.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_SKIP -> {
                AnalyticsTracker.logNotificationSkipped(context)
                cancelNotification(context)
                ReminderScheduler.scheduleNext(context)
                return
            }
            ACTION_DISMISS -> {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // A missing key reads as 0, so a swipe with no recent cancel always passes the
                // time check and is logged.
                val until = prefs.getLong(KEY_DISMISS_SUPPRESS_UNTIL, 0L)
                if (System.currentTimeMillis() > until) {
                    AnalyticsTracker.logNotificationDismissed(context)
                }
                // Clearing the key after any dismiss means one cancel can silence at most one
                // dismiss broadcast.
                prefs.edit().remove(KEY_DISMISS_SUPPRESS_UNTIL).apply()
                return
            }
            null -> return
        }

        // The action is non-null here because the null branch returned above; the elvis only
        // narrows the type to String.
        val action = intent.action ?: return
        if (action.startsWith(ACTION_DRINK_PREFIX)) {
            // For example, an action ending in "DRINK_250" yields 250. A non-numeric, zero or
            // negative suffix records nothing, but the notification is still cancelled and the
            // next alarm scheduled.
            val amount = action.removePrefix(ACTION_DRINK_PREFIX).toIntOrNull()
            if (amount != null && amount > 0) {
                AnalyticsTracker.logNotificationDrink(context, amount.toLong())
                ReminderScheduler.appendPendingDrink(context, amount)
                ReminderScheduler.playConfirmTone(context)
                // Recording a drink may cross today's goal, so the goal notification is tried at
                // once, tagged with the button trigger.
                val reachedGoal = notifyGoalReached(context, "notification_action")
                if (reachedGoal) Log.i(TAG, "通知栏记水达标：已发送达标通知")
            }
            cancelNotification(context)
            ReminderScheduler.scheduleNext(context)
            return
        }

        // otherwise it's the alarm firing
        val now = System.currentTimeMillis()
        val last = ReminderScheduler.lastReminderAt(context)
        // The gap is converted to milliseconds for the comparison; the minute values below are
        // only for the log. For example, a 60-minute gap is 3,600,000 ms, so an alarm 45 minutes
        // after the last reminder posts nothing.
        val gap = ReminderScheduler.gapMinutes(context) * 60_000L
        val sinceLastMin = (now - last) / 60_000L
        val gapMin = gap / 60_000L
        Log.i(TAG, "闹钟触发：距上次提醒 ${sinceLastMin} 分钟 / 间隔阈值 ${gapMin} 分钟")
        if (now - last >= gap) {
            if (ReminderScheduler.canPostNotifications(context)) {
                // When no reminder is posted, fall back to the goal-reached
                // notification if the goal has been crossed.
                if (ReminderScheduler.shouldNotify(context) &&
                    showNotification(context, "alarm")
                ) {
                    // markReminder runs only when showNotification returned true, so a post
                    // refused with SecurityException is not recorded as a reminder.
                    ReminderScheduler.markReminder(context)
                } else if (notifyGoalReached(context)) {
                    Log.i(TAG, "今日已达标：补发达标通知")
                } else {
                    Log.i(TAG, "不发通知：已暂停或今日饮水量已达标")
                }
            } else {
                // Without notification permission, neither the reminder nor the goal fallback is
                // tried; only the block reason is logged.
                AnalyticsTracker.logNotificationBlocked(
                    context,
                    "alarm",
                    ReminderScheduler.blockReason(context),
                )
            }
        } else {
            Log.i(TAG, "不发通知：间隔内已提醒过（前台全屏承接）")
        }
        // Every alarm path reaches this line and schedules the next alarm, whether or not anything
        // was posted.
        ReminderScheduler.scheduleNext(context)
    }

    /** Cancels the reminder and ignores the resulting dismiss broadcast for two seconds. */
    private fun cancelNotification(context: Context) {
        // The stamp is written before the cancel so it is already in place when a dismiss
        // broadcast arrives. apply() updates the in-memory preferences at once. A cancel at time t
        // ignores a dismiss up to t + 2000 ms.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(
                KEY_DISMISS_SUPPRESS_UNTIL,
                System.currentTimeMillis() + 2_000L,
            )
            .apply()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    /**
     * The goal-reached notification, fired at most once per day, by the
     * alarm or a notification button. [false] when disabled, already sent
     * today, no goal progress is available, or not permitted.
     */
    private fun notifyGoalReached(context: Context, trigger: String = "alarm_fallback"): Boolean {
        if (!ReminderScheduler.alertsEnabled(context)) return false
        if (ReminderScheduler.goalNotifiedToday(context)) return false
        val (today, goal) = ReminderScheduler.goalProgress(context) ?: return false
        if (!ReminderScheduler.canPostNotifications(context)) return false
        if (!showGoalNotification(context, today, goal, trigger)) return false
        // The day is marked only after delivery succeeds, so a refused post leaves a later trigger
        // free to retry.
        ReminderScheduler.markGoalNotified(context)
        return true
    }

    /**
     * Uses its own notification id, separate from the reminder's, so it does not replace a
     * reminder that is showing, and cancelNotification leaves it alone. Returns true only when
     * notify did not throw.
     */
    fun showGoalNotification(
        context: Context,
        todayMl: Long,
        goalMl: Long,
        trigger: String = "unknown",
    ): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        val cid = ReminderScheduler.channelId(context)
        // The loud variant is chosen by channel-id prefix. ensureChannel is given the same id
        // before the builder uses it.
        val loud = cid.startsWith(CHANNEL_LOUD)
        ReminderScheduler.ensureChannel(context, nm, cid)

        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 3 differs from the reminder's code 1. Both intents target MainActivity, so
        // with a shared code FLAG_UPDATE_CURRENT would overwrite the reminder's openReminder
        // extra.
        val openPi = PendingIntent.getActivity(
            context, 3, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, cid)
            .setSmallIcon(R.drawable.ic_stat_water)
            .setLargeIcon(
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_large)
            )
            .setColor(CELEBRATE_COLOR)
            .setContentTitle(AppStrings.goalTitle(context))
            .setContentText(AppStrings.goalText(context, todayMl, goalMl))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(openPi)
        if (loud) {
            builder.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioManager.STREAM_NOTIFICATION,
            )
            // The pattern is off 0 ms, on 120 ms, off 90 ms, on 120 ms.
            builder.setVibrate(longArrayOf(0, 120, 90, 120))
        } else {
            builder.setSound(null)
            builder.setVibrate(longArrayOf(0, 100))
        }
        return try {
            nm.notify(GOAL_NOTIFICATION_ID, builder.build())
            Log.i(TAG, "达标通知已投递：渠道=$cid")
            AnalyticsTracker.logGoalNotification(context, trigger)
            true
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted — not marked as sent, so a
            // later trigger can retry.
            Log.w(TAG, "达标通知投递被拒绝（POST_NOTIFICATIONS 未授予）", e)
            false
        }
    }

    /**
     * Builds the reminder from today's amount and goal. The goal ratio picks the message text and
     * drives the progress bar and subtext.
     */
    fun showNotification(context: Context, trigger: String = "alarm"): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        val cid = ReminderScheduler.channelId(context)
        val loud = cid.startsWith(CHANNEL_LOUD)
        ReminderScheduler.ensureChannel(context, nm, cid)

        // Tapping the notification opens the app in reminder mode.
        val openApp = Intent(context, MainActivity::class.java).apply {
            putExtra("openReminder", true)
            // Reuse the existing activity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPi = PendingIntent.getActivity(
            context, 1, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Swiping the notification away reports a dismiss, unless
        // cancelNotification() has just stamped a suppress window.
        val dismissPi = PendingIntent.getBroadcast(
            context, 10,
            Intent(context, ReminderReceiver::class.java).setAction(ACTION_DISMISS),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val todayMl = ReminderScheduler.todayAmount(context)
        val goalMl = ReminderScheduler.goalAmount(context)
        // For example, 1500 of 2000 gives 0.75, and 2500 of 2000 clamps to 1.0. A goal of 0 or
        // less gives 0.0 and avoids dividing by zero.
        val ratio = if (goalMl > 0) (todayMl.toDouble() / goalMl).coerceIn(0.0, 1.0) else 0.0
        val body = ReminderCopy.pick(context, ratio)

        val builder = NotificationCompat.Builder(context, cid)
            .setSmallIcon(R.drawable.ic_stat_water)
            .setLargeIcon(
                BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_large)
            )
            .setColor(NOTIFY_COLOR)
            .setContentTitle(AppStrings.reminderTitle(context))
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .setDeleteIntent(dismissPi)

        // Show today's progress toward the goal.
        if (goalMl > 0) {
            // The percentage is capped at 99 until the goal is actually met: 1990 of 2000 gives
            // 99.5, which truncates to 99, and only todayMl >= goalMl shows 100.
            val pct = if (todayMl >= goalMl) 100 else (ratio * 100).toInt().coerceIn(0, 99)
            // For example, this shows "1500 / 2000ml · 75%".
            builder.setSubText("$todayMl / ${goalMl}ml · $pct%")
            builder.setProgress(100, pct, false)
        }

        // Sound and vibration depend on whether the loud channel is in use.
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (loud) {
            builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
            // The loud pattern is two 200 ms pulses separated by a 120 ms pause; the quiet channel
            // gets a single 120 ms pulse.
            builder.setVibrate(longArrayOf(0, 200, 120, 200))
        } else {
            builder.setSound(null)
            builder.setVibrate(longArrayOf(0, 120))
        }
        // Before API 26 there are no channels; request default vibration
        // on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && loud) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }

        // One-tap record buttons (may be empty).
        ReminderScheduler.drinkActions(context).forEachIndexed { i, ml ->
            builder.addAction(
                R.drawable.ic_stat_water,
                "+${ml}ml",
                drinkAction(context, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, ml, i + 2),
            )
        }

        val notification = builder.build()

        // The permission may be revoked between the caller's check and delivery.
        return try {
            // Reusing NOTIFICATION_ID replaces any reminder still showing instead of stacking a
            // second one.
            nm.notify(NOTIFICATION_ID, notification)
            Log.i(TAG, "通知已投递：渠道=$cid id=$NOTIFICATION_ID")
            AnalyticsTracker.logNotificationShown(context, trigger, loud)
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "通知投递被拒绝（POST_NOTIFICATIONS 未授予）", e)
            // Failures are logged with reason "security_exception" and return false, so the alarm
            // path does not call markReminder.
            AnalyticsTracker.logNotificationFailed(context, trigger, "security_exception")
            false
        }
    }

    /**
     * Each button's action string carries its amount, such as DRINK_250, which onReceive parses
     * back. The distinct actions keep the buttons' PendingIntents apart; the request code is the
     * button position plus 2.
     */
    private fun drinkAction(
        context: Context,
        flags: Int,
        amount: Int,
        requestCode: Int,
    ): PendingIntent = PendingIntent.getBroadcast(
        context, requestCode,
        Intent(context, ReminderReceiver::class.java).setAction("$ACTION_DRINK_PREFIX$amount"),
        flags,
    )

    /**
     * These action strings are matched in onReceive against the intents built here, so changing
     * one needs both sides kept in step.
     */
    private companion object {
        private const val TAG = "ShuiReminder"
        private const val ACTION_SKIP = "com.pelritra.app.SKIP"
        private const val ACTION_DISMISS = "com.pelritra.app.DISMISS"
        private const val ACTION_DRINK_PREFIX = "com.pelritra.app.DRINK_"
        private const val PREFS = "shui_reminder"
        private const val KEY_DISMISS_SUPPRESS_UNTIL = "dismiss_suppress_until_ms"
        // The reminder and goal notifications have separate ids, so both can show at once.
        private const val NOTIFICATION_ID = 2001
        private const val GOAL_NOTIFICATION_ID = 2002
        // This is compared as a prefix of ReminderScheduler.channelId() to choose loud or quiet
        // sound and vibration.
        private const val CHANNEL_LOUD = "shui-reminder-v5"
        private const val CELEBRATE_COLOR = 0xFF10B981.toInt()
        private const val NOTIFY_COLOR = 0xFF3B82F6.toInt()
    }
}
