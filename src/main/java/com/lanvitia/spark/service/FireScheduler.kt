/*
 * Turns the stored daily times into one wake-up alarm that starts FireService in background mode.
 * It then stores that time in Prefs.nextRunTime and shows or removes the keep-alive notification
 * to match. schedule computes the time with nextTime, and updateKeepAlive reads the stored value
 * for its text, so the store must happen before that call. The PendingIntent is built the same way
 * on every call, so each call replaces or cancels the one alarm instead of adding another.
 */
package com.lanvitia.spark.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.lanvitia.spark.Prefs
import com.lanvitia.spark.R
import com.lanvitia.spark.SettingsActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 定时调度：按 Prefs.times 排下一次自动执行的闹钟（后台模式启动 FireService），
 * 并刷新后台保活通知。是否真的发送由 FireService 在执行时按 Prefs.enabled 决定。
 */
object FireScheduler {
    /**
     * A fixed id, so each update replaces the previous keep-alive notification and cancel can
     * remove it.
     */
    private const val KEEP_ALIVE_ID = 1004

    fun schedule(context: Context) {
        val prefs = Prefs(context)
        val am = context.getSystemService(AlarmManager::class.java)
        // The request code and intent are the same on every call, so with FLAG_UPDATE_CURRENT this
        // is the same PendingIntent. Setting or cancelling it therefore affects the single earlier
        // alarm.
        val pi = PendingIntent.getForegroundService(
            context, 0,
            Intent(context, FireService::class.java).putExtra(FireService.EXTRA_BACKGROUND, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val next = nextTime(prefs.times, System.currentTimeMillis())
        when {
            // With no stored times the alarm is cancelled, and nextRunTime becomes 0 below.
            next == 0L -> am.cancel(pi)
            // Exact alarms need no grant check before API 31. From 31 on, without the exact-alarm
            // grant, the code falls back to an inexact alarm that the system may defer.
            Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms() ->
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
            else -> am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
        }
        // Stored before updateKeepAlive, which reads this value for the notification text.
        prefs.nextRunTime = next
        updateKeepAlive(context, prefs)
    }

    /** 下一次触发时间：今天晚于 now 的第一个时间，否则明天的第一个；没有时间时为 0 */
    internal fun nextTime(times: List<Int>, now: Long): Long {
        if (times.isEmpty()) return 0L
        // Starts from now in the default time zone and moves by calendar days, then sets the
        // wall-clock hour and minute with seconds and milliseconds zeroed.
        fun at(days: Int, minutes: Int) = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, days)
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // For example, times [1320, 450, 1200] at 12:00 sort to 07:30, 20:00 and 22:00, and the
        // first after noon is 20:00 today. For [720, 450] at 12:00, 12:00 is not strictly later,
        // so the result is 07:30 tomorrow.
        return times.sorted().map { at(0, it) }.firstOrNull { it > now } ?: at(1, times.min())
    }

    /** 保活通知：保活与定时都开启时常驻显示下次执行时间，否则移除 */
    private fun updateKeepAlive(context: Context, prefs: Prefs) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        if (!prefs.keepAlive || !prefs.enabled) {
            mgr.cancel(KEEP_ALIVE_ID)
            return
        }
        // 与 FireService 同一渠道；渠道已存在时不会重复创建
        mgr.createNotificationChannel(
            NotificationChannel(FireService.CHANNEL_ID, "愈冷火花任务", NotificationManager.IMPORTANCE_LOW)
        )
        val pi = PendingIntent.getActivity(
            context, 3, Intent(context, SettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // With no armed time, the text shows 未设置 instead of a date.
        val next = if (prefs.nextRunTime > 0)
            SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(prefs.nextRunTime)) else "未设置"
        val n = NotificationCompat.Builder(context, FireService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle("愈冷火花助手")
            .setContentText("后台保活中，下次执行：$next")
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
        // The same id replaces any earlier keep-alive notification instead of stacking a new one.
        mgr.notify(KEEP_ALIVE_ID, n)
    }
}
