/*
 * Hosts a WebView in which the user signs in to the site, picks chat conversations as send
 * targets, and hands the live WebView to FireService to perform sends. At start it restores
 * cookies through CookieStore. If already logged in, it goes straight to the chat page; otherwise
 * it loads the login page and polls login state until that state has held for ten seconds.
 * Conversation names are read by injected JavaScript and stored as Target entries in Prefs. An
 * auto_exec extra, given at launch or through onNewIntent, makes the chat page trigger one send
 * after it loads, and cookies are exported whenever the session may be needed elsewhere.
 */
package com.lanvitia.spark

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.lanvitia.spark.databinding.ActivityLoginBinding
import com.lanvitia.spark.service.FireService
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    companion object {
        const val LOGIN_URL = "https://www.douyin.com/jingxuan"
        const val CHAT_URL = "https://www.douyin.com/chat?isPopup=1"
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        /**
         * The script returns the first text line of the selected conversation entry, falling back
         * to a chat header element, with whitespace collapsed. It yields an empty string when
         * neither element matches, and evaluateJavascript hands back the result JSON-encoded,
         * which decodeCapture unwraps.
         */
        const val CAPTURE_NAME_JS =
            "(function(){function c(s){return (s||'').replace(/\\s+/g,' ').trim();}" +
            "var cur=document.querySelector('[class*=\"curConversation\"],[class*=\"CurConversation\"]');" +
            "if(cur){var t=c((cur.innerText||'').split('\\n')[0]);if(t)return t;}" +
            "var h=document.querySelector('[class*=\"RightPanelHeader\"],[class*=\"chatDetailHeader\"],[class*=\"ChatDetailHeader\"],[class*=\"messageHeaderTitle\"],[class*=\"conversationDetailHeader\"]');" +
            "if(h){var t2=c((h.innerText||'').split('\\n')[0]);if(t2)return t2;}" +
            "return '';})();"
        /**
         * Login must be seen without interruption for this long before loginCheck redirects to the
         * chat page.
         */
        private const val LOGIN_STABILITY_MS = 10000L
    }

    private lateinit var binding: ActivityLoginBinding
    private var webView: WebView? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * This is set once the chat page has been requested, which stops loginCheck and rules out a
     * second redirect.
     */
    private var redirected = false
    /**
     * Time at which the logged-in state was first seen in the current unbroken run; 0 means it has
     * not been seen yet.
     */
    private var loginSince = 0L
    private var loginHintShown = false

    // 启动时带 auto_exec=true，进入聊天页后自动执行一次发送
    private var autoExec = false
    /**
     * The page can finish loading several times, so this ensures only one automatic send is
     * scheduled per auto_exec request.
     */
    private var autoTriggered = false

    /**
     * Runs every 2 s on the main looper. Example: login is first seen at t=0, so the hint toast
     * shows once; checks at 2, 4, 6 and 8 s wait; at 10 s, 10000 ≥ LOGIN_STABILITY_MS, so it
     * redirects and stops rescheduling. A check that finds the user logged out resets the window.
     */
    private val loginCheck = object : Runnable {
        override fun run() {
            if (redirected) return
            val wv = webView ?: return
            val now = System.currentTimeMillis()
            if (CookieStore.isLoggedIn(this@LoginActivity)) {
                if (loginSince == 0L) {
                    loginSince = now
                    if (!loginHintShown) {
                        loginHintShown = true
                        Toast.makeText(
                            this@LoginActivity,
                            "登录成功！请在弹出的「保持登录」提示中选择红色按钮，稍后自动进入聊天",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                if (now - loginSince >= LOGIN_STABILITY_MS) {
                    redirected = true
                    Toast.makeText(
                        this@LoginActivity,
                        "登录成功，正在进入聊天…",
                        Toast.LENGTH_SHORT
                    ).show()
                    wv.loadUrl(CHAT_URL)
                    return
                }
            } else {
                loginSince = 0L
            }
            uiHandler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets()

        PermissionHelper.requestPostNotifications(this)
        autoExec = intent?.getBooleanExtra(FireService.EXTRA_AUTO_EXEC, false) == true
        setupWebView()

        binding.btnRefresh.setOnClickListener { webView?.reload() }
        binding.btnSaveSession.setOnClickListener { addCurrentSession() }
        binding.btnSendNow.setOnClickListener { doVisibleSend() }
        binding.btnGoSettings.setOnClickListener { goSettings() }
    }

    /** 顶栏/底栏注入状态栏与导航栏高度 */
    private fun applySystemBarInsets() {
        // Pads the header by the status bar height and the bottom bar by the navigation bar
        // height; returning insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.header.updatePadding(top = bars.top)
            binding.bottomBar.updatePadding(bottom = bars.bottom)
            insets
        }
    }

    private fun setupWebView() {
        val wv = binding.webView
        webView = wv

        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.javaScriptCanOpenWindowsAutomatically = true
        s.mediaPlaybackRequiresUserGesture = false
        s.userAgentString = DESKTOP_UA
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.loadsImagesAutomatically = true

        // 开启 Cookie 与第三方 Cookie
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies have to be enabled per WebView instance, not only globally.
            setAcceptThirdPartyCookies(wv, true)
        }
        wv.setBackgroundColor(Color.WHITE)

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                hideProgress()
                // 强制一次重绘
                view?.postDelayed({
                    view.invalidate()
                    view.visibility = View.INVISIBLE
                    view.visibility = View.VISIBLE
                }, 120)

                // Falls back to the WebView's own URL, then to an empty string, so the path checks
                // below never see null.
                val current = url ?: view?.url ?: ""
                // The chat page is recognised by a "/chat" or "/im" path substring, the same test
                // used by addCurrentSession, doVisibleSend and onNewIntent.
                if (current.contains("/chat") || current.contains("/im")) {
                    binding.tvHeaderSub.text =
                        "请选择会话，单击「添加当前会话」添加，完毕后进入设置"
                }
                // 自动执行模式：进入聊天页后自动发送一次
                if (autoExec && !autoTriggered &&
                    (current.contains("/chat") || current.contains("/im"))) {
                    autoTriggered = true
                    // The 1.5 s delay gives the chat page time to render before the send starts.
                    uiHandler.postDelayed({ doVisibleSend() }, 1500)
                }
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.progress.visibility =
                    if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }

        // Restores cookies before the logged-in check and the first load, so a saved session skips
        // the login page.
        CookieStore.restore(this)

        // On this path loginCheck is never posted, because the redirect has already happened.
        if (CookieStore.isLoggedIn(this)) {
            redirected = true
            wv.loadUrl(CHAT_URL)   // 已登录直接进 chat?isPopup=1
        } else {
            wv.loadUrl(LOGIN_URL)
            uiHandler.post(loginCheck)
        }

        // Hides the progress bar after 12 s even if onProgressChanged never reaches 100.
        uiHandler.postDelayed({ hideProgress() }, 12000)
    }

    private fun hideProgress() {
        binding.progress.visibility = View.GONE
    }

    /** 把当前会话（右侧打开的）添加进目标列表 */
    private fun addCurrentSession() {
        val wv = webView ?: return
        val url = wv.url ?: return
        if (!url.contains("/chat") && !url.contains("/im")) {
            Toast.makeText(this, "请先进入聊天页再选择会话", Toast.LENGTH_SHORT).show()
            return
        }
        // The callback runs on the main thread. A blank name is still saved, keyed by the current
        // URL, and the toast then shows the URL instead.
        wv.evaluateJavascript(CAPTURE_NAME_JS) { raw ->
            val name = decodeCapture(raw)
            val p = Prefs(this)
            p.addTarget(Target(name, url))
            CookieStore.export(this)
            Toast.makeText(this, "已添加会话：${name.ifBlank { url }}（共 ${p.targets.size} 个）",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 在当前网页上执行发送：
     * 把 WebView 交给前台服务 [FireService] 处理。
     */
    private fun doVisibleSend() {
        val wv = webView ?: run {
            Toast.makeText(this, "网页尚未准备好", Toast.LENGTH_SHORT).show()
            return
        }
        val url = wv.url ?: run {
            Toast.makeText(this, "请等待网页加载完成", Toast.LENGTH_SHORT).show()
            return
        }
        if (!url.contains("/chat") && !url.contains("/im")) {
            Toast.makeText(this, "请先进入聊天页（等待页面自动跳转）", Toast.LENGTH_SHORT).show()
            return
        }
        // A round that opened this page with auto_exec is busy waiting for it: the WebView is handed
        // over, once. Otherwise a busy run refuses a new start.
        val waitingRound = autoExec && FireService.busy
        // Cleared so the hand-over to a waiting round happens only once; later presses count as
        // manual starts.
        autoExec = false
        if (FireService.busy && !waitingRound) {
            Toast.makeText(this, "正在执行发送中，请勿重复点击", Toast.LENGTH_SHORT).show()
            return
        }
        // 目标列表为空时发送到当前打开的会话
        if (Prefs(this).targets.isEmpty()) {
            Toast.makeText(this, "尚未添加目标会话，将发送到网页当前打开的会话",
                Toast.LENGTH_SHORT).show()
        }

        // 把当前 WebView 交给服务
        FireService.externalWebView = wv
        CookieStore.export(this)
        Toast.makeText(this, "开始执行，请勿退出此页面…", Toast.LENGTH_LONG).show()
        // A waiting round is already running in the service, so handing over the WebView is enough
        // and no new start is sent.
        if (waitingRound) return
        try {
            startForegroundService(Intent(this, FireService::class.java).putExtra(FireService.EXTRA_MANUAL, true))
        } catch (e: Exception) {
            // If the start fails, the hand-over is undone so no stale WebView reference stays
            // behind.
            FireService.externalWebView = null
            Toast.makeText(this, "启动服务失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }

    private fun goSettings() {
        // Cookies are exported before the login check, so the check and SettingsActivity see the
        // current session.
        CookieStore.export(this)
        if (!CookieStore.isLoggedIn(this)) {
            Toast.makeText(this, "尚未检测到登录，请先完成验证码登录", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    // 页面已打开时再次带 auto_exec 启动，走 onNewIntent
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new extras.
        setIntent(intent)
        if (intent?.getBooleanExtra(FireService.EXTRA_AUTO_EXEC, false) == true) {
            autoExec = true
            autoTriggered = false
            val wv = webView
            val cur = wv?.url ?: ""
            // If the chat page is already showing, onPageFinished will not fire again, so the send
            // is scheduled here; otherwise loading CHAT_URL lets onPageFinished trigger it.
            if (cur.contains("/chat") || cur.contains("/im")) {
                autoTriggered = true
                uiHandler.postDelayed({ doVisibleSend() }, 1500)
            } else {
                wv?.loadUrl(CHAT_URL)
            }
        }
    }

    override fun onBackPressed() {
        val wv = webView
        if (wv != null && wv.canGoBack()) wv.goBack() else super.onBackPressed()
    }

    override fun onPause() {
        CookieStore.export(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Removes the pending loginCheck and any delayed sends, so none of them touch the WebView
        // after it is destroyed.
        uiHandler.removeCallbacksAndMessages(null)
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /**
     * Example: a raw value of "\"abc\"" is wrapped as {"v":"abc"}, which parses to abc with JSON
     * escapes undone. A blank value or the literal null gives an empty string. If parsing throws,
     * the surrounding quotes are just trimmed.
     */
    private fun decodeCapture(raw: String?): String {
        if (raw.isNullOrBlank() || raw == "null") return ""
        return try {
            JSONObject("{\"v\":$raw}").getString("v")
        } catch (_: Exception) {
            raw.trim('"')
        }
    }
}
