/*
 * Stores app settings, schedule times, send targets, run status and a capped run log in one
 * private SharedPreferences file. Every property reads or writes its own key on each access, so
 * nothing is cached. The list properties (times, targets, logs) are saved as JSON array strings;
 * their helper methods read the whole list, change a copy and write it back through the setter.
 * The times and targets getters also move data from older single-value keys into the array key
 * when they find the array key blank.
 */
package com.lanvitia.spark

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地存储（SharedPreferences）
 *
 * 多目标支持：单一作品 URL/名称改为 JSON 数组 [{name,url}]。
 * 为无损迁移旧版数据，读取 targets 时若发现新 key 为空，会回退读取旧单 key 的值；
 * 迁移完成后旧 key 即被移除。
 */
class Prefs(context: Context) {
    /**
     * Writes use apply(), which saves to disk in the background while later reads in the same
     * process see the new value at once.
     */
    private val sp = context.getSharedPreferences("douyinfire", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) = sp.edit().putBoolean("enabled", v).apply()

    /**
     * 定时列表：以 JSON 数组保存，每项为当天 0 点起的分钟数。
     *
     * 例如 07:30 -> 450，20:00 -> 1200。
     *
     * 旧版无损迁移：
     * - 若 times 为空但旧 key 存在（hour/minute），自动转为单元素列表并迁移存储。
     */
    var times: List<Int>
        get() {
            // A stored array that fails to parse gives an empty list and skips legacy migration,
            // because the fallback below runs only when the key is blank.
            val s = sp.getString("times", "")
            if (!s.isNullOrBlank()) {
                return try {
                    val arr = JSONArray(s)
                    (0 until arr.length())
                        .map { arr.getInt(it) }
                } catch (_: Exception) {
                    emptyList()
                }
            }
            // 旧版迁移：老 key 仍存在时读取；读完即删除老 key，避免下次重复迁移。
            if (sp.contains("hour")) {
                // The defaults 20 and 0 are used only for a missing key; for example, hour 7 and
                // minute 30 migrate to [450].
                val h = sp.getInt("hour", 20)
                val m = sp.getInt("minute", 0)
                sp.edit().remove("hour").remove("minute").apply()
                val migrated = listOf(h * 60 + m)
                // Writing through the setter makes the next read take the JSON branch, and the
                // removal above keeps contains("hour") false afterwards.
                times = migrated
                return migrated
            }
            return emptyList()
        }
        set(v) {
            // Values are written in the given order, with no sorting or dedup; only addTime gives
            // those.
            val arr = JSONArray()
            for (t in v) arr.put(t)
            sp.edit().putString("times", arr.toString()).apply()
        }

    /**
     * 添加一个时间（自动去重并排序）。
     * 若传入时间已存在则不新增。
     */
    fun addTime(hour: Int, minute: Int) {
        // There is no range check, so hour 25 and minute 0 store 1500, which is past the end of
        // one day.
        val newMinute = hour * 60 + minute
        val list = times.toMutableList()
        if (!list.contains(newMinute)) {
            list.add(newMinute)
        }
        // The sort runs even when the value was already present, so any add also reorders a stored
        // list that was unsorted.
        list.sort()
        times = list
    }

    /** 按索引移除时间；索引越界时列表不变。 */
    fun removeTimeAt(index: Int) {
        val list = times.toMutableList()
        if (index in list.indices) {
            list.removeAt(index)
        }
        times = list
    }

    fun clearTimes() { times = emptyList() }

    companion object {
        const val DEFAULT_MESSAGE = "火花 🔥"
    }

    /** 要发送的消息，未设置时使用默认「火花 🔥」 */
    var message: String
        get() = sp.getString("message", DEFAULT_MESSAGE) ?: DEFAULT_MESSAGE
        set(v) = sp.edit().putString("message", v).apply()

