package com.lanvitia.spark

import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun launch(): LoginActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    @Test
    fun loginPageMovesToChatOnceLoggedIn() {
        val web = launch().findViewById<WebView>(R.id.web_view)
        assertEquals(LoginActivity.LOGIN_URL, web.url)
        logIn()
        waitFor(15_000) { web.url == LoginActivity.CHAT_URL }
    }

    @Test
    fun savedSessionOpensChatAtOnce() {
        val context = RuntimeEnvironment.getApplication()
        Prefs(context).cookieSnapshot = "sessionid=abc123456; ttwid=1"
        val activity = launch()
        assertEquals(LoginActivity.CHAT_URL, activity.findViewById<WebView>(R.id.web_view).url)
        val header = activity.findViewById<TextView>(R.id.tv_header_sub)
        waitFor { header.text.startsWith("请选择会话") }
    }
}
