/*
 * Checks CookieStore's login check and its export and restore of cookies across the hosts in
 * domains, using the CookieManager and the Prefs snapshot. A sessionid counts only when it is
 * longer than four characters and not the text null. A valid session in the saved snapshot counts
 * even while the live cookie is invalid. Export merges pairs from every host without repeats,
 * restore brings them back on every host, and a blank snapshot leaves cookies untouched.
 */
package com.lanvitia.spark

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CookieStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cookies = CookieManager.getInstance()
    private val domains = listOf("https://www.douyin.com", "https://douyin.com", "https://live.douyin.com",
        "https://www.iesdouyin.com")

    @Test
    fun sessionMustBeLongerThanFourCharactersAndNotNull() {
        cookies.setCookie(domains[0], "sessionid=abcd")
        assertFalse(CookieStore.isLoggedIn(app))
        cookies.setCookie(domains[0], "sessionid=null")
        assertFalse(CookieStore.isLoggedIn(app))
        Prefs(app).cookieSnapshot = "a=1; sessionid=abcde"
        assertTrue(CookieStore.isLoggedIn(app))
    }

    @Test
    fun exportKeepsEachPairOnceAndRestoreWritesEveryPairToEveryDomain() {
        cookies.setCookie(domains[0], "a=1")
        // The same pair set on two hosts must appear only once in the export.
        cookies.setCookie(domains[2], "a=1")
        cookies.setCookie(domains[2], "b=2")
        assertEquals(listOf("a=1", "b=2"), CookieStore.export(app).split("; ").sorted())

        cookies.removeAllCookies(null)
        CookieStore.restore(app)
        for (d in domains) assertTrue(cookies.getCookie(d).split("; ").containsAll(listOf("a=1", "b=2")))

        cookies.removeAllCookies(null)
        cookies.setCookie(domains[0], "c=3")
        // A whitespace-only snapshot: restore must change nothing on any host.
        Prefs(app).cookieSnapshot = " "
        val before = domains.map { cookies.getCookie(it) }
        CookieStore.restore(app)
        assertEquals(before, domains.map { cookies.getCookie(it) })
    }
}
