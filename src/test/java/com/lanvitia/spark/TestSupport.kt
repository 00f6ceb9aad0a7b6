package com.lanvitia.spark

import android.webkit.CookieManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the main looper in step with the real clock (the stand-in page runs in real time) until [done]. */
fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out after $timeoutMs ms" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }
}

/** What a login leaves behind: the site's session cookie. */
fun logIn() = CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc123456")
