/*
 * End-to-end rounds through LoginActivity and FireService on the chat page. The page's
 * conversation names come from the stub.chat.names system property, which is 甲,乙 unless a test
 * sets its own. Each test logs in, opens the chat page, and starts a round the way a button or an
 * alarm would. It then runs the started service itself, waits for Prefs.lastResult, and checks the
 * page's messages object, the logs and the notifications. Scheduled rounds are also checked
 * without a session and with scheduling turned off.
 */
package com.lanvitia.spark

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.lanvitia.spark.service.FireScheduler
import com.lanvitia.spark.service.FireService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Before
    fun page() {
        // Set before each test so every page starts with the same two conversations.
        System.setProperty("stub.chat.names", "甲,乙")
    }

    /** LoginActivity on the chat page, once it has loaded. */
    private fun chatPage(intent: Intent? = null): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val header = activity.findViewById<TextView>(R.id.tv_header_sub)
        // A header starting with 请选择会话 means the chat page has loaded.
        waitFor { header.text.startsWith("请选择会话") }
        return activity
    }

    /** Runs [script] in the page and returns what the app's callback would get. */
    private fun eval(web: WebView, script: String): String {
        var result: String? = null
        // The callback runs later, so the result is read only once it has been set.
        web.evaluateJavascript(script) { result = it }
        waitFor { result != null }
        return result!!
    }

    private fun openRow(web: WebView, index: Int) =
        eval(web, "document.querySelectorAll('[data-e2e=\"conversation-item\"]')[$index].click()")

    /** Runs the service start that the app asked for, until the round has a result. */
    private fun runRound(intent: Intent): FireService {
        // Runs the intent only after confirming it targets FireService.
        assertEquals(FireService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(FireService::class.java, intent).create().startCommand(0, 1).get()
        // Allows up to 120 s for a round to write its result.
        waitFor(120_000) { prefs.lastResult.isNotEmpty() }
        return service
    }

    @Test
    fun addsTheConversationOpenInThePage() {
        Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            .findViewById<Button>(R.id.btn_save_session).performClick()
        // Saving before the chat page has been reached only shows a toast.
        assertEquals("请先进入聊天页再选择会话", ShadowToast.getTextOfLatestToast())

        logIn()
        val activity = chatPage()
        // Opens 乙, the second row, so saving adds 乙 together with the chat URL.
        openRow(activity.findViewById(R.id.web_view), 1)
        activity.findViewById<Button>(R.id.btn_save_session).performClick()
        waitFor { prefs.targets.isNotEmpty() }
        assertEquals(listOf(Target("乙", LoginActivity.CHAT_URL)), prefs.targets)
        assertEquals("已添加会话：乙（共 1 个）", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendNowSendsToEachTargetOnThePage() {
        logIn()
        prefs.addTime(7, 30)
        listOf("甲", "乙", "丙").forEach { prefs.addTarget(Target(it)) }
        val activity = chatPage()
        activity.findViewById<Button>(R.id.btn_send_now).performClick()
        val service = runRound(shadowOf(activity).nextStartedService)
        // A manual round's foreground notification shows the test-send text.
        assertEquals("正在执行测试发送…", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))

        val result = prefs.lastResult
        // 丙 is not on the page, so that target fails. Only the start of the result is checked,
        // because a failure adds more text after it.
        assertTrue(result, result.startsWith("「甲」发送成功；「乙」发送成功；「丙」未确认打开「丙」"))
        val web = activity.findViewById<WebView>(R.id.web_view)
        // The page's messages record shows that the default message reached only the two existing
        // conversations.
        assertEquals(JSONObject.quote("""{"甲":["火花 🔥"],"乙":["火花 🔥"]}"""), eval(web, "JSON.stringify(messages)"))
        assertEquals(result, prefs.logs.first().text)
        // Notification 1003 carries the result cut to 160 characters and opens the settings screen
        // when tapped.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1003)
        assertEquals(result.take(160), notification.extras.getString("android.text"))
        assertEquals(SettingsActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // A time was added, so the round leaves a future alarm armed.
        assertTrue(prefs.nextRunTime > System.currentTimeMillis())
    }

    @Test
    fun sendNowWithNoTargetsSendsToTheOpenConversation() {
        logIn()
        val activity = chatPage()
        val web = activity.findViewById<WebView>(R.id.web_view)
        // With no targets, the round sends to whichever conversation is open, here 甲.
        openRow(web, 0)
        activity.findViewById<Button>(R.id.btn_send_now).performClick()
        runRound(shadowOf(activity).nextStartedService)
        assertEquals("「当前会话」发送成功", prefs.lastResult)
        // Only 甲 received the message.
        assertEquals(JSONObject.quote("""{"甲":["火花 🔥"],"乙":[]}"""), eval(web, "JSON.stringify(messages)"))
    }

    @Test
    fun sendNowFindsATargetInTheLastScreenfulOfALongList() {
        // 30 rows of 60 px in an 800 px list: the last rows come into the page only at the bottom.
        System.setProperty("stub.chat.names", ((1..29).map { "会话$it" } + "乙").joinToString(","))
        logIn()
        prefs.addTarget(Target("乙"))
        val activity = chatPage()
        activity.findViewById<Button>(R.id.btn_send_now).performClick()
        runRound(shadowOf(activity).nextStartedService)
        assertEquals("「乙」发送成功", prefs.lastResult)
    }

    @Test
    fun testSendFromSettingsOpensThePageAndSendsOnIt() {
        logIn()
        prefs.addTarget(Target("乙"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btn_test_send).performClick()
        val start = shadowOf(settings).nextStartedService
        assertTrue(start.getBooleanExtra(FireService.EXTRA_MANUAL, false))
        Robolectric.buildService(FireService::class.java, start).create().startCommand(0, 1)
        // From settings, the manual start makes the service open LoginActivity with
        // EXTRA_AUTO_EXEC. The round finishes once that page has loaded.
        val open = shadowOf(app).nextStartedActivity
        assertTrue(open.getBooleanExtra(FireService.EXTRA_AUTO_EXEC, false))
        chatPage(open)
        waitFor(120_000) { prefs.lastResult.isNotEmpty() }
        assertEquals("「乙」发送成功", prefs.lastResult)
    }

    /** The PendingIntent of the alarm that FireScheduler arms. */
    private fun alarmIntent(): Intent {
        // Adds one time so that schedule arms an alarm, then returns the intent that alarm would
        // fire.
        prefs.addTime(7, 30)
        FireScheduler.schedule(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        return shadowOf(alarm!!.operation).savedIntent
    }

    @Test
    fun scheduledRoundSendsOnAHiddenPage() {
        logIn()
        prefs.enabled = true
        prefs.addTarget(Target("甲"))
        // No activity is launched here, so the round must run on a page the service creates
        // itself.
        runRound(alarmIntent())
        assertEquals("「甲」发送成功", prefs.lastResult)
    }

    @Test
    fun scheduledRoundSkipsWithoutSessionAndOnlyReArmsWhenOff() {
        prefs.enabled = true
        val intent = alarmIntent()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        Robolectric.buildService(FireService::class.java, intent).create().startCommand(0, 1)
        // Without logIn the round is skipped with a reason, the alarm is still re-armed, and
        // notification 1002 tells the user to log in again.
        assertEquals("自动执行跳过：登录态失效，请在白天打开 App 重新登录", prefs.lastResult)
        assertNotNull(alarms.nextScheduledAlarm)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertEquals("愈冷火花自动执行跳过：登录态失效，请打开 App 重新登录", notification.extras.getString("android.text"))

        logIn()
        prefs.enabled = false
        prefs.lastResult = ""
        assertNull(alarms.peekNextScheduledAlarm()) // taken above
        val logs = prefs.logs.size
        // With scheduling off, the round writes no result and no log, but it still re-arms the
        // alarm.
        Robolectric.buildService(FireService::class.java, intent).create().startCommand(0, 1)
        assertEquals("", prefs.lastResult)
        assertEquals(logs, prefs.logs.size)
        assertNotNull(alarms.peekNextScheduledAlarm())
    }
}
