/*
 * Checks Prefs against the raw SharedPreferences file douyinfire. Times are stored as a sorted,
 * deduplicated JSON array of minutes, and a corrupt array reads as empty. The old hour and minute
 * keys, and the old single-target keys, are migrated once and then removed. Targets are unique by
 * trimmed name, logs keep the thirty newest with the newest first, and the message has a default.
 */
package com.lanvitia.spark

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = app.getSharedPreferences("douyinfire", Context.MODE_PRIVATE)
    private val prefs = Prefs(app)

    @Test
    fun timesAreJsonMigratedOnceSortedAndDeduplicated() {
        prefs.addTime(20, 0)
        prefs.addTime(7, 30)
        prefs.addTime(20, 0)
        assertEquals("[450,1200]", sp.getString("times", null))
        // An out-of-range index is ignored and leaves both times in place.
        prefs.removeTimeAt(5)
        assertEquals(listOf(450, 1200), prefs.times)

        sp.edit().putString("times", "[oops").apply()
        assertEquals(emptyList<Int>(), prefs.times)

        // hour 7 with no minute key migrates to 420 minutes, that is 07:00.
        sp.edit().remove("times").putInt("hour", 7).apply()
        assertEquals(listOf(420), prefs.times)
        assertFalse(sp.contains("hour") || sp.contains("minute"))
        assertEquals("[420]", sp.getString("times", null))
    }

    @Test
    fun targetsMigrateOnceAndAreUniqueByTrimmedName() {
        sp.edit().putString("target_url", "https://www.douyin.com/chat").putString("target_name", "甲").apply()
        assertEquals(listOf(Target("甲", "https://www.douyin.com/chat")), prefs.targets)
        assertFalse(sp.contains("target_url") || sp.contains("target_name"))

        // ' 甲 ' matches the stored 甲 after trimming and is dropped, even though its URL differs.
        prefs.addTarget(Target(" 甲 ", "other"))
        prefs.addTarget(Target(" 乙 "))
        assertEquals(listOf("甲", "乙"), prefs.targets.map { it.name })
    }

    @Test
    fun logsKeepTheNewestThirtyFirstAndMessageHasADefault() {
        // With 31 entries, 第0条 is the one dropped.
        repeat(31) { prefs.addLog("第${it}条") }
        assertEquals(30, prefs.logs.size)
        assertEquals("第30条", prefs.logs.first().text)
        assertEquals("第1条", prefs.logs.last().text)
        assertEquals("火花 🔥", prefs.message)
    }
}
