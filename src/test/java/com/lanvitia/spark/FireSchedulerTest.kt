/*
 * Checks that schedule arms exactly one RTC_WAKEUP alarm at the next stored time, that firing it
 * starts FireService in background mode, and that clearing the times cancels it and zeroes
 * nextRunTime. Also checks nextTime directly with fixed times, and that the keep-alive
 * notification follows the enabled switch.
 */
package com.lanvitia.spark

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.lanvitia.spark.service.FireScheduler
import com.lanvitia.spark.service.FireService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FireSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun armsOneAlarmAtTheNextTimeThatStartsABackgroundRound() {
        prefs.addTime(20, 0)
        prefs.addTime(7, 30)
        val now = System.currentTimeMillis()
        FireScheduler.schedule(app)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(prefs.nextRunTime, alarm.triggerAtTime)
        // The alarm must fall within the next 24 hours.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600_000L)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        // It must land at 07:30 (450) or 20:00 (1200), whichever comes next from now.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE) in listOf(450, 1200))

        // Firing the PendingIntent must start FireService with the background flag set.
        alarm.operation!!.send()
        val start = shadowOf(app).nextStartedService
        assertEquals(FireService::class.java.name, start.component?.className)
        assertTrue(start.getBooleanExtra(FireService.EXTRA_BACKGROUND, false))

        prefs.clearTimes()
        FireScheduler.schedule(app)
        // No times means the alarm is cancelled and nothing stays pending.
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(0L, prefs.nextRunTime)
    }

    @Test
    fun nextTimeIsTheFirstLaterTimeTodayElseTheFirstTomorrow() {
        fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
            set(2026, Calendar.MARCH, day, hour, minute, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val noon = at(10, 12, 0)
        // At noon on the same day, 20:00 (1200) is the first later time.
        assertEquals(at(10, 20, 0), FireScheduler.nextTime(listOf(1320, 450, 1200), noon))
        // 12:00 (720) is not strictly after noon and 07:30 has passed, so the result is tomorrow
        // at 07:30.
        assertEquals(at(11, 7, 30), FireScheduler.nextTime(listOf(720, 450), noon))
    }

    @Test
    fun keepAliveNotificationFollowsTheSchedule() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        prefs.addTime(7, 30)
        // keepAlive is never set in this test, so the notification appearing relies on its stored
        // default being on.
        prefs.enabled = true
        FireScheduler.schedule(app)
        val shown = notifications.allNotifications.single()
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(FireService.CHANNEL_ID, shown.channelId)
        assertTrue(shown.extras.getString("android.text")!!.startsWith("后台保活中，下次执行："))
        assertEquals(SettingsActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)

        // Turning scheduling off removes the notification even though keepAlive is unchanged.
        prefs.enabled = false
        FireScheduler.schedule(app)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
