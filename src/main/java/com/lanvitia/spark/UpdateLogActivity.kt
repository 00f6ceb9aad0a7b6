/*
 * Shows a fixed screen with a version label and a hard-coded changelog, and opens a fixed group
 * link in an outside app when that text is tapped. onCreate inflates the binding, installs the
 * inset listener, then fills the text views; the version label and the changelog are separate
 * literals that must be edited together.
 */
package com.lanvitia.spark

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lanvitia.spark.databinding.ActivityUpdateLogBinding

class UpdateLogActivity : AppCompatActivity() {
    private lateinit var binding: ActivityUpdateLogBinding
    // 群聊链接
    private val groupUrl = "https://group.example/share"
    /**
     * trimIndent removes the shared leading indentation, so the raw string can stay indented with
     * the code.
     */
    private val changelog = """
        ■ 1.1
        ・新增更新日志界面
        ・新增后台保活通知，设置页可开关
        ・优化界面，提升可读性

        ■ 1.0
        ・测试完毕，重构完成，发布第一版
    """.trimIndent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivityUpdateLogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets()
        binding.tvCurrentVersion.text = "当前版本：1.1"
        binding.tvLogText.text = changelog

        binding.tvGroupLink.setOnClickListener {
            // startActivity throws when no app can handle ACTION_VIEW for the URI; that case shows
            // a short toast instead of crashing.
            try {
                // 调用系统应用打开链接
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(groupUrl)))
            } catch (e: Exception) {
                // 设备上没有可以处理该链接的应用时，弹出提示
                Toast.makeText(this, "未找到可打开链接的应用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 用系统栏 insets 给根视图加上下 padding，
     * 内容就会避开状态栏 / 导航栏，不再被系统栏遮挡。
     */
    private fun applySystemBarInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left and right keep the layout's own padding; only top and bottom follow the system
            // bar sizes.
            binding.root.setPadding(
                binding.root.paddingLeft,
                bars.top,
                binding.root.paddingRight,
                bars.bottom
            )
            // The insets are returned unchanged rather than consumed.
            insets
        }
    }
}
