/*
 * Picks a hydration reminder message whose tone matches how far the user is toward a goal. Four
 * progress stages each have a Chinese and an English pool of twelve lines. `pick` maps the ratio
 * to a stage, chooses the language through `AppLocale.isEnglish`, and draws a random line. It
 * remembers the last index per stage in the `shui_reminder` SharedPreferences file so the same
 * line does not repeat back to back.
 */
package com.pelritra.app

import android.content.Context

object ReminderCopy {

    /**
     * Each pool is non-empty, which `indices.random()` in `pick` needs, since it throws on an
     * empty range.
     */
    private val START = listOf(
        "新的一天从一杯水开始，来一杯吧",
        "刚起步，先喝口水润润嗓子",
        "身体刚开始补水，别停下",
        "现在喝一杯，今天会很轻松",
        "第一杯水永远最值，先从这杯开始",
        "还早，慢慢把节奏建立起来",
        "起身走走，顺便接杯水",
        "提醒一下：该补水了",
        "别等到口渴才喝，现在正好",
        "一小口水也是进步，来吧",
        "给身体开个好头，干杯",
        "先来一杯，给今天开个好头"
    )

    private val HALF = listOf(
        "已经四分之一了，继续保持",
        "进度不错，再来一杯稳稳推进",
        "节奏起来了，别断",
        "喝一口，离目标更近一点",
        "身体正在变好，别停下来",
        "这一杯下去，状态会更清醒",
        "补水进行中，保持这个势头",
        "再补几杯，进度会更稳",
        "现在的你比刚起床时更水润了",
        "不必大口，小口多次最有效",
        "继续按节奏来，稳稳的",
        "记得喝水，也记得起身活动"
    )

    private val NEAR = listOf(
        "已经过半，胜利在望",
        "再补几杯，今天就很稳了",
        "势头很好，别松懈",
        "今天的目标越来越近了",
        "继续喝，身体会感谢你",
        "过半的进度，值得再喝一杯",
        "保持住，这个节奏刚刚好",
        "再来一杯，向目标冲刺",
        "你已经比大多数人喝得多了",
        "喝口水，给自己一个小小的奖励",
        "补水过半，状态在线",
        "剩下的交给每一杯水"
    )

    private val ALMOST = listOf(
        "只差最后几杯，别放弃",
        "快到目标了，一鼓作气",
        "胜利就在眼前，再来一杯",
        "最后冲刺，今天的目标马上达成",
        "已经很接近了，坚持一下",
        "再喝一杯就离目标更近了",
        "收尾阶段，稳稳喝完",
        "今天的你非常自律，继续",
        "最后这一段，交给这杯水",
        "差距不大了，喝完就达标",
        "保持住，马上就能完成目标",
        "再补一杯，今天就算圆满"
    )

    // ── English variants ──

    private val START_EN = listOf(
        "Start your day with a glass of water.",
        "Just getting started — take a sip.",
        "You're starting to rehydrate. Keep it up.",
        "Have a glass now and the day will feel easier.",
        "The first glass counts most. Start here.",
        "It's early. Build your rhythm slowly.",
        "Get up, stretch, and grab a glass of water.",
        "Just a reminder: time to hydrate.",
        "Don't wait until you're thirsty. Now is perfect.",
        "Even a small sip is progress. Go on.",
        "Give your body a good start. Cheers!",
        "Start with a glass and set the tone for today."
    )

    private val HALF_EN = listOf(
        "A quarter done. Keep it going.",
        "Good progress. One more glass keeps you on track.",
        "You've found your rhythm. Don't break it.",
        "Take a sip and get closer to your goal.",
        "Your body is thanking you. Don't stop now.",
        "This glass will help you feel more alert.",
        "Hydrating nicely. Keep this momentum.",
        "A few more glasses and you're in a steady place.",
        "You're more hydrated than when you woke up.",
        "No need to gulp. Small, frequent sips work best.",
        "Keep the pace steady. You're doing great.",
        "Remember to drink — and to move around."
    )

    private val NEAR_EN = listOf(
        "Over halfway there. Victory in sight.",
        "A few more glasses and today's a win.",
        "Great momentum. Don't ease up.",
        "Today's goal is getting closer.",
        "Keep drinking. Your body will thank you.",
        "You're over halfway — worth another glass.",
        "Hold this pace. It's just right.",
        "One more glass and you're sprinting to the goal.",
        "You're drinking more than most people today.",
        "Have a sip — a little reward for yourself.",
        "Over halfway hydrated and going strong.",
        "Let each glass take you the rest of the way."
    )

    private val ALMOST_EN = listOf(
        "Just a few glasses left. Don't give up.",
        "Almost at your goal. Push through.",
        "The finish line is here. One more glass.",
        "Final stretch — you'll hit today's goal soon.",
        "So close. Hang in there.",
        "One more glass brings you closer.",
        "The home stretch. Finish strong.",
        "You've been so disciplined today. Keep going.",
        "Let this glass carry you through the last bit.",
        "Barely any left. Finish it and you've made it.",
        "Stay with it. You'll reach your goal in no time.",
        "One more glass and today is complete."
    )

    /**
     * The stage name is appended to form the stored key, e.g. `reminder_copy_last_near`; the key
     * does not include the language, so both language pools share one remembered index.
     */
    private const val KEY_PREFIX = "reminder_copy_last_"

    /**
     * `ratio` is read as a progress fraction. Values above 1 fall into the last stage, while
     * negative values and NaN fail every comparison and land in `start`.
     */
    fun pick(context: Context, ratio: Double): String {
        // The branches are checked from the highest threshold down, so each lower bound is
        // inclusive. For example, 0.5 selects `near` and 0.49 selects `half`.
        val (key, lines, linesEn) = when {
            ratio >= 0.75 -> Triple("almost", ALMOST, ALMOST_EN)
            ratio >= 0.50 -> Triple("near", NEAR, NEAR_EN)
            ratio >= 0.25 -> Triple("half", HALF, HALF_EN)
            else -> Triple("start", START, START_EN)
        }
        val allLines = if (AppLocale.isEnglish(context)) linesEn else lines
        val prefs = context.getSharedPreferences("shui_reminder", Context.MODE_PRIVATE)
        val lastKey = KEY_PREFIX + key
        // A default of -1 never matches a real index, so the first pick for a stage is
        // unrestricted. A stale index from the other language is only compared, never used to read
        // a list.
        val lastIndex = prefs.getInt(lastKey, -1)
        var idx = allLines.indices.random()
        // Avoid showing the same line twice in a row for this stage
        if (allLines.size > 1 && idx == lastIndex) idx = (idx + 1) % allLines.size
        // With 12 lines, a last index of 11 and a new draw of 11, the wrap gives (11 + 1) % 12 =
        // 0. `apply` saves the chosen index asynchronously, so the next call for this stage
        // compares against it.
        prefs.edit().putInt(lastKey, idx).apply()
        return allLines[idx]
    }
}
