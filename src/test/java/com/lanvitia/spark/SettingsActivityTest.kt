/*
 * Robolectric tests for SettingsActivity. Each test builds the activity through every lifecycle
 * step up to resume, clicks its views, and runs the main looper. It then checks the screen text
 * and the values read back through a separate Prefs on the same application. Scheduled alarms,
 * posted notifications, started activities and services, and toasts are read through Robolectric
 * shadows. Tests that need stored values write them before open(), so the activity already sees
 * them when it first draws.
 */
package com.lanvitia.spark

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvitia.spark.service.FireService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The tests read this Prefs after the activity's clicks, so they rely on it seeing the same
     * stored values the activity writes through its own instance.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    /**
     * setup() takes the activity through create, start and resume, so resume-time drawing has
     * already happened when a test first reads a view.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Idling the main looper after the click runs any work the handler posted, so assertions see
     * its finished effect.
     */
    private fun SettingsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The text of each row of a list, and its remove control. */
    private fun SettingsActivity.rows(id: Int) = findViewById<LinearLayout>(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    }
    /**
     * Each list row is assumed to be a ViewGroup whose child 0 is a TextView holding the row's
     * text and whose child 1 is its remove control.
     */
    private fun SettingsActivity.texts(id: Int) = rows(id).map { (it.getChildAt(0) as TextView).text.toString() }
    private fun SettingsActivity.remove(id: Int, index: Int) = rows(id)[index].getChildAt(1).performClick()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun scheduleSwitchStoresArmsAndShowsTheNextRun() {
        // A time is stored before opening, so switching the schedule on has a run to arm.
        prefs.addTime(7, 30)
        val activity = open()
        assertEquals("定时发送：已关闭", activity.text(R.id.tv_status))
        activity.click(R.id.sw_enabled)
        assertTrue(prefs.enabled)
        assertEquals("定时发送：已开启", activity.text(R.id.tv_status))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        // The `!!` fails the test with an exception if switching on scheduled no alarm at all.
        assertEquals(prefs.nextRunTime, alarm!!.triggerAtTime)
        // Only the time of day is pinned; the date depends on the clock when the test runs.
        assertTrue(activity.text(R.id.tv_next_run).matches(Regex("下次执行：\\d{4}-\\d\\d-\\d\\d 07:30")))
    }

    @Test
    fun timesAreAddedInOrderRemovedAndCleared() {
        val activity = open()
        // 20:00 is entered before 07:30, so the order asserted below shows the list is sorted by
        // time rather than kept in entry order.
        for ((hour, minute) in listOf(20 to 0, 7 to 30)) {
            activity.click(R.id.btn_add_time)
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            picker.updateTime(hour, minute)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals(listOf("07:30", "20:00"), activity.texts(R.id.container_times))
        activity.remove(R.id.container_times, 0)
        assertEquals(listOf("20:00"), activity.texts(R.id.container_times))
        // The stored value fits minutes after midnight: 20 × 60 + 0 = 1200.
        assertEquals(listOf(1200), prefs.times)
        activity.click(R.id.btn_clear_time)
        assertEquals(emptyList<String>(), activity.texts(R.id.container_times))
        // With every time cleared, the stored next run falls back to 0.
        assertEquals(0L, prefs.nextRunTime)
    }

    @Test
    fun targetsAreAddedByNameRemovedAndCleared() {
        val activity = open()
        // Duplicate, padded and blank names are all tried. The padded " 甲 " leaves no second row,
        // and the blank "  " is refused with a toast, so only 甲 and 乙 end up listed.
        for (name in listOf("甲", " 甲 ", "  ", "乙")) {
            activity.click(R.id.btn_add_target)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // A depth-first search of the dialog's view tree returns the first EditText it finds.
            // The test does not look the field up by id.
            fun find(v: View): EditText? = v as? EditText
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(dialog.window!!.decorView)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            if (name.isBlank()) assertEquals("会话名称不能为空", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf("甲", "乙"), activity.texts(R.id.container_targets))
        // The count label follows the number of rows, and the empty hint is hidden while any row
        // exists.
        assertEquals("目标会话（2）", activity.text(R.id.tv_target_count))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_target_empty).visibility)
        activity.remove(R.id.container_targets, 0)
        assertEquals(listOf(Target("乙")), prefs.targets)
        activity.click(R.id.btn_clear_target)
        assertEquals(emptyList<Target>(), prefs.targets)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_target_empty).visibility)
    }

    @Test
    fun messageIsSavedUnlessBlank() {
        val activity = open()
        val message = activity.findViewById<EditText>(R.id.et_message)
        // With no message saved yet, the field shows the default message.
        assertEquals(Prefs.DEFAULT_MESSAGE, message.text.toString())
        message.setText("早安 🔥")
        activity.click(R.id.btn_save_message)
        assertEquals("早安 🔥", prefs.message)
        // A blank message is refused with a toast, and the previously saved text stays stored.
        message.setText("  ")
        activity.click(R.id.btn_save_message)
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals("早安 🔥", prefs.message)
    }

    @Test
    fun autoStartAndBackgroundRunOpenTheSystemPages() {
        val activity = open()
        activity.click(R.id.btn_auto_start)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The details page is opened for this app's own package URI.
        assertEquals("package:com.lanvitia.spark", settings.data.toString())
        activity.click(R.id.btn_bg_run)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

        // Once battery optimisation is ignored for the package, the same button shows a toast.
        // Whether it still opens a settings page is not checked.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        activity.click(R.id.btn_bg_run)
        assertEquals("已允许后台运行（未受电池优化限制）", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopAsksTheServiceToStop() {
        val activity = open()
        activity.click(R.id.btn_stop)
        // Stopping is requested by starting the service with EXTRA_STOP set to true.
        val start = shadowOf(activity).nextStartedService
        assertEquals(FireService::class.java.name, start.component?.className)
        assertTrue(start.getBooleanExtra(FireService.EXTRA_STOP, false))
    }

    @Test
    fun resumeShowsTheLatestResultAndLinksOpenTheirScreens() {
        // The controller is kept so the test can drive pause and resume itself after changing the
        // stored result.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("上次结果：暂无", activity.text(R.id.tv_last_result))
        assertEquals("版本：1.1", activity.text(R.id.tv_version))
        prefs.lastResult = "「甲」发送成功"
        // The new result shows only after a resume, so the label is read when the activity
        // resumes, not on every click.
        controller.pause().resume()
        assertEquals("上次结果：「甲」发送成功", activity.text(R.id.tv_last_result))

        activity.click(R.id.btn_open_web)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.click(R.id.btn_update_log)
        assertEquals(UpdateLogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun runLogIsListedNewestFirstAndCleared() {
        prefs.addLog("第一条")
        prefs.addLog("第二条")
        val activity = open()
        val logs = activity.texts(R.id.container_logs)
        assertEquals(2, logs.size)
        // Logs are listed newest first; each row ends with two spaces followed by the logged
        // message.
        assertTrue(logs[0].endsWith("  第二条") && logs[1].endsWith("  第一条"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_logs_empty).visibility)
        activity.click(R.id.btn_clear_logs)
        assertEquals(emptyList<String>(), activity.texts(R.id.container_logs))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_logs_empty).visibility)
    }

    @Test
    fun keepAliveSwitchPostsAndRemovesTheNotification() {
        // keepAlive is never set here, yet notification 1004 is posted on open, so keep-alive
        // starts out on once the schedule is enabled with a time.
        prefs.enabled = true
        prefs.addTime(7, 30)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val activity = open()
        assertNotNull(notifications.getNotification(1004))
        activity.click(R.id.sw_keep_alive)
        // Turning keep-alive off both stores false and removes every posted notification.
        assertTrue(!prefs.keepAlive && notifications.allNotifications.isEmpty())
        activity.click(R.id.sw_keep_alive)
        assertNotNull(notifications.getNotification(1004))
    }
}
