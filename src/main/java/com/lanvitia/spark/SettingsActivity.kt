/*
 * A settings screen that edits the stored preferences and keeps the alarm and the status display
 * in step with them. Any change that affects timing or the enabled switch goes through reschedule,
 * which re-arms the alarm via FireScheduler and then redraws everything from Prefs. Edits that
 * don't touch timing, such as targets and logs, only call refresh. Buttons also start FireService
 * directly, for a manual test round or a stop request, and open the login page, the update log and
 * the system permission screens. The three lists are rebuilt from scratch on each refresh, and
 * each removable row is bound to its index.
 */
package com.lanvitia.spark

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.lanvitia.spark.databinding.ActivitySettingsBinding
import com.lanvitia.spark.service.FireScheduler
import com.lanvitia.spark.service.FireService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Created in onCreate before any listener is attached. All reads go through it, so the screen
     * shows stored values rather than its own copies.
     */
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root by the status and navigation bar heights, so content sits between the
        // bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            insets
        }
        prefs = Prefs(this)

        binding.tvVersion.text = "版本：${BuildConfig.VERSION_NAME}"
        // Initial values are set before the listeners below are attached, so these assignments
        // neither write back to Prefs nor re-arm the alarm.
        binding.etMessage.setText(prefs.message)
        binding.swEnabled.isChecked = prefs.enabled
        binding.swKeepAlive.isChecked = prefs.keepAlive

        // The enabled flag changes the status line and the keep-alive notification, so it needs
        // both a re-arm and a redraw.
        binding.swEnabled.setOnCheckedChangeListener { _, checked ->
            prefs.enabled = checked
            reschedule()
        }
        // Keep-alive only affects the ongoing notification, which schedule refreshes. Nothing on
        // this screen shows it, so no redraw is needed.
        binding.swKeepAlive.setOnCheckedChangeListener { _, checked ->
            prefs.keepAlive = checked
            FireScheduler.schedule(this)
        }
        binding.btnAutoStart.setOnClickListener { PermissionHelper.openAppSettings(this) }
        binding.btnBgRun.setOnClickListener { PermissionHelper.requestIgnoreBatteryOptimizations(this) }

        binding.btnAddTarget.setOnClickListener { askTargetName() }
        // Targets don't affect the alarm time, so clearing them only redraws.
        binding.btnClearTarget.setOnClickListener { prefs.clearTargets(); refresh() }
        binding.btnAddTime.setOnClickListener {
            // The picker opens at 20:00 in 24-hour mode. Each confirmed choice is added to the
            // stored times and the alarm is re-armed.
            TimePickerDialog(this, { _, hour, minute ->
                prefs.addTime(hour, minute)
                reschedule()
            }, 20, 0, true).show()
        }
        binding.btnClearTime.setOnClickListener { prefs.clearTimes(); reschedule() }

        binding.btnSaveMessage.setOnClickListener {
            val text = binding.etMessage.text.toString()
            // Whitespace-only text counts as blank and leaves the stored message unchanged.
            // Non-blank text is saved exactly as typed, without trimming.
            if (text.isBlank()) {
                Toast.makeText(this, "消息不能为空", Toast.LENGTH_SHORT).show()
            } else {
                prefs.message = text
                Toast.makeText(this, "消息已保存", Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnTestSend.setOnClickListener {
            try {
                // A manual round runs as a foreground service. Any failure to start it becomes a
                // toast instead of a crash.
                startForegroundService(Intent(this, FireService::class.java).putExtra(FireService.EXTRA_MANUAL, true))
                Toast.makeText(this, "开始测试发送，将打开网页执行…", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "启动服务失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnStop.setOnClickListener {
            // 停止请求不会进入前台，普通启动即可
            startService(Intent(this, FireService::class.java).putExtra(FireService.EXTRA_STOP, true))
            Toast.makeText(this, "已请求停止", Toast.LENGTH_SHORT).show()
        }
        binding.btnOpenWeb.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        binding.btnUpdateLog.setOnClickListener { startActivity(Intent(this, UpdateLogActivity::class.java)) }
        // Logs don't affect scheduling, so clearing them only redraws.
        binding.btnClearLogs.setOnClickListener { prefs.clearLogs(); refresh() }
    }

    /**
     * This also runs right after onCreate, which never calls refresh itself, so this is what first
     * fills the status and the lists. It also re-arms the alarm each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        // 回到前台时重排闹钟并重读设置，显示最新的下次执行时间、结果与日志
        reschedule()
    }

    /** 定时或开关变化后重排闹钟并刷新显示 */
    private fun reschedule() {
        // Scheduling comes first so that refresh reads the nextRunTime it has just stored.
        FireScheduler.schedule(this)
        refresh()
    }

    /**
     * Names are trimmed and empty ones are rejected. The new target carries only a name, and
     * PrefsTest shows addTarget drops a name that matches a stored one after trimming.
     */
    private fun askTargetName() {
        val input = EditText(this).apply { hint = "会话名称（与网页会话列表中的名称一致）" }
        AlertDialog.Builder(this)
            .setTitle("添加目标会话")
            .setView(input)
            .setPositiveButton("添加") { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(this, "会话名称不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    prefs.addTarget(Target(name))
                    refresh()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun refresh() {
        // Formats in local time. A nextRunTime of 0 means no alarm is armed and shows 未安排.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        binding.tvStatus.text = if (prefs.enabled) "定时发送：已开启" else "定时发送：已关闭"
        binding.tvNextRun.text =
            "下次执行：" + if (prefs.nextRunTime > 0) fmt.format(Date(prefs.nextRunTime)) else "未安排"
        // A blank last result shows as 暂无.
        binding.tvLastResult.text = "上次结果：" + prefs.lastResult.ifBlank { "暂无" }

        val targets = prefs.targets
        binding.tvTargetCount.text = "目标会话（${targets.size}）"
        binding.tvTargetEmpty.visibility = if (targets.isEmpty()) View.VISIBLE else View.GONE
        // Each container is cleared before rows are added, so repeated refreshes never duplicate
        // rows.
        binding.containerTargets.removeAllViews()
        // Each delete action captures the index at draw time. Every removal calls refresh, so
        // indices are rebuilt before the next click can use them.
        targets.forEachIndexed { i, t ->
            val text = t.name + if (t.url.isNotBlank()) "\n${t.url}" else ""
            addRow(binding.containerTargets, text) { prefs.removeTargetAt(i); refresh() }
        }

        binding.containerTimes.removeAllViews()
        // Times are stored as minutes since midnight. For example, 450 shows as 07:30 (450 / 60 =
        // 7, 450 % 60 = 30).
        prefs.times.forEachIndexed { i, minutes ->
            addRow(binding.containerTimes, String.format(Locale.CHINA, "%02d:%02d", minutes / 60, minutes % 60)) {
                prefs.removeTimeAt(i)
                // Removing a time can move the next run, so this re-arms as well as redraws.
                reschedule()
            }
        }

        val logs = prefs.logs
        binding.tvLogsEmpty.visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE
        binding.containerLogs.removeAllViews()
        val logFmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)
        // Log rows get no delete action. They appear in the order Prefs.logs returns, which
        // PrefsTest shows is newest first.
        for (e in logs) addRow(binding.containerLogs, "${logFmt.format(Date(e.time))}  ${e.text}", null)
    }

    /** 列表行：文字，和可选的「删除」 */
    private fun addRow(container: LinearLayout, text: String, onRemove: (() -> Unit)?) {
        // Builds a horizontal row. The text view takes all spare width (width 0, weight 1), which
        // pushes the optional red 删除 label to the right end.
        val row = LinearLayout(this)
        row.addView(TextView(this).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (onRemove != null) {
            row.addView(TextView(this).apply {
                this.text = "删除"
                setTextColor(ContextCompat.getColor(context, R.color.danger))
                setOnClickListener { onRemove() }
            })
        }
        container.addView(row)
    }
}