    /**
     * 多目标：新版为 JSON 数组 [{name,url}]。
     *
     * 旧版无损迁移：若新 key "targets" 读出为空，但旧 key target_url/target_name
     * 至少有一个非空，则将其合并为长度为 1 的列表，并立即回写到新 key + 删除旧 key，
     * 之后老版数据不再读取。
     */
    var targets: List<Target>
        get() {
            val s = sp.getString("targets", "")
            if (!s.isNullOrBlank()) {
                return try {
                    val arr = JSONArray(s)
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        // optString returns an empty string for a missing field, so entries
                        // without a name or url come back blank instead of failing; both fields
                        // are trimmed on read.
                        Target(
                            name = o.optString("name").trim(),
                            url = o.optString("url").trim(),
                        )
                    }
                } catch (_: Exception) {
                    emptyList()
                }
            }
            // 旧版迁移：旧 key 中残留数据才迁移。旧 key 清理确保下次不再重复迁移。
            val legacyUrl = sp.getString("target_url", "") ?: ""
            val legacyName = sp.getString("target_name", "") ?: ""
            // Migration needs at least one non-blank legacy value; a name without a URL still
            // migrates.
            if (legacyUrl.isBlank() && legacyName.isBlank()) return emptyList()
            val migrated = listOf(Target(name = legacyName, url = legacyUrl))
            // The new key is written before the old keys are removed, so the next read finds the
            // array.
            targets = migrated
            sp.edit().remove("target_url").remove("target_name").apply()
            return migrated
        }
        set(v) {
            val arr = JSONArray()
            for (t in v) arr.put(JSONObject().put("name", t.name).put("url", t.url))
            sp.edit().putString("targets", arr.toString()).apply()
        }

    /** 新增一个目标；以 name 去重。 */
    fun addTarget(t: Target) {
        val name = t.name.trim()
        val list = targets.toMutableList()
        // Both sides are trimmed before comparing, so " A" and "A" count as duplicates; the url is
        // not compared, and the entry already stored is kept.
        if (list.any { it.name.trim() == name }) return
        // Only the name is trimmed before storing; the url is kept as given.
        list.add(t.copy(name = name))
        targets = list
    }

    fun removeTargetAt(index: Int) {
        val list = targets.toMutableList()
        if (index in list.indices) list.removeAt(index)
        targets = list
    }

    fun clearTargets() { targets = emptyList() }

    /** Cookie 快照 */
    var cookieSnapshot: String
        get() = sp.getString("cookie_snapshot", "") ?: ""
        set(v) = sp.edit().putString("cookie_snapshot", v).apply()

    /** 最近一次发送的日期 */
    var lastSentDate: String
        get() = sp.getString("last_sent_date", "") ?: ""
        set(v) = sp.edit().putString("last_sent_date", v).apply()

    /** 最近一次发送的时间戳（ms） */
    var lastSendTime: Long
        get() = sp.getLong("last_send_time", 0L)
        set(v) = sp.edit().putLong("last_send_time", v).apply()

    /** 下次预定触发时间戳（ms） */
    var nextRunTime: Long
        get() = sp.getLong("next_run_time", 0L)
        set(v) = sp.edit().putLong("next_run_time", v).apply()

    /** 最近一次发送结果 */
    var lastResult: String
        get() = sp.getString("last_result", "") ?: ""
        set(v) = sp.edit().putString("last_result", v).apply()

    /** 是否开启后台保活；默认开启 */
    var keepAlive: Boolean
        get() = sp.getBoolean("keep_alive", true)
        set(v) = sp.edit().putBoolean("keep_alive", v).apply()

    // ===== 运行日志（最多 30 条，新在前） =====

    /**
     * 运行日志。
     *
     * - 存为 {time, text} 的 JSON 数组，按存储顺序返回；
     * - addLog 写入时新日志插在最前，并裁剪到最多 30 条。
     */
    var logs: List<LogEntry>
        get() {
            val s = sp.getString("logs", "")
            if (s.isNullOrBlank()) return emptyList()
            return try {
                val arr = JSONArray(s)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields read as time 0 and empty text.
                    LogEntry(time = o.optLong("time"), text = o.optString("text"))
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
        set(v) {
            val arr = JSONArray()
            for (e in v) arr.put(JSONObject().put("time", e.time).put("text", e.text))
            sp.edit().putString("logs", arr.toString()).apply()
        }

    /** 新增一条日志（自动裁剪到上限） */
    fun addLog(text: String) {
        val list = logs.toMutableList()
        // The newest entry goes at index 0, so trimming from the end drops the oldest; with 30
        // stored entries, adding one gives 31 and the last entry is removed.
        list.add(0, LogEntry(System.currentTimeMillis(), text))
        while (list.size > 30) list.removeAt(list.size - 1)
        logs = list
    }

    fun clearLogs() { logs = emptyList() }
}
