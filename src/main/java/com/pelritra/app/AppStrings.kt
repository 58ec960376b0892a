/*
 * Supplies the native notification texts in English or Chinese, asking for the language again on
 * each call so that channel names and reminder texts follow the current preference. The channel
 * texts also depend on whether sound is enabled, which gives four variants each.
 */
package com.pelritra.app

import android.content.Context

/**
 * Native 侧文案集中处，按 [AppLocale.current] 在中英文之间切换。
 */
object AppStrings {
    /** 通知渠道名称，随用户语言切换。 */
    fun channelName(context: Context, soundEnabled: Boolean): String = when {
        // Branch order matters: English with sound must come first, so the next English branch
        // only catches the silent case. The same holds for the Chinese pair.
        AppLocale.isEnglish(context) && soundEnabled -> "Water Reminder"
        AppLocale.isEnglish(context) -> "Water Reminder (Silent)"
        soundEnabled -> "喝水提醒"
        else -> "喝水提醒（静音）"
    }

    fun channelDescription(context: Context, soundEnabled: Boolean): String = when {
        // Each isEnglish call re-reads the settings file, so one lookup may read it twice.
        AppLocale.isEnglish(context) && soundEnabled ->
            "Timed water reminders — log a glass right from the notification."
        AppLocale.isEnglish(context) ->
            "Reminder sound is off: you'll still be reminded, just without sound."
        soundEnabled -> "定时喝水提醒，可直接在通知里记一杯水"
        else -> "已关闭提醒音效：照常提醒，但不发出声音"
    }

    /** 提醒通知正文标题。 */
    fun reminderTitle(context: Context): String =
        if (AppLocale.isEnglish(context)) "Time to hydrate" else "该喝水啦"

    /** 当日目标完成通知标题。 */
    fun goalTitle(context: Context): String =
        if (AppLocale.isEnglish(context)) "Daily goal reached" else "今日目标已完成"

    /**
     * Both numbers are inserted as they are, with an ml suffix. For example, total 2000 and goal
     * 1800 give "2000ml / 1800ml".
     */
    fun goalText(context: Context, total: Long, goal: Long): String =
        if (AppLocale.isEnglish(context))
            "You've had ${total}ml / ${goal}ml goal. That's all for today's reminders."
        else
            "已喝 ${total}ml / 目标 ${goal}ml，今天的提醒就到这里"
}
