/*
 * Resolves the UI language to one of two tags by reading a JSON settings file from the app data
 * directory on every call, then falling back to the device's default locale. Nothing is cached, so
 * a changed file takes effect on the next lookup.
 */
package com.pelritra.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * App 语言偏好解析。读取数据目录下 `config_store.json` 的 `language` 键，并按优先级返回最终语言。
 *
 * 解析规则：
 * - 以 `zh` 开头的值（不区分大小写）→ 中文，其余显式值 → 英文
 * - `"system"` 或文件/键缺失：跟随系统语言（中文系统 → 中文，其余 → 英文）
 */
object AppLocale {
    const val ZH = "zh-CN"
    const val EN = "en-US"

    /** 返回解析后的语言（[ZH] 或 [EN]）。 */
    fun current(context: Context): String {
        val raw = readPreference(context)
        if (raw.isNullOrBlank() || raw.equals("system", ignoreCase = true)) {
            // A blank default language counts as English before the prefix check runs.
            return if (Locale.getDefault().language.isBlank()) EN
            else if (Locale.getDefault().language.startsWith("zh", ignoreCase = true)) ZH else EN
        }
        return if (raw.startsWith("zh", ignoreCase = true)) ZH else EN
    }

    fun isEnglish(context: Context): Boolean = current(context) == EN

    private fun readPreference(context: Context): String? {
        // A missing file, unreadable text or malformed JSON is caught here and yields null, which
        // means follow the system.
        return try {
            val file = File(context.dataDir, "config_store.json")
            val obj = JSONObject(file.readText())
            // A non-string value, such as a number, also gives null through the safe cast.
            obj.opt("language") as? String
        } catch (_: Exception) {
            null
        }
    }
}
