/*
 * Wraps three permission-related steps for the settings screen: asking for the notification
 * permission on API 33 and up, opening this app's system details page, and asking for exemption
 * from battery optimisation. Each call is stateless. The battery request checks the current
 * exemption first, and falls back to the details page when no activity handles the request intent.
 */
package com.lanvitia.spark

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** 通知权限申请与系统设置页（自启动 / 后台运行） */
object PermissionHelper {
    /**
     * Request code passed with the notification permission request.
     */
    private const val REQ_POST_NOTIFICATIONS = 1

    /** Android 13+ 未授予时申请通知权限 */
    fun requestPostNotifications(activity: Activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older systems there
        // is nothing to ask and the call returns at once.
        if (Build.VERSION.SDK_INT < 33) return
        // Already granted means no dialog is shown.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS
        )
    }

    /** 打开本应用的系统设置页（在此允许自启动 / 后台活动） */
    fun openAppSettings(context: Context) {
        // The package URI is built from this app's own package name, so the page opened is always
        // this app's details screen.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        )
    }

    /** 申请忽略电池优化；已忽略时提示，系统没有该页面时改开应用设置页 */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val pm = context.getSystemService(PowerManager::class.java)
        // An app that is already exempt gets only a toast, and no screen is opened.
        if (pm.isIgnoringBatteryOptimizations(context.packageName)) {
            Toast.makeText(context, "已允许后台运行（未受电池优化限制）", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Asks directly for this package's exemption. If the system has no screen for this
            // action, the catch below handles it.
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            )
        } catch (_: ActivityNotFoundException) {
            // Without that screen, the general details page is where the user can allow background
            // activity.
            openAppSettings(context)
        }
    }
}
