/*
 * Checks which page LoginActivity opens at launch. With no session it shows LOGIN_URL and refuses
 * to open settings. Once logIn has run, it moves to CHAT_URL and lets settings open. The second
 * test shows that a pause saves the session cookie into Prefs, so the next launch opens the chat
 * page even after the live cookies are cleared.
 */
package com.lanvitia.spark

import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun launch(): LoginActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    @Test
    fun loginPageMovesToChatOnceLoggedIn() {
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.web_view)
        assertEquals(LoginActivity.LOGIN_URL, web.url)
        val settings = activity.findViewById<Button>(R.id.btn_go_settings)
        settings.performClick()
        // Without a detected login, the settings button only shows a toast.
        assertEquals("尚未检测到登录，请先完成验证码登录", ShadowToast.getTextOfLatestToast())

        logIn()
        // Waits up to 15 s for the switch to the chat page.
        waitFor(15_000) { web.url == LoginActivity.CHAT_URL }
        settings.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun sessionSavedOnPauseOpensChatAtTheNextStart() {
        logIn()
        Robolectric.buildActivity(LoginActivity::class.java).setup().pause()
        assertEquals("sessionid=abc123456", Prefs(RuntimeEnvironment.getApplication()).cookieSnapshot)
        // Live cookies are cleared, so only the saved snapshot can make the next launch count as
        // logged in.
        CookieManager.getInstance().removeAllCookies(null)

        val activity = launch()
        assertEquals(LoginActivity.CHAT_URL, activity.findViewById<WebView>(R.id.web_view).url)
        val header = activity.findViewById<TextView>(R.id.tv_header_sub)
        // A header starting with 请选择会话 marks the chat page as loaded.
        waitFor { header.text.startsWith("请选择会话") }
    }
}
