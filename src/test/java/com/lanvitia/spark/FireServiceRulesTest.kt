/*
 * Drives FireService rounds against a WebView subclass whose script answers the test chooses. It
 * checks how each per-target outcome is worded in the result, how an empty conversation list is
 * explained, how a stop request ends a round, and how the busy flag gates new starts. round stores
 * the targets, hands the page to FireService.externalWebView, starts a manual round, and advances
 * the main looper by ten minutes of virtual time so every delayed step runs.
 */
package com.lanvitia.spark

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.lanvitia.spark.service.FireService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FireServiceRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * By default the page reports two conversations, 甲 and 乙. These names appear as the tail of a
     * result when a target fails.
     */
    private var pageDiag = JSONObject().put("listCount", 2).put("pageNames", JSONArray(listOf("甲", "乙")))
    /** What fillSend reports, by target name. */
    private var fill: (String) -> String? = { """{"typed":true,"sent":true,"step":"sent","open":"$it"}""" }

    /** A chat page whose scripts the test answers, for states the stand-in page can't show. */
    private inner class Page : WebView(app) {
        /**
         * The name from the last fillSend script. Later confirm and result scripts are answered
         * for that same target.
         */
        private var target = ""
        override fun getUrl() = LoginActivity.CHAT_URL
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            Regex("""fillSend\("([^"]*)"""").find(script)?.let { target = it.groupValues[1] }
            // Scripts are matched by fragments of their text, so a change in how the service
            // writes a script can make it fall through to null.
            val answer = when {
                script.contains("var login=") -> """{"listCount":1}"""
                script.contains("pageDiag()") -> pageDiag.toString()
                script.contains("confirmConv(") -> JSONObject().put("ok", true).put("open", target).toString()
                script.startsWith("window.__lastFill ||") -> fill(target)
                else -> null
            }
            // Answers on the main looper, as a real WebView does, with the text JSON-quoted the
            // way a string result comes back. An unmatched script yields the literal null.
            Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(answer?.let { JSONObject.quote(it) } ?: "null") }
        }
    }

    private lateinit var service: ServiceController<FireService>

    private fun start(vararg extras: String) {
        val intent = Intent(app, FireService::class.java)
        extras.forEach { intent.putExtra(it, true) }
        // Each named extra is set to true, and the start runs with startId 1.
        service = Robolectric.buildService(FireService::class.java, intent).create().startCommand(0, 1)
    }

    /** A manual round on the page, with these targets, run to its end. */
    private fun round(vararg targets: String): String {
        prefs.targets = targets.map { Target(it) }
        FireService.externalWebView = Page()
        start(FireService.EXTRA_MANUAL)
        // Ten minutes of virtual time covers every delayed step of a round without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        return prefs.lastResult
    }

    @Test
    fun resultTextForEachRowKindWithATailWhenOneFailed() {
        fill = {
            when (it) {
                "乙" -> """{"typed":false,"sent":false,"step":"no-input","open":"乙","dbg":"d1"}"""
                "丙" -> """{"typed":false,"sent":false,"step":"no-open","open":"丁","dbg":"d2"}"""
                "丁" -> """{"typed":true,"sent":false,"step":"unsent","open":"丁"}"""
                "戊" -> """{"typed":false,"sent":false,"step":"unsent","open":"戊","dbg":"cur(0)="}"""
                "己" -> "__P1"
                "庚" -> null
                else -> """{"typed":true,"sent":true,"step":"sent","open":"$it"}"""
            }
        }
        // Each row kind maps to a fixed phrase. Because at least one target failed, the page's own
        // conversation names are appended as the last part.
        val result = round("甲", "乙", "丙", "丁", "戊", "己", "庚")
        assertEquals(listOf(
            "「甲」发送成功",
            "「乙」点击后未出现输入框（d1）",
            "「丙」未确认打开右侧会话面板（当前=丁）（d2）",
            "「丁」内容已就绪但发送未成功",
            "「戊」内容粘贴/校验失败，未发送（输入框残留：cur(0)=）",
            "「己」失败(stall)",
            "「庚」脚本无响应",
            "页面会话：甲、乙",
        ).joinToString("；"), result)
        // The same result text is also written as the newest log entry.
        assertEquals(result, prefs.logs.first().text)
    }

    @Test
    fun noConversationListEndsWithTheReasonTheBodyGives() {
        // Body text that asks for a security check is reported as the page being blocked.
        pageDiag = JSONObject().put("listCount", 0).put("bodyText", "请完成安全验证后登录")
        assertEquals("「当前会话」页面未加载出会话列表；页面被风控拦截（正文：请完成安全验证后登录）", round())
        // Body text that asks to scan or log in is reported as a session that is probably no
        // longer valid.
        pageDiag = JSONObject().put("listCount", 0).put("bodyText", "扫码登录")
        assertEquals("「当前会话」页面未加载出会话列表；页面未渲染出会话列表，正文提示需登录/扫码，可能登录态已失效", round())
    }

    @Test
    fun stopEndsTheRoundAtTheNextTargetAndItsReportStopsTheService() {
        val stop = Intent(app, FireService::class.java).putExtra(FireService.EXTRA_STOP, true)
        // The stop arrives while 甲 is being filled. The round must still report 甲 and never start
        // 乙.
        fill = {
            service.withIntent(stop).startCommand(0, 2)
            // Like the system: a service that stops itself at its latest start is destroyed.
            if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
            """{"typed":true,"sent":true,"step":"sent","open":"$it"}"""
        }
        assertEquals("「甲」发送成功", round("甲", "乙"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(0, shadowOf(service.get()).stopSelfId) // stopSelf(): whatever start came last
    }

    @Test
    fun busyDropsAutomaticStartsAndManualOnesUntilSevenMinutesOld() {
        prefs.enabled = true
        // busyAt set to now marks a round as still running.
        FireService.busy = true
        FireService.busyAt = System.currentTimeMillis()
        // A background start while busy is dropped silently, with no result written.
        start(FireService.EXTRA_BACKGROUND)
        assertEquals("", prefs.lastResult)
        // A manual start while busy gets a message in lastResult but adds no log entry.
        start(FireService.EXTRA_MANUAL)
        assertEquals("仍在执行上一次/结果未刷新，请稍候或重启应用", prefs.lastResult)
        assertTrue(prefs.logs.isEmpty())

        // 421 s is just over seven minutes (420 s), so the busy flag counts as stale and a new
        // round runs.
        FireService.busyAt = System.currentTimeMillis() - 421_000
        val names = (1..11).map { "目标$it" }
        // ' 甲', '甲' and '' reduce to a single 甲 after trimming, dropping blanks and merging
        // duplicates. The start log then lists at most ten targets: 甲 plus the first nine of the
        // eleven names.
        round(" 甲", "甲", "", *names.toTypedArray())
        val started = prefs.logs.last().text
        assertTrue(started, started.endsWith("目标：甲、" + names.take(9).joinToString("、")))
    }
}
