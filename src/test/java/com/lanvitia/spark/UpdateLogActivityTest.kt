/*
 * Opens UpdateLogActivity once and checks the version label and the start of the changelog text.
 * It then clicks the group link twice: first an app is assumed to open it, then none is.
 */
package com.lanvitia.spark

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateLogActivityTest {
    @Test
    fun showsChangelogVersionAndOpensGroupLink() {
        val activity = Robolectric.buildActivity(UpdateLogActivity::class.java).setup().get()
        assertEquals("当前版本：1.1", activity.findViewById<TextView>(R.id.tv_current_version).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tv_log_text).text.startsWith("■ 1.1\n・新增更新日志界面"))

        val link = activity.findViewById<TextView>(R.id.tv_group_link)
        link.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link is opened as a plain ACTION_VIEW intent on its URL.
        assertEquals(Uri.parse("https://group.example/share"), opened.data)

        // No app on the device can open the link.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities(true), starting an intent nothing resolves throws in Robolectric.
        // The toast shows the activity handles that instead of crashing.
        link.performClick()
        assertEquals("未找到可打开链接的应用", ShadowToast.getTextOfLatestToast())
    }
}
