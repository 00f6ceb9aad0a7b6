/*
 * Runs one round of sending the configured message to up to ten named conversations on the web
 * chat page at CHAT_URL, as a foreground service controlled by Intent extras. onStartCommand
 * decides whether to run and picks a WebView: an attached externalWebView, a hidden one built
 * here, or one that appears in externalWebView within about a minute after LoginActivity is
 * started. runVisibleSend waits for a conversation list, injects FIRE_LIB_JS and hands off to
 * processNames. From there, processNamesStep, processNamesStepFillAndSend, confirmTap and
 * scrollFind work through the targets one at a time as a chain of evaluateJavascript replies and
 * main-thread delays, adding rows to one shared JSONArray. Most steps abandon the round once
 * cleanup has cleared wv, and finishStart is the single exit that formats, stores and notifies the
 * result, schedules the next run and stops the service.
 */
package com.lanvitia.spark.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.app.NotificationCompat

import com.lanvitia.spark.CookieStore
import com.lanvitia.spark.LoginActivity
import com.lanvitia.spark.Prefs
import com.lanvitia.spark.R
import com.lanvitia.spark.SettingsActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * A started service with no binding, since onBind returns null. Its instance fields hold one
 * round's WebView, wake lock and bridge listener. The companion flags outlive service instances,
 * so a new start can see that a round is still running.
 */
class FireService : Service() {

    /**
     * The WebView that evalJs, dispatchTap and the whole send chain act on. runVisibleSend sets it
     * and cleanup clears it. A null value is the signal that pending callbacks use to drop the
     * round.
     */
    private var wv: WebView? = null
    /**
     * Holds only the hidden WebView created in this class. cleanup destroys this one, while a
     * WebView taken from externalWebView only has FireBridge removed and is otherwise left alive.
     */
    private var bgWebView: WebView? = null
    private var wakelock: PowerManager.WakeLock? = null
    /**
     * Every delay, poll and follow-up step of a round is posted through this main-looper handler,
     * because WebView may only be used on the main thread. cleanup does not remove the posted
     * callbacks; they stop themselves instead, on a null wv or a set done flag.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Listener for JSON passed through JsBridge.fillResult. The call is null-safe, so with no
     * listener set, the bridge call has no effect. The result still reaches Kotlin through the
     * window.__lastFill polling in processNamesStepFillAndSend.
     */
    private var fillResultListener: ((String) -> Unit)? = null
    /**
     * Page width in CSS pixels, taken from the contentW that pageDiag reports, and used by
     * dispatchTap to scale CSS coordinates to view pixels. It stays 0.0 until the first pageDiag
     * and becomes NaN if that reply lacks contentW; both values make dispatchTap use a scale of
     * 1.0.
     */
    private var contentWidth = 0.0
    /**
     * Incremented for each fillSend started. A __lastFill poll whose captured token no longer
     * equals this value belongs to an earlier target, and its reading is ignored.
     */
    private var fillToken = 0

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before buildNotification is posted with CHANNEL_ID in
        // onStartCommand, so it is created for each service instance here. Creating it again with
        // the same ID does not add a second channel.
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a restart of this START_STICKY service, reads both flags as false,
        // so such a restart runs as an automatic visible-page round.
        val manual = intent?.getBooleanExtra(EXTRA_MANUAL, false) ?: false
        val preferBg = intent?.getBooleanExtra(EXTRA_BACKGROUND, false) ?: false
        val prefs = Prefs(this)
        // A stop request only sets flags. A round already running stays busy, sees stopRequested
        // at its next target, reports what it has so far and stops the service in finishStart.
        // With no round running, the service stops here.
        if (intent?.getBooleanExtra(EXTRA_STOP, false) == true) {
            stopRequested = true
            prefs.lastResult = "已手动停止"
            if (!busy) stopSelf(startId)
            return START_NOT_STICKY
        }
        // 新一轮启动：清掉上一轮的停止标记
        stopRequested = false
        // 手动测试前清空上次结果
        if (manual) {
            // Cleared only for manual runs, so anyone reading lastResult during a test sees no
            // stale text. Automatic runs keep the previous result until finishStart overwrites it.
            prefs.lastResult = ""
        }
        // An automatic request never overrides the busy flag. A manual one overrides it only when
        // it was set more than 420_000 ms (7 minutes) ago, longer than a round can last (61 s for
        // the page, 46 s for the list, 5 minutes of sending). Otherwise the request is dropped and
        // this start is not put in the foreground.
        if (busy) {
            // Example: busyAt is t and a manual start arrives at t + 500_000. Since 500_000 >
            // 420_000, the flag is treated as stale and this start proceeds. At t + 100_000 the
            // same start is refused with the hint text instead.
            val stale = System.currentTimeMillis() - busyAt > 420_000
            if (!manual || !stale) {
                // Only a refused manual start leaves a hint in lastResult; a refused automatic
                // start returns without any trace.
                if (manual) prefs.lastResult = "仍在执行上一次/结果未刷新，请稍候或重启应用"
                return START_NOT_STICKY
            }
            // The stale flag is cleared so the checks below treat this as a fresh start; busy is
            // set again further down once every early exit is passed.
            busy = false
        }
        // Posted before the enabled check, so a disabled automatic start still enters the
        // foreground briefly before stopSelf. Reusing NOTIF_ID means a later start replaces this
        // ongoing notification rather than adding another.
        startForeground(NOTIF_ID, buildNotification(manual))

        // Automatic starts are skipped when prefs.enabled is false, but FireScheduler.schedule is
        // still called before stopping, so the schedule keeps going. Manual starts ignore this
        // switch.
        if (!prefs.enabled && !manual) {
            FireScheduler.schedule(this)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Cookies are restored before isLoggedIn is asked and before any WebView loads the page.
        // The wake lock is held from here until cleanup releases it or its 30-minute timeout ends
        // it.
        CookieStore.restore(this)
        acquireWakeLock()

        // Example: targets named " A", "A", "" and "B" become ["A", "B"]. Trimming happens before
        // distinct, blanks are dropped, and only the first MAX_TARGETS names remain.
        val targetNames = prefs.targets
            .map { it.name.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_TARGETS)
        // With no configured targets, a single "" target runs the round: it stands for the
        // conversation open in the page, shown as 当前会话.
        val toSend = if (targetNames.isEmpty()) listOf("") else targetNames

        val loggedIn = CookieStore.isLoggedIn(this)
        val where = if (preferBg) "后台" else "可见页面"
        val nameChain = toSend.joinToString("、")
        // The log line records mode, login state and the joined target names. A blank chain is
        // shown as 当前会话, matching the single empty target.
        prefs.addLog("开始执行（${where}，登录=${if (loggedIn) "是" else "否"}），目标：${nameChain.ifBlank { "当前会话" }}")

        // 后台无登录态：直接提示，请用户白天打开 App 重新登录
        if (preferBg && !loggedIn) {
            prefs.lastResult = "自动执行跳过：登录态失效，请在白天打开 App 重新登录"
            postMessageNotification("愈冷火花自动执行跳过：登录态失效，请打开 App 重新登录")
            FireScheduler.schedule(this)
            // STOP_FOREGROUND_DETACH leaves the ongoing notification posted after the service
            // leaves the foreground, next to the separate 1002 alert. busy was never set on this
            // path. The wake lock taken above is released by cleanup in onDestroy after stopSelf.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // busy is set only after every early return, so a skipped or refused start never leaves
        // the flag on. busyAt lets a later manual start judge whether the flag is stale.
        busy = true
        busyAt = System.currentTimeMillis()
        // One flag shared by every way this round can end: the send chain, the timeouts, failure
        // to create the WebView and the wait for an attached page. finishStart sets it, so only
        // the first result is kept.
        val done = AtomicBoolean()

        // WebView creation and evaluateJavascript must run on the main thread, so the whole round
        // starts from a main-looper post. The done check covers a round that has already finished
        // before the post runs.
        mainHandler.post {
            if (done.get()) return@post
            // 优先使用 App 挂靠进来的外部 WebView
            val ext = externalWebView
            // An attached external WebView wins over both modes, so even a preferBg start sends
            // through the visible page when one is attached.
            if (ext != null) {
                runVisibleSend(ext, toSend) { resultJson ->
                    finishStart(done, prefs, resultJson)
                }
            } else if (preferBg) {
                // 后台模式：创建隐藏 WebView
                try {
                    // Both fields are set. bgWebView marks the WebView for destruction in cleanup,
                    // and wv makes it the target of evalJs; runVisibleSend then assigns wv again.
                    createBackgroundWebView().let { wv2 ->
                        bgWebView = wv2
                        wv = wv2
                        runVisibleSend(wv2, toSend) { resultJson ->
                            finishStart(done, prefs, resultJson)
                        }
                    }
                } catch (e: Exception) {
                    // A failure to build the hidden WebView becomes the same result JSON shape the
                    // send chain produces. finishStart and formatResult handle it like any failed
                    // round and show 未执行任何发送 followed by the reason.
                    finishStart(done, prefs,
                        JSONObject().put("ok", false).put("results", JSONArray())
                            .put("diag", JSONObject().put("reason", "创建后台 WebView 失败：${e.message}"))
                            .toString())
                }
            } else {
                // 可见模式：打开登录页，等待其挂靠 WebView 后执行
                try {
                    // A failure to start the activity is ignored. awaitPageReady then times out
                    // after about 61 seconds if no WebView is attached.
                    startActivity(Intent(this@FireService, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_AUTO_EXEC, true))
                } catch (_: Exception) {}
                awaitPageReady(done, prefs, toSend, 0)
            }
        }
        // START_STICKY lets the system restart the service after it is killed. The null intent of
        // such a restart is handled at the top of this method.
        return START_STICKY
    }

    /**
     * 结果的统一处理：防重入（done）、清理资源/状态、写结果、发结果通知、排下一次闹钟。
     * 供各路分支共用，避免重复处理。
     */
    private fun finishStart(done: AtomicBoolean, prefs: Prefs, resultJson: String) {
        // The get and the set are two separate steps, not one atomic operation. The calls shown
        // all come from main-thread posts or WebView callbacks, which run one at a time, so a
        // second result still sees done already set.
        if (done.get()) return
        done.set(true)
        busy = false
        // externalWebView is cleared, so the next round cannot reuse this page's WebView unless it
        // is attached again. cleanup then removes FireBridge, destroys only a hidden WebView and
        // clears wv, which stops any JS callbacks still pending.
        externalWebView = null
        cleanup()
        // Raw JSON from the send chain or the error paths is formatted here. Text already
        // formatted by the JsBridge path does not start with "{", so it is stored as is.
        val formatted = if (resultJson.trim().startsWith("{")) formatResult(resultJson) else resultJson
        prefs.lastResult = formatted
        prefs.addLog(formatted)
        postResultNotification(formatted)
        // One ok row is enough. formatResult writes 发送成功 for each ok row, so a round with one
        // success among several failures still records today's date and the send time.
        if (formatted.contains("发送成功")) {
            prefs.lastSentDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            prefs.lastSendTime = System.currentTimeMillis()
        }
        // The next run is scheduled whatever the outcome, so a failed round does not end the
        // schedule. The service stops whatever start came last: a stop request or a dropped
        // start may have come after this round's.
        FireScheduler.schedule(this)
        stopSelf()
    }

    /**
     * Checks once a second on the main thread whether externalWebView has been set, then runs the
     * send on it. attempts counts from 0, so the timeout fires on the call with attempts = 61,
     * about 61 seconds after the first check. It returns quietly if the round is already done.
     */
    private fun awaitPageReady(done: AtomicBoolean, prefs: Prefs,
                               toSend: List<String>, attempts: Int) {
        if (done.get()) return
        // 外部 WebView 已挂靠：直接在其上发送
        val ext = externalWebView
        if (ext != null) {
            runVisibleSend(ext, toSend) { resultJson ->
                finishStart(done, prefs, resultJson)
            }
            return
        }
        val maxAttempts = 60 // 约60秒上限
        if (attempts > maxAttempts) {
            finishStart(done, prefs,
                """{"ok":false,"results":[],"diag":{"reason":"等待可见页面就绪超时（60 秒），请确认应用已打开聊天页"}}""")
            return
        }
        mainHandler.postDelayed({ awaitPageReady(done, prefs, toSend, attempts + 1) }, 1_000)
    }

    /**
     * Also covers a service that stops without finishStart, for example after a stop request with
     * no round running. In that case too, the wake lock is released and any hidden WebView is
     * destroyed.
     */
    override fun onDestroy() {
        cleanup()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createBackgroundWebView(): WebView {
        // Built on the application context, because a service has no window. The settings match
        // those in runVisibleSend, which applies them again to the same WebView.
        val w = WebView(applicationContext).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                mediaPlaybackRequiresUserGesture = false
                userAgentString = DESKTOP_UA
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                loadWithOverviewMode = true
                useWideViewPort = true
                loadsImagesAutomatically = true
            }
        }
        // Cookie acceptance is switched on before any page loads, including third-party cookies
        // for this WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)
        // 后台没有窗口：给 WebView 一个固定的桌面版视口（dp→px），否则排版宽度为 0
        val vw = (1280 * resources.displayMetrics.density).toInt()
        val vh = (800 * resources.displayMetrics.density).toInt()
        try { w.layoutParams = ViewGroup.LayoutParams(vw, vh) } catch (_: Exception) {}
        // measure and layout with EXACTLY specs give the detached WebView a real size, because
        // nothing attaches it to a window that would otherwise measure it.
        w.measure(View.MeasureSpec.makeMeasureSpec(vw, View.MeasureSpec.EXACTLY),
                  View.MeasureSpec.makeMeasureSpec(vh, View.MeasureSpec.EXACTLY))
        w.layout(0, 0, vw, vh)
        return w
    }

    /**
     * 在给定 WebView 上执行发送：配置 WebView、不在聊天页时导航过去，
     * 等会话列表渲染出来后注入 __FireLib__ 并按顺序处理各目标。
     * 页面 40 秒未就绪或发送 5 分钟未完成时以超时结果结束。
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun runVisibleSend(webView: WebView, names: List<String>, onDone: (String) -> Unit) {
        // Prefs supplies the message text, which is read only when the injected library has
        // finished evaluating.
        val prefs = Prefs(this)
        // wv points at this WebView before anything else, because evalJs and every later step read
        // it.
        wv = webView
        webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                mediaPlaybackRequiresUserGesture = false
                userAgentString = DESKTOP_UA
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                loadWithOverviewMode = true
                useWideViewPort = true
                loadsImagesAutomatically = true
            }
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // 当前页不是聊天页时才导航过去
        try {
            // A null URL, meaning nothing has loaded yet, becomes "". That contains neither path,
            // so a fresh WebView always loads CHAT_URL, while a page already on a chat path is
            // kept with whatever conversation it shows.
            val cur = webView.url ?: ""
            if (!cur.contains("/chat") && !cur.contains("/im")) {
                webView.loadUrl(CHAT_URL)
            }
        } catch (_: Exception) {}

        // This flag is local to this call: it makes onDone fire once among the bridge result, the
        // library chain and the two timeouts. finishStart's AtomicBoolean does the same job at the
        // service level.
        var done = false
        var pageLoadTimeout: Runnable? = null
        var sendTimeout: Runnable? = null

        fun finish(result: String) {
            if (done) return
            done = true
            onDone(result)
        }

        // The bridge's result() path decodes and formats the JSON itself and cancels the send
        // timeout. FIRE_LIB_JS itself calls only FireBridge.fillResult, which JsBridge routes to
        // fillResultListener instead.
        webView.addJavascriptInterface(JsBridge { json ->
            if (!done) {
                // The send timeout is removed before finishing, so it does not stay posted for the
                // full five minutes after the round has ended.
                sendTimeout?.let { mainHandler.removeCallbacks(it) }
                finish(formatResult(decodeJsResult(json)))
            }
        }, "FireBridge")

        fun startSending() {
            if (done) return
            // 列表已就绪：取消页面加载超时，改挂发送总超时
            pageLoadTimeout?.let { mainHandler.removeCallbacks(it) }
            // Armed only once the list is seen, so the 5-minute limit covers injection and all
            // targets but not page loading.
            sendTimeout = Runnable {
                if (!done) {
                    finish("""{"ok":false,"results":[],"diag":{"reason":"发送超时（5 分钟未完成）"}}""")
                }
            }
            mainHandler.postDelayed(sendTimeout!!, SEND_TIMEOUT_MS)
            try {
                // The callback runs after the script has been evaluated, so __FireLib__ exists
                // before processNames calls it. The library returns early when window.__FireLib__
                // already exists, so injecting it again on the same page keeps the first copy.
                webView.evaluateJavascript(FIRE_LIB_JS) { _ ->
                    if (done) return@evaluateJavascript
                    // processNames reports raw result JSON, which finish passes straight to
                    // onDone; finishStart formats it afterwards.
                    processNames(prefs.message, names) { json ->
                        sendTimeout?.let { mainHandler.removeCallbacks(it) }
                        finish(json)
                    }
                }
            } catch (_: Exception) {
                // If evaluateJavascript throws here, the round ends at once with a failed result
                // instead of waiting for the send timeout.
                finish("""{"ok":false,"results":[],"diag":{"reason":"注入脚本失败：网页可能已被关闭"}}""")
            }
        }

        // Keeps waitForConversationList from starting a second poller if it is called again.
        var started = false

        // 轮询页面状态，会话列表出现后开始发送（只启动一次）
        fun waitForConversationList() {
            if (done) return
            if (started) return
            started = true
            // Reposts itself every second until PAGE_STATE_JS reports a positive listCount or done
            // is set. A reply that fails to parse counts as listCount 0 and keeps polling, which
            // leaves the 40-second timeout to end the round.
            val poll = object : Runnable {
                override fun run() {
                    if (done) return
                    webView.evaluateJavascript(PAGE_STATE_JS) { raw ->
                        if (done) return@evaluateJavascript
                        val state = try { JSONObject(decodeJsResult(raw)) } catch (_: Exception) { JSONObject() }
                        if (state.optInt("listCount") > 0) {
                            startSending()
                            return@evaluateJavascript
                        }
                        mainHandler.postDelayed(this, 1_000)
                    }
                }
            }
            mainHandler.post(poll)
        }

        // 页面加载超时：先读一次 URL 与会话数附在诊断里；6 秒内读不到就直接结束
        pageLoadTimeout = Runnable {
            if (done) return@Runnable
            // fallback ends the round if the probe's callback never arrives, for example when the
            // page's scripts are paused. With it, 40 s plus 6 s is the longest the page phase can
            // last.
            val fallback = Runnable {
                if (!done) {
                    finish("""{"ok":false,"results":[],"diag":{"reason":"页面 40 秒未加载完成，可能被系统暂停渲染或未登录"}}""")
                }
            }
            mainHandler.postDelayed(fallback, 6_000)
            webView.evaluateJavascript(
                "(function(){var items=document.querySelectorAll('[data-e2e=\"conversation-item\"],[class*=\"conversation-item\"]');" +
                "return JSON.stringify({url:document.URL,listCount:items.length,title:document.title});" +
                "})();"
            ) { urlJson ->
                if (done) return@evaluateJavascript
                // The probe answered, so the fallback is cancelled. The URL, listCount and title
                // it read go into diag together with the reason, and formatResult shows that
                // reason because the round has no target rows.
                mainHandler.removeCallbacks(fallback)
                val d = try { JSONObject(decodeJsResult(urlJson)) } catch (_: Exception) { JSONObject() }
                d.put("reason", "页面 40 秒未加载完成，可能被系统暂停渲染或未登录")
                finish(JSONObject().put("ok", false).put("results", JSONArray()).put("diag", d).toString())
            }
        }
        // PAGE_LOAD_TIMEOUT_MS is 40_000, which matches the 40-second wording of the reason text.
        mainHandler.postDelayed(pageLoadTimeout!!, PAGE_LOAD_TIMEOUT_MS)

        // Polling starts at once; the first check runs on the next main-thread turn through
        // mainHandler.post.
        waitForConversationList()
    }

    /**
     * Every JS call in the send chain goes through here. With no WebView, or when evaluate throws,
     * the callback still receives null, which decodeJsResult turns into an eval-null object, so
     * callers get a reply in those two cases too.
     */
    private fun evalJs(js: String, cb: (String?) -> Unit) {
        val wv = this.wv
        if (wv == null) {
            cb(null)
            return
        }
        try {
            wv.evaluateJavascript(js) { cb(it) }
        } catch (_: Exception) {
            cb(null)
        }
    }

    // 按页面 CSS 坐标向 WebView 派发一次原生点按（按下 80ms 后抬起）
    private fun dispatchTap(cssX: Double, cssY: Double) {
        val wv = this.wv ?: return
        // Example: a view 1080 px wide with contentWidth 392.7 gives a scale of about 2.75, so CSS
        // point (100, 200) becomes pixel (275, 550). With no view width but contentWidth 1280 the
        // scale is 1280 / 1280 = 1.0, and a contentWidth of 0 or NaN also gives 1.0.
        val viewW = if (wv.measuredWidth > 0) wv.measuredWidth else wv.width
        val scale = if (viewW > 0 && contentWidth > 0.0) {
            viewW / contentWidth
        } else if (contentWidth > 0.0) {
            1280.0 / contentWidth
        } else {
            1.0
        }
        val x = (cssX * scale).toInt()
        val y = (scale * cssY).toInt()
        try {
            wv.isFocusable = true
            wv.isFocusableInTouchMode = true
            wv.requestFocus()
        } catch (_: Exception) {}
        // Both events share downTime as their gesture start. The up event is sent 80 ms later with
        // event time downTime + 80, and only if wv is still set then, so a cleanup in between
        // leaves the gesture without an up. Each event is recycled after dispatch, because obtain
        // takes it from a pool.
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0)
        wv.dispatchTouchEvent(down)
        down.recycle()
        mainHandler.postDelayed({
            val w = this.wv ?: return@postDelayed
            val up = MotionEvent.obtain(downTime, downTime + 80, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0)
            w.dispatchTouchEvent(up)
            up.recycle()
        }, 80)
    }

    // JS->Kotlin 结果回调（通过 WebView 的 JavascriptInterface）
    private inner class JsBridge(private val onResult: (String) -> Unit) {
        @JavascriptInterface
        fun result(json: String) {
            mainHandler.post { onResult(json) }
        }
        @JavascriptInterface
        fun fillResult(json: String) {
            // fillSend 的 report() 经此回传；主路径是轮询 window.__lastFill
            mainHandler.post { fillResultListener?.invoke(json) }
        }
    }

    // 页面状态探测脚本：会话列表数、前几个会话名、正文摘要及登录/风控提示
    val PAGE_STATE_JS: String = """
(function(){
  var sels=['[data-e2e="conversation-item"]','[data-e2e="conversation-item-user"]','[class*="conversation-item"]','[class*="ConversationItem"]','[class*="conversationConversationItem"]','[role="listitem"]','[class*="im-sidebar-item"]','[class*="chat-list-item"]'];
  var all=[];
  for(var i=0;i<sels.length;i++){try{var q=document.querySelectorAll(sels[i]);for(var k=0;k<q.length;k++)all.push(q[k]);}catch(e){}}
  var uniq=Array.from(new Set(all));
  function stripJunk(s){
    return (s||'')
      .replace(/\[[^\]]*\]/g,'')
      .replace(/\s*\d{1,5}\s*$/,'')
      .replace(/\s*\d{1,2}:\d{2}\s*$/,'')
      .replace(/\s*(在线|活跃)\s*$/,'')
      .replace(/\s+/g,' ').trim();
  }
  function norm(s){ return (s||'').replace(/\s+/g,'').replace(/[.,。，、!！?？;；:：'"'"'""''~～·…\-_()（）\[\]【】<>《》\/\\|]/g,'').toLowerCase(); }
  var vh = document.documentElement.clientHeight||800;
  var vw = document.documentElement.clientWidth||1280;
  var items=[];
  for(var m=0;m<uniq.length;m++){
    try{
      var el=uniq[m];
      var tag=el.tagName||'';
      var cls = String(el.className||'') + ' ' + (el.getAttribute('data-e2e')||'') + ' ' + (el.getAttribute('role')||'');
      if (/msg-item|message-item|bubble|DraftEditor|contenteditable|textarea|send-msg|sendBtn|emoji/i.test(cls+tag)) continue;
      var r=el.getBoundingClientRect();
      if (r.width<40||r.height<20) continue;
      if (r.top>=vh+200||r.bottom<-200||r.left>=vw+200||r.right<-200) continue;
      var fl = stripJunk(((el.innerText||'').split('\n')[0]||'').replace(/\s+/g,' ').trim());
      if (!fl) continue;
      if (/^[\s\d:：]+$/.test(fl)) continue;
      items.push({el:el, name:fl, norm:norm(fl)});
      if (items.length >= 80) break;
    }catch(_e){}
  }
  var pageNames=[];
  for(var n=0;n<items.length&&n<10;n++) pageNames.push(items[n].name);
  var body=(document.body&&document.body.innerText||'').replace(/\s+/g,' ').trim().slice(0,300);
  var login=/登录|扫码|验证码|手机号/.test(body)&&!/已登录|当前登录/.test(body);
  var blocked=/安全验证|环境异常|验证失败|操作频繁|访问过于频繁|人机验证|滑块|captcha|verify|risk|频繁|异常访问/.test(body);
  return JSON.stringify({url:document.URL,title:document.title,listCount:items.length,pageNames:pageNames,body:body,login:login,blocked:blocked,clientW:document.documentElement.clientWidth});
})();
""".trimIndent()

    // 注入页面的 JS 库：会话定位、点击、确认、填写发送与页面诊断，挂到 window.__FireLib__
    private val FIRE_LIB_JS: String = """
(function(){
  if (window.__FireLib__) return;
  function sleep(ms){ return new Promise(function(r){ setTimeout(r, ms); }); }
  function clean(s){ return (s||'').replace(/\s+/g,' ').trim(); }
  // 比较前统一去掉空白、标点、大小写
  function norm(s){ return (s||'').replace(/\s+/g,'').replace(/[.,。，、!！?？;；:：'"“”‘’~～·…\-_()（）\[\]【】<>《》\/\\|]/g,'').toLowerCase(); }
  // 汇总元素下所有文本（昵称可能被拆成逐字 span，直接 querySelector 只能拿到单字）
  function textAll(el){
    var parts=[];
    (function walk(n){
      if (n.nodeType===3){ var t=clean(n.nodeValue); if(t) parts.push(t); }
      else { for (var i=0;i<n.childNodes.length;i++) walk(n.childNodes[i]); }
    })(el);
    return parts.join('');
  }
  function convItems(){
    // 弹性选择器：覆盖抖音对不同账号下发的多版本会话条目 DOM。
    // 注意别把 msg-item（聊天气泡）混进来，否则只有聊天详情无列表时也会误判为「有列表」。
    var sels=[
      '[data-e2e="conversation-item"]',
      '[data-e2e="conversation-item-user"]',
      '[class*="conversation-item"]',
      '[class*="ConversationItem"]',
      '[class*="conversationConversationItem"]',
      // 补充：部分 A/B 版本会话行用 role=listitem / 聊天侧栏 item，命中概率更高
      '[role="listitem"]',
      '[class*="im-sidebar-item"]',
      '[class*="chat-list-item"]'
    ];
    var all=[];
    for(var i=0;i<sels.length;i++){try{var q=document.querySelectorAll(sels[i]);for(var k=0;k<q.length;k++)all.push(q[k]);}catch(e){}}
    // 去重 + 过滤掉太小/不可见的节点（避免把角标本身、按钮、消息气泡当成会话行）
    var uniq=Array.from(new Set(all));
    var vh = document.documentElement.clientHeight||800;
    var vw = document.documentElement.clientWidth||1280;
    var out = [];
    for(var i2=0;i2<uniq.length;i2++){
      var el = uniq[i2];
      // 排除明显的聊天气泡 / 发送按钮 / 输入框类
      try{
        var tag = el.tagName||'';
        var cls = String(el.className||'') + ' ' + (el.getAttribute('class')||'') + ' ' + (el.getAttribute('data-e2e')||'') + ' ' + (el.getAttribute('role')||'');
        if (/msg-item|message-item|bubble|DraftEditor|contenteditable|textarea|send-msg|sendBtn|emoji|img|image|media-cover/i.test(cls+tag)) continue;
        var r = el.getBoundingClientRect();
        if (r.width < 40 || r.height < 20) continue;
        if (r.top >= vh + 200 || r.bottom < -200 || r.left >= vw + 200 || r.right < -200) continue;
        var txt = clean(el.innerText||'');
        if (!txt || txt.length < 1) continue;
        // 排除纯时间戳（如 "21:" "21:08"）或纯数字（未读数）
        if (/^[\s\d:：]+$/.test(txt)) continue;
        out.push(el);
      }catch(_e){}
    }
    // 用 NodeSet 伪数组（保持 querySelectorAll 的类数组语义）
    out.item = function(idx){ return this[idx] || null; };
    return out;
  }
  // 找到会话列表的滚动容器：从任一会话行向上找「内容可滚动(独立滚动条)」的祖先；
  // 找不到则退化到页面滚动元素。会话列表是虚拟化的（只渲染视口内一小部分），
  // 深处目标（135+ 会话）没有 DOM 节点，必须滚动容器让虚拟列表渲染出目标才能定位。
  function findListScroller(){
    var items = convItems();
    var vh = document.documentElement.clientHeight||800;
    var vw = document.documentElement.clientWidth||1280;
    // 1) 先沿会话条目的祖先链找「内容实质溢出(>100px)且 overflow 可滚动」的最近容器
    var base = (items && items.length) ? items[0] : null;
    if (!base) base = document.querySelector('[class*="im-sidebar"],[class*="chat-list"],[class*="conversation-list"],[class*="messageList"],[data-e2e="conversation-list"],aside,[class*="rightPanel"]') || document.body;
    var el = base && base.nodeType === 1 ? base : (base ? base.parentElement : document.body);
    var scroller = null;
    for (var i=0; i<40 && el && el.nodeType===1; i++){
      try {
        var ov = getComputedStyle(el).overflowY || (getComputedStyle(el).overflow || '');
        var clientH = el.clientHeight || 0;
        var scrollH = el.scrollHeight || 0;
        if (scrollH > clientH + 100 && (/auto|scroll|overlay/i.test(ov))){ scroller = el; break; }
      } catch(_e){}
      el = el.parentElement;
    }
    if (scroller) return scroller;
    // 2) 全局兜底：扫描所有元素，选「内容显著溢出且可滚动、宽高较大、最像会话列表容器」的一个。
    //    解决退回 document.scrollingElement 时整页不滚动、max=0 导致滚动无效的问题。
    var all = document.querySelectorAll('*');
    var best = null; var bestScore = 0;
    for (var j=0; j<all.length; j++){
      var e2 = all[j];
      try {
        var r = e2.getBoundingClientRect();
        if (r.width < 100 || r.height < 60) continue;
        if (r.top >= vh+200 || r.bottom < -200) continue;
        var clientH2 = e2.clientHeight||0; if (clientH2 <= 0) continue;
        var scrollH2 = e2.scrollHeight||0; var overflow = scrollH2 - clientH2;
        if (overflow <= 100) continue;
        var ov2 = getComputedStyle(e2).overflowY || (getComputedStyle(e2).overflow || '');
        var cls2 = String(e2.className||'') + ' ' + (e2.getAttribute('class')||'') + ' ' + (e2.getAttribute('data-e2e')||'');
        var isList = /im-sidebar|chat-list|conversation-list|messageList|sidebar|conversation|list-view|listView|rightPanel/i.test(cls2);
        var big = r.width > vw*0.35 || r.height > vh*0.35;
        var sc = (isList?4:0) + (/auto|scroll|overlay/i.test(ov2)?2:0) + (big?2:0) + (overflow > vh?1:0);
        if (sc > bestScore){ bestScore = sc; best = e2; }
      } catch(_e){}
    }
    if (best) return best;
    // 3) 最终兜底：退回页面滚动元素（仅当上述都没找到，整页可滚时才有效）
    if ((document.scrollingElement||document.documentElement).scrollHeight > (document.scrollingElement||document.documentElement).clientHeight + 100)
      return document.scrollingElement || document.documentElement;
    return null;
  }
  function listScrollerInfo(){
    try {
      var s = findListScroller();
      var max = Math.max(0, (s.scrollHeight||0) - (s.clientHeight||0));
      return {scrollTop: (s.scrollTop||0), max: max, clientH: (s.clientHeight||0)};
    } catch(e){ return {scrollTop:0, max:0, clientH:0, err:String(e)}; }
  }
  // 把会话列表滚动容器滚到指定 top（clamp 到 0..max），返回最新滚动位置
  function scrollConvListTo(topPx){
    try {
      var s = findListScroller();
      var max = Math.max(0, (s.scrollHeight||0) - (s.clientHeight||0));
      var t = Math.max(0, Math.min(parseInt(topPx,10)||0, max));
      s.scrollTop = t;
      return {scrollTop: (s.scrollTop||0), max: max, clientH: (s.clientHeight||0)};
    } catch(e){ return {scrollTop:0, max:0, clientH:0, err:String(e)}; }
  }
  function stripTail(s){
    return (s||'').replace(/\s*\d{1,2}:\d{2}\s*$/,'').replace(/\s*(在线|活跃)\s*$/,'');
  }
  // 剥离会话名里的角标（[续火花] 等）与尾部未读数/时间/在线状态
  // 实测带续火花角标的会话名形如「[续火花]晴.97」-> 剥掉角标和未读数 -> 「晴.」
  function stripNameJunk(s){
    return (s||'')
      .replace(/\[[^\]]*\]/g,'')          // [续火花] 等角标
      .replace(/\s*\d{1,5}\s*$/,'')        // 尾部未读数（如 97）
      .replace(/\s*\d{1,2}:\d{2}\s*$/,'')  // 尾部时间（兜底）
      .replace(/\s*(在线|活跃)\s*$/,'')
      .replace(/\s+/g,' ');
  }
  // 读取会话昵称全名
  function convName(item){
    // 优先取条目 innerText 首行：innerText 拼接所有子文本，昵称即使拆成逐字 span 也能拿到全名；
    // 再剥离角标/未读数（「[续火花]晴.97」->「晴.」），名称类元素汇总兜底取更长者。
    var best = '';
    var fl = stripNameJunk(clean((item.innerText||'').split('\n')[0]));
    if (fl) best = fl;
    var sels = ['conversation-name','conversationName','nameText','nickname','username','im-name','name'];
    for (var s=0;s<sels.length;s++){
      var els = item.querySelectorAll('[class*="'+sels[s]+'"]');
      for (var i=0;i<els.length;i++){
        var r = els[i].getBoundingClientRect();
        if (r.width<=0 && r.height<=0) continue;
        var txt = clean(textAll(els[i]));
        if (txt && txt.length > best.length) best = txt;
      }
    }
    return clean(stripNameJunk(best));
  }
  function centerOf(el){
    var r = el.getBoundingClientRect();
    return {x: Math.round(r.left + r.width/2), y: Math.round(r.top + r.height/2)};
  }
  // 取 (x,y) 坐标处元素及其父链的文本，用于验证触摸点是否命中目标会话行（防滚动未稳坐标漂移）
  function pointText(x, y){
    try {
      var e = document.elementFromPoint(x, y);
      var s = '';
      var cur = e;
      for (var i=0; i<5 && cur; i++){
        s += (cur.innerText||'') + ' ';
        cur = cur.parentElement;
      }
      return s;
    } catch(e){ return ''; }
  }
  // 目标行坐标校准：若 (x,y) 处文本不含目标名，沿 el 父链找「含目标名且在视口内」的可点元素重取中点
  function calibratedPoint(el, n, c){
    var vh = document.documentElement.clientHeight||0;
    var vw = document.documentElement.clientWidth||0;
    if (vw>0 && norm(pointText(c.x, c.y)).indexOf(n) >= 0) return c;
    try {
      var p2 = el;
      for (var guard=0; guard<12 && p2; guard++){
        var it = clean(p2.innerText||'');
        var rr = p2.getBoundingClientRect();
        if (it && norm(it).indexOf(n) >= 0 &&
            rr.width>=20 && rr.height>=16 &&
            rr.left>=0 && rr.top>=0 && rr.left<=vw && rr.top<=vh &&
            rr.width>=40 && rr.height>=20){
          return {x: Math.round(rr.left + rr.width/2), y: Math.round(rr.top + rr.height/2)};
        }
        p2 = p2.parentElement;
      }
    }catch(_ee){}
    return c;
  }
  // 从一个文本节点出发，沿父链往上找第一个「有稳定可见矩形、且看起来像可点击会话行」的元素
  function clickableAncestor(startEl, n){
    var el = startEl;
    var best = null;
    var bestScore = 0;
    var vh = document.documentElement.clientHeight||800;
    var vw = document.documentElement.clientWidth||1280;
    var seen = 0;
    while (el && el.nodeType === 1 && seen < 12){
      seen++;
      try{
        var r = el.getBoundingClientRect();
        if (r.width < 30 || r.height < 16) { el = el.parentElement; continue; }
        if (r.top >= vh+200 || r.bottom < -200 || r.left >= vw+200 || r.right < -200) { el = el.parentElement; continue; }
        var tag = (el.tagName||'').toLowerCase();
        var cls = String(el.className||'') + ' ' + (el.getAttribute('data-e2e')||'') + ' ' + (el.getAttribute('role')||'');
        // 会话行通常是 li/div 带 conversation/listitem/sidebar/chatList 等特征
        var score = 0;
        if (/conversation|listitem|sidebar|chatList|chat-list|im-chat|messageList|item/i.test(cls)) score += 5;
        if (tag === 'li') score += 2;
        if (tag === 'a') score += 2;
        if (el.getAttribute && (el.getAttribute('data-e2e') || el.getAttribute('role'))) score += 1;
        // 高度 ~36~96px、宽度几乎等于左栏宽度 -> 更像会话行
        if (r.height >= 36 && r.height <= 120 && r.width >= 180) score += 2;
        // 命中的文本（名字）在该元素内可见
        var it = clean(el.innerText||'');
        if (it && norm(it).indexOf(n) >= 0) score += 3;
        if (score > bestScore){ bestScore = score; best = el; }
      }catch(_er){}
      el = el.parentElement;
    }
    return best || (startEl && startEl.nodeType===1 ? startEl : (startEl?startEl.parentElement:null));
  }
  // 多策略定位目标会话的可点元素（返回 {el, diag}，diag 便于找不到时排查）
  function locateConv(name){
    var n = norm(name);
    var diag = {strategies:{}, topCandidates:[], treeWalkHits:[]};
    if (!n) return {el:null, diag:diag};
    var items = convItems();
    diag.totalCandidates = items.length;

    var bestExactItem = null;
    var bestContainsItem = null;
    var bestFullContainsItem = null;
    var topCandidates = [];
    for (var i=0;i<items.length;i++){
      var raw = convName(items[i]);
      var cn = norm(raw);
      var full = norm(items[i].innerText||'');
      topCandidates.push({raw: raw.slice(0,40), normName: cn.slice(0,40), full: full.slice(0,40)});
      if (!bestExactItem && cn === n) bestExactItem = items[i];
      if (!bestContainsItem && cn && (cn.indexOf(n) >= 0 || n.indexOf(cn) >= 0)) bestContainsItem = items[i];
      if (!bestFullContainsItem && full && full.indexOf(n) >= 0) bestFullContainsItem = items[i];
    }
    // 诊断：按 convName 规范化后与目标的「包含得分」排前 8 候选
    function sim(a){ if (!a) return 0; if (a===n) return 9999; var s=0; if (a.indexOf(n)>=0) s=n.length; else if (n.indexOf(a)>=0) s=a.length; for(var i=0;i<a.length;i++){if(n.indexOf(a[i])>=0)s++;} return s; }
    topCandidates.sort(function(a,b){ return sim(b.normName||b.full) - sim(a.normName||a.full); });
    diag.topCandidates = topCandidates.slice(0,8);

    // 1) convItems 内精确
    if (bestExactItem){ diag.strategies.s1='exact'; return {el:bestExactItem, diag:diag}; }
    // 2) 名称包含 / 相互包含（"晴" vs "晴."）
    if (bestContainsItem){ diag.strategies.s2='contains-name'; return {el:bestContainsItem, diag:diag}; }
    // 3) 全文包含（名称剥离没拿到但整行 innerText 含目标名）
    if (bestFullContainsItem){ diag.strategies.s3='contains-full'; return {el:bestFullContainsItem, diag:diag}; }

    // 4) 全 DOM 文本节点兜底：
    //    - 单节点规范化后精确等于目标名（老路径）
    //    - 单节点规范化后「包含目标名」或「目标包含单节点」（处理 "[续火花]晴.97" 这种同文本节点里混角标+未读数 的情况）
    //    - 合并相邻文本节点后再比较（处理逐字 span + 角标 span + 未读数 span 拆成多个文本节点，
    //      每个单独都不包含目标名，但拼接后刚好是 "[续火花]晴.97" / "晴.97" 这类）
    var hitExact = null;
    var hitContains = null;
    var hitMerged = null;
    var walkHits = [];
    try {
      var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
      var prevNodes = [];
      function pushPrev(nd){ prevNodes.push(nd); if (prevNodes.length>10) prevNodes.shift(); }
      var node;
      while ((node = walker.nextNode())){
        var raw2 = clean(node.nodeValue);
        pushPrev(node);
        if (!raw2) continue;
        var tv = norm(raw2);
        if (!tv) continue;
        var recordHit = function(kind, mergedText){
          var p = node.parentElement;
          if (!p) return null;
          // 若父元素是 <span class="续火花角标"> 这类小元素，沿父链找可点祖先
          var target = clickableAncestor(p, n);
          if (!target) return null;
          var pr = target.getBoundingClientRect();
          if (!(pr.width > 0 && pr.height > 0)) return null;
          walkHits.push({kind:kind, text: (mergedText||raw2).slice(0,40), rect:[pr.width>>0,pr.height>>0,pr.left>>0,pr.top>>0]});
          return target;
        };
        if (!hitExact && tv === n){
          var h = recordHit('exact',raw2);
          if (h) hitExact = h;
        }
        if (!hitContains && tv !== n && (tv.indexOf(n) >= 0 || n.indexOf(tv) >= 0)){
          var h2 = recordHit('contains',raw2);
          if (h2) hitContains = h2;
        }
        // 相邻 2~6 个文本节点合并尝试（逐字 span 场景）
        if (!hitMerged && prevNodes.length >= 2){
          for (var take=2; take<=Math.min(6,prevNodes.length); take++){
            var sub = prevNodes.slice(prevNodes.length-take);
            var mrg = '';
            for(var j=0;j<sub.length;j++) mrg += clean(sub[j].nodeValue||'') + ' ';
            mrg = stripNameJunk(clean(mrg));
            var mrgN = norm(mrg);
            if (!mrgN) continue;
            if (mrgN === n || (mrgN.indexOf(n)>=0 || n.indexOf(mrgN)>=0)){
              var lastEl = sub[sub.length-1].parentElement;
              var target = lastEl ? clickableAncestor(lastEl, n) : null;
              if (target){
                var pr2 = target.getBoundingClientRect();
                if (pr2.width>0 && pr2.height>0){
                  walkHits.push({kind:'merged-'+take, text: mrg.slice(0,40), rect:[pr2.width>>0,pr2.height>>0,pr2.left>>0,pr2.top>>0]});
                  hitMerged = target;
                  break;
                }
              }
            }
          }
        }
        if (walkHits.length > 40) break;
      }
    } catch(e3){ diag.treeWalkError = String(e3&&e3.message||e3); }
    diag.treeWalkHits = walkHits.slice(0,16);

    if (hitExact){ diag.strategies.s4='tree-exact'; return {el:hitExact, diag:diag}; }
    if (hitMerged){ diag.strategies.s4='tree-merged'; return {el:hitMerged, diag:diag}; }
    if (hitContains){ diag.strategies.s4='tree-contains'; return {el:hitContains, diag:diag}; }
    diag.strategies.s4='none';
    return {el:null, diag:diag};
  }
  // 定位目标会话文字中心坐标（供原生 dispatchTouchEvent 真实触摸）。
  // 关键坑点（已踩过）：
  //   a) 本机 WebView 的 evaluateJavascript 对「表达式结果为 Promise」返回 null
  //      （pageDiag/confirmConv 等同步函数都正常），所以 findConv 必须保持同步，
  //      不能用 async/await + .then，否则原生一直收到 null -> 误报「列表未找到」。
  //   b) 目标可能在列表深处（135+ 会话），未滚动时坐标远超视口 -> 先 scrollIntoView，
  //      滚动稳定由原生 confirmTap 的 1.2s 重试轮询兜底（每次重试会重新定位取最新坐标）。
  //   c) 部分会话 DOM 结构不在会话条目选择器内 -> 靠 locateConv 的文本节点兜底。
  // 返回：{found, listCount, x, y, name?, strategy?, diag?}。diag 为失败时的详细诊断。
  function findConv(name){
    try {
      var n = norm(name);
      var items = convItems();
      var listCount = items.length;
      if (!n) return {found:false, listCount:listCount, diag:{reason:'目标名为空'}};
      var res = locateConv(name);
      var el = res && res.el;
      var diag = (res && res.diag) || {};
      if (!el) return {found:false, listCount:listCount, strategy: null, diag: diag};
      // 滚动到视口（同步；deep-list 场景由原生重试轮询补足滚动后的再次定位）
      try { el.scrollIntoView({block:'center', inline:'center'}); }
      catch(e){ try{ el.scrollIntoView(true); }catch(e2){} }
      // 滚动后 DOM 可能重绘（列表虚拟化会替换节点）：重新定位一次，取最新元素
      var res2 = locateConv(name);
      if (res2 && res2.el){
        try { res2.el.scrollIntoView({block:'center', inline:'center'}); }catch(e3){ try{ res2.el.scrollIntoView(true); }catch(e4b){} }
        el = res2.el;
      }
      var c = calibratedPoint(el, n, centerOf(el));
      return {
        found:true,
        listCount:listCount,
        x:c.x, y:c.y,
        hit: (function(){ try { var pt = clean(pointText(c.x, c.y)); return norm(pt).indexOf(n) >= 0; }catch(_e){ return null; } })(),
        name: clean((el.innerText||'').split('\n')[0]),
        strategy: (res2 && res2.diag && res2.diag.strategies ? JSON.stringify(res2.diag.strategies) : (res.diag && res.diag.strategies ? JSON.stringify(res.diag.strategies) : ''))
      };
    } catch(e4){
      // 任何异常都不能让原生收到 null：把错误带回诊断
      return {found:false, listCount:0, strategy:null, diag:{jsError: String(e4&&e4.message||e4), jsStack: String((e4&&e4.stack)||'').slice(0,500)}};
    }
  }
  // 打开会话的核心点击：在「会话行」上依次派发 pointerdown/mousedown/pointerup/mouseup/click
  // 完整事件序列（bubbles）。原因：
  //   a) 抖音会话行可能用 onMouseDown/onPointerDown 打开（而非 onClick），只 el.click() 无效；
  //   b) JS 派发事件绕过 hit-test，即使有覆盖层/隐藏 WebView 触摸不生效，React 根委托仍能收到；
  //   c) 事件带真实 clientX/clientY（行中心），让 React 拿到正确坐标。
  // 每轮调用前会重新 locateConv，坐标/元素始终最新（列表虚拟化替换节点也不怕）。
  // 关键：只点一次、且点「会话行」本身（closest 会话条目），绝不重复点击/叠加原生触摸，
  // 否则「点开又点关」把会话切回默认页（picked:true/open:"" 的根因）。
  function clickConv(name){
    var res = locateConv(name);
    var el = res && res.el;
    if (!el) return false;
    try {
      var row = el;
      try {
        var cr = el.closest('[data-e2e="conversation-item"],[data-e2e="conversation-item-user"],[role="listitem"],[class*="conversation-item"],[class*="ConversationItem"],[class*="im-sidebar-item"],[class*="chat-list-item"]');
        if (cr && cr !== document) row = cr;
      } catch(e){}
      var r = row.getBoundingClientRect();
      var cx = Math.round(r.left + r.width/2);
      var cy = Math.round(r.top + r.height/2);
      var types = ['pointerdown','mousedown','pointerup','mouseup','click'];
      for (var i=0;i<types.length;i++){
        var opts = {bubbles:true, cancelable:true, view:window, clientX:cx, clientY:cy, button:0, detail:1};
        try {
          if (types[i].indexOf('pointer')===0 && window.PointerEvent){
            row.dispatchEvent(new PointerEvent(types[i], opts));
          } else {
            row.dispatchEvent(new MouseEvent(types[i], opts));
          }
        } catch(e){ try { row.dispatchEvent(new MouseEvent(types[i], opts)); } catch(e2){} }
      }
      return true;
    } catch(e){ try { el.click(); } catch(e2){} return true; }
  }
  // 当前打开的会话名：必须「右侧详情面板真的打开了某个会话」才算已打开。
  // 判据 = 聊天输入框存在且位于会话详情容器内（未选中会话的默认页没有输入框）。
  // 绝不能仅凭列表里的「高亮项」判定（抖音会记住上次选中的会话并持续高亮，
  // 即使右侧面板是默认页 -> 之前因此误判「已打开」-> 跳过点击 -> 实际没进会话 -> 粘贴失败）。
  // 注意所有分支都要用 stripNameJunk 统一处理，否则「晴. / 晴」或带[续火花]角标时会跟目标名不一致。
  function activeConvName(){
    try {
      // 聊天输入框只认「聊天输入区容器」内的（chatInput），或在会话详情容器内的（inChatDetail），
      // 避免把列表搜索框/评论框等其它 Draft 编辑器误判成「已打开会话」。
      var anyInp = findInput();
      var inp = chatInput() || (inChatDetail(anyInp) ? anyInp : null);
      if (!inp) return '';
      // 1) 右侧消息面板头部标题（多版本 class 名，最可靠）
      var h = document.querySelector('[class*="RightPanelHeader"],[class*="RightPanelHeadertitle"],[class*="chatDetailHeader"],[class*="ChatDetailHeader"],[class*="messageHeaderTitle"],[class*="conversationDetailHeader"],[class*="MessageHeader"],[class*="chat-header"],[class*="ChatHeader"],[class*="im-title"],[data-e2e="chat-detail-header"]');
      if (h){
        var t2 = stripNameJunk(clean((h.innerText||'').split('\n')[0]));
        if (t2 && !/^[\s\d:：]+$/.test(t2)) return t2;
      }
      // 2) 兜底：会话详情内容区头部取会话名（多版本 DOM：data-mask="conversaton-detail-content"）
      var dc = document.querySelector('[data-mask="conversaton-detail-content"],[class*="conversaton-detail-content"],[data-e2e="conversation-detail"]');
      if (dc){
        var n1 = dc.querySelector('[class*="name"],[class*="title"],[class*="Name"],[class*="Title"],[data-e2e="name"]');
        var t3 = n1 ? stripNameJunk(clean(textAll(n1))) : stripNameJunk(clean((dc.innerText||'').split('\n')[0]));
        if (t3 && !/^[\s\d:：]+$/.test(t3)) return t3;
      }
      // 3) 不再用「列表高亮项」判定已打开（绝不能仅凭高亮判定，会误判导致跳过点击，
      //    实际右侧面板未打开 -> 输入框不存在 -> fillSend 走 no-input）。只有真实输入框
      //    存在 + 详情面板标题/内容区能取到会话名才算「已打开」。
      return '';
    } catch(ea){
      return '';
    }
  }
  // 只在「聊天输入区容器」内找输入框（比 findInput 严格，不会拿到搜索框/评论框）
  function chatInput(){
    var scopes = [
      '[class*="messageMsgInput"]',
      '[class*="messageInput"]',
      '[class*="chatInput"]',
      '[class*="ChatInput"]',
      '[class*="MessageInput"]',
      '[class*="message-input"]',
      '[class*="sendBar"]',
      '[class*="inputWrapper"]',
      '[class*="inputArea"]'
    ];
    for (var s=0;s<scopes.length;s++){
      var sc = document.querySelector(scopes[s]);
      if (sc){
        var inner = sc.querySelector('[data-block-id],[data-contents="true"],div[contenteditable="true"],[contenteditable="true"],textarea');
        if (inner) return inner;
      }
    }
    return null;
  }
  // 元素是否位于「会话详情/右侧聊天面板」容器内（用于排除列表搜索框等非聊天输入框）
  function inChatDetail(el){
    if (!el) return false;
    var p = el;
    for (var i=0;i<12 && p;i++){
      var cls = String(p.className||'') + ' ' + (p.getAttribute('data-mask')||'') + ' ' + (p.getAttribute('data-e2e')||'');
      if (/RightPanel|rightPanel|chatDetail|ChatDetail|conversationDetail|ConversationDetail|messageDetail|MessageDetail|detailContent|DetailContent|im-chat|imChat|messageMsg|messageInput|chatPanel|conversaton-detail|conversation-detail/i.test(cls)) return true;
      p = p.parentElement;
    }
    return false;
  }
  function confirmConv(name){
    try {
      var n = norm(name);
      var open = activeConvName();
      // 目标名为空：即网页当前打开的会话
      return {ok: !!(open && (!n || norm(open) === n)), open: open};
    } catch(ec){
      return {ok:false, open:'', err: String(ec&&ec.message||ec)};
    }
  }
  function findInput(){
    // 优先在聊天输入区容器内找（避免拿到页面其它 Draft 编辑器，如评论框/搜索框）
    var scopes = [
      '[class*="messageMsgInput"]',
      '[class*="messageInput"]',
      '[class*="chatInput"]',
      '[class*="ChatInput"]',
      '[class*="MessageInput"]',
      '[class*="message-input"]',
      '[class*="sendBar"]',
      '[class*="inputWrapper"]',
      '[class*="inputArea"]'
    ];
    for (var s=0;s<scopes.length;s++){
      var sc = document.querySelector(scopes[s]);
      if (sc){
        var inner = sc.querySelector('[data-block-id],[data-contents="true"],div[contenteditable="true"],[contenteditable="true"],textarea');
        if (inner) return inner;
      }
    }
    var sels = [
      '[data-block-id]',
      'div.public-DraftEditor-content[contenteditable="true"]',
      '[data-contents="true"]',
      'div[class*="DraftEditor"]',
      'div[contenteditable="true"]',
      '[contenteditable="true"]',
      'textarea'
    ];
    for (var i=0;i<sels.length;i++){
      var el = document.querySelector(sels[i]);
      if (el) return el;
    }
    return null;
  }
  function focusEditor(el){
    try {
      el.focus();
      ['mousedown','mouseup','click','focus'].forEach(function(t){
        el.dispatchEvent(new MouseEvent(t, {bubbles:true, cancelable:true, view:window}));
      });
    } catch(e){ try{ el.focus(); }catch(e2){} }
  }
  // 清空 -> 粘贴 -> 校验内容完全一致；不一致绝不发送（防止多贴/漏贴/发错）。
  // 只走「构造 ClipboardEvent('paste') + DataTransfer 同步派发」路径（Draft.js 官方路径）。
  // 关键坑：Draft.js 内部用自己 SelectionState，不认 DOM getSelection 的 execCommand('insertText')；
  // 若输入框里有残留且不把选区覆盖全文，onPaste 会按「光标追加」而非「替换」插入 => 内容堆 n 遍。
  // 因此每次粘贴前先把 DOM 选区覆盖编辑器全部内容，让 onPaste 以「替换选区」处理。
  function clearDraftEditor(el){
    try {
      focusEditor(el);
      // 删除所有内容块，只保留一个空占位块，避免无节点
      var content = el.querySelector('[data-contents="true"]') || el;
      var blocks = content.querySelectorAll('[data-offset-key]');
      for (var i=1;i<blocks.length;i++) blocks[i].remove();
      if (blocks.length) blocks[0].innerHTML='';
      else content.innerHTML='';
      el.dispatchEvent(new Event('input',{bubbles:true}));
      el.dispatchEvent(new Event('change',{bubbles:true}));
    } catch(e){}
  }
  function replacePaste(el, t){
    focusEditor(el);
    // 全选编辑器内容，使 paste 为「替换」而非「追加」
    try {
      var r = document.createRange();
      r.selectNodeContents(el);
      var s = window.getSelection();
      s.removeAllRanges();
      s.addRange(r);
    } catch(e){}
    var dt = new DataTransfer();
    dt.setData('text/plain', t);
    dt.setData('text/html', t);
    var pe = new ClipboardEvent('paste', {bubbles:true, cancelable:true});
    Object.defineProperty(pe, 'clipboardData', {value: dt});
    el.dispatchEvent(pe);
    el.dispatchEvent(new Event('input',{bubbles:true}));
    el.dispatchEvent(new Event('change',{bubbles:true}));
  }
  function editorText(el){
    return (el.innerText || el.value || '').replace(/[\u00A0\u200B\uFEFF\s]/g,'');
  }
  async function fillExactly(input, text){
    var want = text.replace(/[\u00A0\u200B\uFEFF\s]/g,'');
    // 主路径：彻底清空 DOM + 替换式粘贴（先清，再贴，最不易堆叠）
    for (var i=0;i<2;i++){
      clearDraftEditor(input);
      await sleep(180);
      replacePaste(input, text);
      await sleep(700);
      if (editorText(input) === want) return true;
    }
    // 回退：不清空，直接用「全选+替换式粘贴」覆盖
    for (var j=0;j<2;j++){
      replacePaste(input, text);
      await sleep(700);
      if (editorText(input) === want) return true;
    }
    // 最后保底：直接写内容块（绕过 Draft，成功率低，仅让内容可见留待诊断）
    try {
      var blk = input.querySelector('[data-offset-key]');
      if (blk){
        blk.innerHTML = '<span data-offset-key="x-0-0"><span data-text="true">'+text+'</span></span>';
        await sleep(300);
        return editorText(input) === want;
      }
    } catch(e){}
    return false;
  }
  // 回车提交：抖音私信输入框本身是 Draft.js，合成 keydown Enter 不触发提交，
  // 必须派发 beforeinput(insertParagraph)（Draft 的 Enter 提交路径）+ keydown/keypress/keyup 兜底。
  function pressEnter(el){
    try {
      el.dispatchEvent(new InputEvent('beforeinput', {inputType:'insertParagraph', bubbles:true, cancelable:true, data:null, dataTransfer:null, isComposing:false}));
    } catch(e){}
    ['keydown','keypress','keyup'].forEach(function(type){
      try { el.dispatchEvent(new KeyboardEvent(type, {key:'Enter', code:'Enter', keyCode:13, which:13, bubbles:true, cancelable:true})); }
      catch(e2){ try { el.dispatchEvent(new KeyEvent(type, {key:'Enter', keyCode:13, which:13, bubbles:true, cancelable:true})); } catch(e3){} }
    });
  }
  function clickSendBtn(){
    var sels = [
      '[data-e2e="chat-send-msg"]',
      '[data-e2e="chat-send"]',
      '[data-e2e="send-msg-btn"]',
      'span[class*="e2e-send-msg-btn"]',
      'div[class*="messageMsgInputinputAction"]',
      'button[class*="send"]',
      'div[class*="send"][role="button"]',
      '[aria-label="发送"]',
      'button[type="submit"]'
    ];
    for (var i=0;i<sels.length;i++){
      var el = document.querySelector(sels[i]);
      if (!el) continue;
      try {
        // 完整 pointer/mouse 事件序列（同 clickConv），React 根委托才能收到
        var r = el.getBoundingClientRect();
        var cx = Math.round(r.left + r.width/2);
        var cy = Math.round(r.top + r.height/2);
        var types = ['pointerdown','mousedown','pointerup','mouseup','click'];
        for (var j=0;j<types.length;j++){
          var opts = {bubbles:true, cancelable:true, view:window, clientX:cx, clientY:cy, button:0, detail:1};
          try {
            if (types[j].indexOf('pointer')===0 && window.PointerEvent){
              el.dispatchEvent(new PointerEvent(types[j], opts));
            } else {
              el.dispatchEvent(new MouseEvent(types[j], opts));
            }
          } catch(e2){ try { el.dispatchEvent(new MouseEvent(types[j], opts)); } catch(e3){} }
        }
      } catch(e4){ try { el.click(); } catch(e5){} }
      return true;
    }
    return false;
  }
  // 填入内容并校验一致后发送，返回状态给原生
  async function fillSend(name, message){
    // async 函数返回值 Promise 无法被本机 evaluateJavascript 拿到（返回 null），
    // 所以把结果写入全局变量 window.__lastFill，原生用轮询读取（不依赖 addJavascriptInterface，
    // 那个桥在此可见 WebView 上可能与 DOM 竞态未生效，导致 jsToFill 一直报 stall）。
    function report(o){
      var s = JSON.stringify(o);
      try { window.__lastFill = s; } catch(e){}
      try { if (window.FireBridge) window.FireBridge.fillResult(s); } catch(e){}
      return o;
    }
    // 步骤打点：写入 __lastFill 为 '__Px'，原生轮询到非 JSON 时记录它，stall 时暴露卡点
    function p(s){ try{ window.__lastFill = '__P'+s; }catch(e){} }
    p('0');
    var open = activeConvName();
    // 防错发：必须确认右侧面板真正打开的就是目标会话，否则绝不粘贴发送。
    // （activeConvName 已按「有输入框」判定，未打开时返回空 -> 这里直接失败）
    if (!open || (norm(name) && norm(open) !== norm(name))){
      // 诊断：打开名 / 是否存在聊天输入框 / 右侧面板是否渲染，便于排查「点开了但又关回默认页」
      var dbg = 'open=' + JSON.stringify(open);
      try {
        dbg += ' hasChatInput=' + (!!chatInput());
        dbg += ' hasRightPanel=' + (!!document.querySelector('[class*="RightPanel"],[class*="rightPanel"],[class*="chatDetail"],[class*="ChatDetail"],[data-e2e="chat-detail-header"]'));
      } catch(e){}
      return report({typed:false, clicked:false, sent:false, open:open, step:'no-open', dbg:dbg});
    }
    // 会话切换后输入框是 SPA 挂载的，稍等它出现（最多约 2.5s）
    // 优先用 chatInput()（只在聊天输入区容器内找），找不到再退回 findInput() 兜底
    var input = null;
    for (var w=0;w<5;w++){
      input = chatInput() || findInput();
      if (input) break;
      await sleep(500);
    }
    if (!input) {
      // 诊断：为什么找不到输入框（chatInput 命中？任意 contenteditable？当前打开的会话名）
      var dbg = 'open=' + JSON.stringify(activeConvName()) +
        ' chatInput=' + (!!chatInput()) +
        ' findInput=' + (!!findInput()) +
        ' rightPanel=' + (!!document.querySelector('[class*="RightPanel"],[class*="rightPanel"],[class*="chatDetail"],[class*="ChatDetail"],[data-e2e="chat-detail-header"]'));
      return report({typed:false, clicked:false, sent:false, open:activeConvName()||open, step:'no-input', dbg:dbg});
    }
    p('1');
    var typed = await fillExactly(input, message);
    if (!typed){
      // 诊断重点：把「输入框实际内容」与「目标文本」的长度和差异带出来，
      // 一眼分辨失败原因是「空了(没贴进)/重复 n 遍/多出零宽字符」
      var cur = ((input.innerText || input.value || '').replace(/[\u00A0\u200B\uFEFF\s]/g,''));
      var want = message.replace(/[\u00A0\u200B\uFEFF\s]/g,'');
      var dbg = 'cur(' + cur.length + ')=' + cur.slice(0,30) + '|want(' + want.length + ')=' + want;
      return report({typed:false, clicked:false, sent:false, open:activeConvName()||open, step:'unsent', dbg:dbg});
    }
    p('2');
    await sleep(300);
    // 发送：优先点发送按钮（完整事件序列）；但按钮可能命中却是「禁用态/未触发 React 提交」，
    // 点了仍发不出去（sent:false）。因此发送后必须校验输入框是否清空，未清空就补
    // beforeinput(insertParagraph)+Enter 的 Draft 提交路径（抖音私信提交走 Enter）。
    var clicked = clickSendBtn();
    await sleep(1400);
    // 发送成功判据：输入框在视觉上已清空。抖音发送后输入框虽残留 Draft 空占位/
    // 零宽字符（\u200B\uFEFF）等不可见字符，视觉为空但 innerText.length>0，
    // 因此必须先剥掉空白+零宽再判空，否则已发出却误报 unsent（重要坑点）。
    function normEmpty(s){ return (s||'').replace(/[\s\u00A0\u200B\uFEFF]/g,'').length===0; }
    var after = (input.innerText || input.value || '');
    var sent = normEmpty(after);
    if (!sent) {
      pressEnter(input);
      await sleep(1500);
      after = (input.innerText || input.value || '');
      sent = normEmpty(after);
    }
    p('3');
    return report({typed:true, clicked:clicked, sent:sent, open:activeConvName()||open, step:sent?'sent':'unsent'});
  }
  function pageDiag(){
    var items = convItems();
    var pageNames = [];
    for (var i=0;i<items.length && i<10;i++) pageNames.push(convName(items[i]));
    var bodyText = (document.body && (document.body.innerText||'') || '').replace(/\s+/g,' ').trim().slice(0,120);
    return {url:document.URL, title:document.title, listCount:items.length, pageNames:pageNames, contentW:document.documentElement.clientWidth, bodyText:bodyText};
  }
  window.__FireLib__ = { findConv:findConv, clickConv:clickConv, confirmConv:confirmConv, fillSend:fillSend, pageDiag:pageDiag, activeConvName:activeConvName, findListScroller:findListScroller, scrollConvListTo:scrollConvListTo, listScrollerInfo:listScrollerInfo };
})();
""".trimIndent()

    /**
     * 顺序处理目标：按联系人列表顺序逐个发送。
     * 先读一次 pageDiag 判断页面是否渲染出会话列表，没有则整体失败并给出原因。
     */
    fun processNames(message: String, names: List<String>, cb: (String) -> Unit) {
        // results and diagFetched are created once here and passed down the whole chain of
        // processNamesStep calls. The chain adds one row per target and stamps ts into diagFetched
        // at the end.
        val results = JSONArray()
        val diagFetched = JSONObject()
        // pageDiag is read once before any target. A missing list ends the round at once with a
        // single no-list row, and the contentW it reports sets the scale dispatchTap uses.
        evalJs("JSON.stringify(__FireLib__.pageDiag())") { d ->
            if (wv == null) return@evalJs
            try {
                // A reply that does not parse leaves diagFetched without listCount, which the
                // check below treats as 0.
                val dd = JSONObject(decodeJsResult(d))
                diagFetched.put("url", dd.optString("url"))
                diagFetched.put("title", dd.optString("title"))
                diagFetched.put("listCount", dd.optInt("listCount"))
                diagFetched.put("pageNames", dd.optJSONArray("pageNames") ?: JSONArray())
                diagFetched.put("bodyText", dd.optString("bodyText"))
                contentWidth = dd.optDouble("contentW")
            } catch (_: Exception) {}
            if (diagFetched.optInt("listCount") <= 0) {
                // 按正文区分：风控/验证 vs 需登录 vs 空页/未渲染
                val b = diagFetched.optString("bodyText")
                // The checks run in order: risk-control words first, then login words, then any
                // other body text. Example: a body of 请扫码登录 matches no risk word but contains 扫码,
                // so it gets the login reason.
                val reason = when {
                    b.contains("安全验证") || b.contains("环境异常") || b.contains("操作频繁")
                        || b.contains("访问过于频繁") || b.contains("人机验证") || b.contains("滑块")
                        || b.contains("captcha") || b.contains("verify") -> "页面被风控拦截（正文：$b）"
                    b.contains("登录") || b.contains("扫码") -> "页面未渲染出会话列表，正文提示需登录/扫码，可能登录态已失效"
                    b.isNotBlank() -> "页面未渲染出会话列表（正文：$b）"
                    else -> "页面未渲染出会话列表（可能是空页/被拦截）"
                }
                diagFetched.put("reason", reason)
                // The row has an empty name, which formatResult shows as 当前会话 with 页面未加载出会话列表.
                // Because that row is not ok, the reason stored in diag is added after it.
                processNamesFail(diagFetched, results, "", "no-list", "")
                cb(JSONObject().put("ok", false).put("results", results).put("diag", diagFetched).toString())
                return@evalJs
            }
            // Starts at index 0 with attempt 0. names is passed both as the list to walk and as
            // the all argument.
            processNamesStep(names, 0, results, diagFetched, cb, names, message, 0)
        }
    }

    /** 追加一条失败结果到 results；diagOverride 非空时附在该条的 diag 字段。 */
    private fun processNamesFail(diag: JSONObject, results: JSONArray, name: String, step: String, open: String,
                                 diagOverride: JSONObject? = null) {
        results.put(
            JSONObject().put("name", name).put("ok", false).put("step", step)
                .put("picked", false).put("open", open).put("listCount", diag.optInt("listCount"))
                .also { row ->
                    if (diagOverride != null && diagOverride.length() > 0) row.put("diag", diagOverride)
                }
        )
    }

    /** 处理第 idx 个目标：
     *   1) confirmConv 命中（目标已打开）则直接填内容发送；
     *   2) 否则 findConv 确认列表里有目标，confirmTap 点开并确认后发送，失败按 attempt 重试；
     *   3) 列表里没有则 scrollFind 滚动查找，仍找不到记 no-match 并跳到下一个目标。
     *  全部处理完（或已请求停止）时回调汇总 JSON。
     */
    private fun processNamesStep(allTargets: List<String>, idx: Int,
                                 results: JSONArray, diag: JSONObject, cb: (String) -> Unit,
                                 all: List<String>, message: String, attempt: Int) {
        // Once cleanup has cleared wv, the chain ends here without calling cb; ending the round is
        // left to whichever code ran cleanup.
        if (wv == null) return
        // A stop request ends the round at the next target. It reports the rows gathered so far
        // with top-level ok false, even when earlier targets were sent, and formatResult still
        // shows each sent row as 发送成功.
        if (stopRequested) {
            cb(JSONObject().put("ok", false).put("results", results).put("diag", diag).toString())
            return
        }
        if (idx >= allTargets.size) {
            // Example: rows [ok, no-match, ok] give ok true, because the top-level ok means at
            // least one target was sent, not all of them.
            val anyOk = (0 until results.length()).any { results.getJSONObject(it).optBoolean("ok") }
            diag.put("ts", System.currentTimeMillis())
            cb(JSONObject().put("ok", anyOk).put("results", results).put("diag", diag).toString())
            return
        }
        val name = allTargets[idx]
        // confirmConv is the fast path: if the right-hand panel already shows this conversation,
        // no click is needed. With an empty name it succeeds whenever any conversation is open,
        // which is how the single "" target sends to the open conversation.
        evalJs("JSON.stringify(__FireLib__.confirmConv(${jsQuote(name)}))") { confirmRaw ->
            if (wv == null) return@evalJs
            val fast = try { JSONObject(decodeJsResult(confirmRaw)) } catch (_: Exception) { JSONObject() }
            if (fast.optBoolean("ok")) {
                // 目标已打开：直接填内容发送
                processNamesStepFillAndSend(name, idx, attempt, results, diag, allTargets, message, cb, all)
            } else {
                // findConv also scrolls a found row into view. When it reports found, confirmTap
                // does the clicking.
                evalJs("JSON.stringify(__FireLib__.findConv(${jsQuote(name)}))") { findRaw ->
                    if (wv == null) return@evalJs
                    val f = try { JSONObject(decodeJsResult(findRaw)) } catch (_: Exception) { JSONObject() }
                    val found = f.optBoolean("found", false)
                    // An empty name reaches this branch when no conversation is open. findConv
                    // answers found false, scrollFind cannot match, and after the retries the
                    // target becomes a no-match row.
                    if (!found) {
                        // 列表里没有目标：汇总诊断（候选数/策略/接近的会话名/文本命中/错误），再滚动查找
                        val diagJ = try { f.optJSONObject("diag") } catch (_: Exception) { null }
                        // The summary becomes the open field of the no-match row, so formatResult
                        // prints it after 当前=. Example: 列表未找到;候选=12;策略={s4:none};接近=A/B/C/D. The
                        // quotes are removed from the strategies JSON.
                        val sb = StringBuilder("列表未找到")
                        if (diagJ != null) {
                            val top = diagJ.optJSONArray("topCandidates")
                            val tw = diagJ.optJSONArray("treeWalkHits")
                            val strat = diagJ.optJSONObject("strategies")
                            val total = diagJ.optInt("totalCandidates")
                            if (total > 0) sb.append(";候选=").append(total)
                            if (strat != null && strat.length() > 0) sb.append(";策略=").append(strat.toString().replace("\"",""))
                            if (top != null && top.length() > 0) {
                                // Takes up to four of the best-scoring candidates by raw name
                                // here, and below up to three text-walk hits written as kind:text,
                                // with each text cut to 16 characters.
                                val tn = (0 until minOf(4, top.length())).joinToString("/") {
                                    val o = top.optJSONObject(it)
                                    (o?.optString("raw") ?: o?.optString("normName") ?: "").ifBlank { "?" }
                                }
                                sb.append(";接近=").append(tn)
                            }
                            if (tw != null && tw.length() > 0) {
                                val tt = (0 until minOf(3, tw.length())).joinToString("/") {
                                    val o = tw.optJSONObject(it); (o?.optString("kind") ?: "") + ":" + (o?.optString("text") ?: "").take(16)
                                }
                                sb.append(";文本=").append(tt)
                            }
                            val tce = diagJ.optString("treeWalkError"); if (tce.isNotBlank()) sb.append(";treeErr=").append(tce.take(30))
                            val je = diagJ.optString("jsError"); if (je.isNotBlank()) sb.append(";JS错误=").append(je.take(40))
                        }
                        val openName = sb.toString()
                        // 从列表顶部开始分段滚动查找
                        scrollFindResetRequired = true
                        scrollFind(name) { found2 ->
                            if (wv == null) return@scrollFind
                            if (found2 != null && found2.optBoolean("found", false)) {
                                // 滚动后找到：点开并确认
                                confirmTap(name) { tapped, open2 ->
                                    if (wv == null) return@confirmTap
                                    // A tap that cannot be confirmed is retried from the start of
                                    // processNamesStep after 1500 ms while attempt < 3, which
                                    // allows four passes. The fourth failure records no-match with
                                    // the last open name and moves on.
                                    if (tapped) {
                                        processNamesStepFillAndSend(name, idx, attempt, results, diag, allTargets, message, cb, all)
                                    } else if (attempt < 3) {
                                        mainHandler.postDelayed({ processNamesStep(allTargets, idx, results, diag, cb, all, message, attempt + 1) }, 1500)
                                    } else {
                                        processNamesFail(diag, results, name, "no-match", if (open2.isBlank()) "?" else open2)
                                        processNamesStep(allTargets, idx + 1, results, diag, cb, all, message, 0)
                                    }
                                }
                            } else {
                                // 滚动也没找到：稍后重试，次数用尽则记失败并跳过
                                if (attempt < 2) {
                                    // attempt < 2 allows three passes through this branch, each
                                    // rescanning from the top. The last pass records no-match with
                                    // the summary, the scroll diagnosis and findConv's diag
                                    // object.
                                    mainHandler.postDelayed({ processNamesStep(allTargets, idx, results, diag, cb, all, message, attempt + 1) }, 1200)
                                } else {
                                    val scrollNote = if (lastScrollDiag.isNotBlank()) ";滚动=$lastScrollDiag" else ""
                                    processNamesFail(diag, results, name, "no-match", openName + scrollNote, diagJ)
                                    processNamesStep(allTargets, idx + 1, results, diag, cb, all, message, 0)
                                }
                            }
                        }
                        // Returning here keeps the direct confirmTap below from running when the
                        // target was not in the rendered list.
                        return@evalJs
                    }
                    // 列表里有目标项：点开并确认
                    confirmTap(name) { tapped, open ->
                        if (wv == null) return@confirmTap
                        // Same retry rule as after a scroll: passes with attempt 0 to 3, then a
                        // no-match row whose open name is shown as ? when blank.
                        if (!tapped) {
                            if (attempt < 3) {
                                mainHandler.postDelayed({ processNamesStep(allTargets, idx, results, diag, cb, all, message, attempt + 1) }, 1500)
                            } else {
                                processNamesFail(diag, results, name, "no-match", if (open.isBlank()) "?" else open)
                                processNamesStep(allTargets, idx + 1, results, diag, cb, all, message, 0)
                            }
                            return@confirmTap
                        }
                        processNamesStepFillAndSend(name, idx, attempt, results, diag, allTargets, message, cb, all)
                    }
                }
            }
        }
    }

    /** 在已打开的目标会话里调用 fillSend，并轮询 window.__lastFill 读取结果，然后处理下一个目标。 */
    private fun processNamesStepFillAndSend(name: String, idx: Int, attempt: Int,
                                             results: JSONArray, diag: JSONObject, allTargets: List<String>,
                                             message: String, cb: (String) -> Unit, all: List<String>) {
        // 令牌：只接受本次 fillSend 的轮询结果
        val token = ++fillToken
        // __lastFill is cleared before fillSend starts, so the previous target's final JSON is not
        // read as this target's result.
        evalJs("window.__lastFill=null;") {}
        // fillSend 是 async，返回的 Promise 拿不到：结果由它写入 window.__lastFill；
        // 同步/异步异常也写一个 JSON，避免轮询一直读不到
        evalJs("(function(){try{ __FireLib__.fillSend(${jsQuote(name)}, ${jsQuote(message)})" +
               ".then(function(){}, function(e){try{ window.__lastFill = JSON.stringify({step:'exc', typed:false, sent:false, open:'', clicked:false, dbg:'JS异步异常: '+(e&&e.stack||e)}); }catch(_){}});}catch(e){ try{ window.__lastFill = JSON.stringify({step:'exc', typed:false, sent:false, open:'', clicked:false, dbg:'JS同步异常: '+(e&&e.stack||e)}); }catch(_){} }})()") {}
        // 轮询 __lastFill（最多 30 次，每次 800ms）；lastSeen 记录最近读到的非 JSON 内容（步骤打点），超时时带出
        var polls = 0
        // lastSeen keeps the latest non-JSON value, such as the __P0 to __P3 step marks that
        // fillSend writes, cut to 260 characters, so a stall row shows how far fillSend got.
        var lastSeen = ""
        // Polls every 800 ms. polls runs from 0 to 29 before each repost, so there are 31 reads
        // over about 24 seconds before the stall row is written.
        fun pollFill() {
            if (wv == null) return
            evalJs("window.__lastFill || ''") { out ->
                if (wv == null || token != fillToken) return@evalJs
                var s = decodeJsResult(out)
                // Only a value starting with { is treated as final. An eval-null object from
                // decodeJsResult also starts with {, and because its typed and sent are false and
                // its open is blank, it leads to the retry below while attempt < 3.
                if (s.startsWith("{")) {
                    val d = try { JSONObject(s) } catch (_: Exception) { JSONObject() }
                    val typed = d.optBoolean("typed"); val sent = d.optBoolean("sent"); val open = d.optString("open"); val step = d.optString("step")
                    // 会话没打开/没输入框：重新走一遍定位打开流程
                    if (!sent && !typed && (open.isBlank() || step == "no-open" || step == "no-input") && attempt < 3) {
                        mainHandler.postDelayed({ processNamesStep(allTargets, idx, results, diag, cb, all, message, attempt + 1) }, 1200)
                        return@evalJs
                    }
                    // ok depends on sent alone, so a message that was typed but not confirmed sent
                    // counts as a failure. Such a row is recorded as unsent when step is blank.
                    val o = JSONObject().put("name", name).put("ok", sent)
                    val rawStep = if (sent) "sent" else step.ifBlank { "unsent" }
                    results.put(
                        o.put("step", rawStep).put("picked", true)
                            .put("typed", typed).put("clicked", d.optBoolean("clicked"))
                            .put("open", open).put("dbg", d.optString("dbg"))
                            .put("listCount", diag.optInt("listCount"))
                    )
                    // Each finished target moves on to the next with attempt reset to 0, so
                    // retries are never carried over between targets.
                    processNamesStep(allTargets, idx + 1, results, diag, cb, all, message, 0)
                } else {
                    if (s.isNotBlank()) { if (s.length > 260) s = s.substring(0,260); lastSeen = s }
                    if (polls++ < 30) mainHandler.postDelayed({ pollFill() }, 800)
                    else {
                        // The stall row marks picked true but typed and clicked false, because no
                        // final report was read.
                        results.put(
                            JSONObject().put("name", name).put("ok", false).put("step", "stall")
                                .put("picked", true).put("typed", false).put("clicked", false).put("open", "")
                                .put("dbg", "fillSend 结果轮询超时，最近读到: " + lastSeen.ifBlank { "(页面始终空/未执行)" })
                                .put("listCount", diag.optInt("listCount"))
                        )
                        processNamesStep(allTargets, idx + 1, results, diag, cb, all, message, 0)
                    }
                }
            }
        }
        pollFill()
    }

    /**
     * 定位目标会话并用 clickConv 点击，再用 confirmConv 确认当前打开的就是目标（最多 3 轮）。
     * 回调 (是否确认, 当前打开名)。
     */
    private fun confirmTap(name: String, cb: (Boolean, String) -> Unit) {
        // One counter is shared by all rounds of this tap, so the three-round limit counts both
        // scroll retries and failed confirmations. The first round waits 300 ms before starting.
        val attempt = AtomicInteger()
        mainHandler.postDelayed({ confirmTapRound(name, attempt, cb) }, 300)
    }

    /**
     * Each round calls findConv first. On a miss it scrolls and counts a failed round. On a hit it
     * waits 400 ms for the scroll to settle, runs clickConv, waits 900 ms for the panel to open,
     * then asks confirmConv.
     */
    private fun confirmTapRound(name: String, attempt: AtomicInteger, cb: (Boolean, String) -> Unit) {
        if (wv == null) return
        evalJs("JSON.stringify(__FireLib__.findConv(${jsQuote(name)}))") { s ->
            if (wv == null) return@evalJs
            val f = try { JSONObject(decodeJsResult(s)) } catch (_: Exception) { JSONObject() }
            if (!f.optBoolean("found", false)) {
                // 目标不在当前可见列表：滚动会话列表后再试
                scrollFind(name) { _ ->
                    if (wv == null) return@scrollFind
                    attempt.incrementAndGet()
                    // After a scroll the round is counted whatever scrollFind found. The next
                    // round, 400 ms later, calls findConv again, which now sees any row the scroll
                    // brought into view. The third failure reports ? as the open name.
                    if (attempt.get() >= 3) cb(false, "?")
                    else mainHandler.postDelayed({ confirmTapRound(name, attempt, cb) }, 400)
                }
                return@evalJs
            }
            // findConv 已把目标滚入视口：稍等后用 clickConv 点击，再 confirmConv 确认
            mainHandler.postDelayed({
                if (wv == null) return@postDelayed
                // clickConv's return value is ignored; success is judged only by confirmConv, so a
                // click that opened a different conversation still counts as a failed round.
                evalJs("__FireLib__.clickConv(${jsQuote(name)});") {
                    if (wv == null) return@evalJs
                    mainHandler.postDelayed({
                        if (wv == null) return@postDelayed
                        evalJs("JSON.stringify(__FireLib__.confirmConv(${jsQuote(name)}))") { s2 ->
                            if (wv == null) return@evalJs
                            val c2 = try { JSONObject(decodeJsResult(s2)) } catch (_: Exception) { JSONObject() }
                            // c2.ok means the open panel's name matches the target after
                            // normalising. The open name is passed back so that failure rows can
                            // show it.
                            if (c2.optBoolean("ok")) cb(true, c2.optString("open"))
                            else {
                                attempt.incrementAndGet()
                                if (attempt.get() >= 3) cb(false, c2.optString("open"))
                                else mainHandler.postDelayed({ confirmTapRound(name, attempt, cb) }, 1200)
                            }
                        }
                    }, 900)
                }
            }, 400)
        }
    }

    /**
     * 分段滚动会话列表容器查找目标（会话列表是虚拟化的，只渲染视口附近的条目）。
     * 每段后 findConv 一次，命中回调结果；到底、位置不再变化或超过步数上限时回调 null，并记下 lastScrollDiag。
     */
    private var scrollFindResetRequired = false
    /**
     * Records why the last scrollFind ended without a match: it reached the bottom, the position
     * stopped changing, or the step limit was passed. processNamesStep reads it when writing a
     * no-match row.
     */
    private var lastScrollDiag = ""
    /**
     * Walks the list in viewport-sized steps. Each step calls findConv; on a miss it scrolls the
     * list container to scrollTarget and waits 700 ms before trying again. cb gets findConv's
     * object on a match, or null once the search stops or wv is gone.
     */
    private fun scrollFind(name: String, cb: (JSONObject?) -> Unit) {
        if (wv == null) { cb(null); return }
        var step = 0
        var scrollTarget = 0
        // -1 marks that no scroll has happened yet, so the first comparison never treats the list
        // as already at its position.
        var lastTop = -1
        // 总步数上限：防滚动异常导致死循环
        val maxSteps = 60
        fun tryFind() {
            if (wv == null) { cb(null); return }
            if (step > maxSteps) { lastScrollDiag = "滚动搜索超过 ${maxSteps} 步仍未找到"; cb(null); return }
            evalJs("JSON.stringify(__FireLib__.findConv(${jsQuote(name)}))") { s ->
                if (wv == null) return@evalJs
                val f = try { JSONObject(decodeJsResult(s)) } catch (_: Exception) { JSONObject() }
                if (f.optBoolean("found", false)) { cb(f); return@evalJs }
                // 还没找到：把会话列表滚动容器滚到 scrollTarget，clamp 到 [0,max]
                evalJs("JSON.stringify(__FireLib__.scrollConvListTo($scrollTarget))") { s2 ->
                    if (wv == null) return@evalJs
                    val sc = try { JSONObject(decodeJsResult(s2)) } catch (_: Exception) { JSONObject() }
                    val st = sc.optInt("scrollTop")
                    val mx = sc.optInt("max")
                    val ch = sc.optInt("clientH")
                    val err = sc.optString("err")
                    step++
                    // 滚动后用 scrollTop 真实值判断：上一段已到底（且已在底部查找过）或位置没动就停止，防死循环
                    if (lastTop >= mx - 2 || st == lastTop) {
                        lastScrollDiag = "滚动结束 scrollTop=$st max=$mx clientH=$ch ${if (err.isNotBlank()) "err=$err" else ""}"
                        cb(null); return@evalJs
                    }
                    lastTop = st
                    // A reported clientH of 0 falls back to 700 px per step.
                    scrollTarget = st + (if (ch > 0) ch else 700)
                    mainHandler.postDelayed({ tryFind() }, 700)
                }
            }
        }
        // The flag is cleared only in the callback of the scroll to the top. The virtual list then
        // gets 500 ms to render before the first findConv.
        if (scrollFindResetRequired) {
            // 先滚到顶部定位起点，再开始分段下滚
            evalJs("JSON.stringify(__FireLib__.scrollConvListTo(0))") { _ ->
                scrollFindResetRequired = false
                mainHandler.postDelayed({ tryFind() }, 500)
            }
        } else {
            tryFind()
        }
    }

    // 把字符串转成 JS 双引号字面量（转义引号、反斜杠与控制字符）
    private fun jsQuote(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '\t' -> sb.append("\\t")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.append("\"").toString()
    }

    /**
     * 把 evaluateJavascript 回传的 JSON 编码值解成原始字符串（去掉一层 JSON 字符串包裹）。
     * 回传为空/null 时返回 {"ok":false,"step":"eval-null"}；解不开时原样返回 JSON 或封装为 raw 结果。
     */
    fun decodeJsResult(raw: String?): String {
        // evaluateJavascript hands back its value JSON-encoded, so a JSON.stringify result arrives
        // as a quoted string. Reading it back as the v member of an object removes that one layer:
        // the reply "{\"found\":true}" decodes to {"found":true}. A null, blank or literal null
        // reply becomes the eval-null object, which callers treat as a failed step.
        if (raw == null || raw.isBlank() || raw == "null") return "{\"ok\":false,\"step\":\"eval-null\"}"
        return try {
            JSONObject("{\"v\":$raw}").getString("v")
        } catch (_: Exception) {
            // 解不开包：若本身就是 JSON 就原样返回，否则封装
            if (raw.trim().startsWith("{")) raw else "{\"ok\":false,\"step\":\"raw\",\"raw\":\"${raw.replace("\"", "\\\"")}\"}"
        }
    }

    /**
     * Turns round JSON into one line of Chinese text: one 「name」status part per results row,
     * joined with ；, plus a tail that explains failures. A round with no rows becomes 未执行任何发送
     * followed by the first reason available, and JSON that does not parse becomes 执行异常 with the
     * raw text.
     */
    private fun formatResult(jsJson: String): String {
        return try {
            val obj = JSONObject(jsJson)
            val diag = obj.optJSONObject("diag")
            val arr = obj.optJSONArray("results")
            val url = diag?.optString("url") ?: ""
            val listCount = diag?.optInt("listCount") ?: 0
            val err = diag?.optString("err") ?: ""
            val reason = diag?.optString("reason") ?: ""
            val pageNames = diag?.optJSONArray("pageNames")
            val names = if (pageNames != null && pageNames.length() > 0)
                (0 until pageNames.length()).joinToString("、") { pageNames.optString(it) }
            else ""
            val parts = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A blank name stands for the open-conversation target and is shown as 当前会话.
                    val name = o.optString("name").trim().ifBlank { "当前会话" }
                    val ok = o.optBoolean("ok", false)
                    val step = o.optString("step")
                    // ok wins over step, so an ok row reads 发送成功 whatever its step says. The other
                    // branches map the step names written by processNamesFail,
                    // processNamesStepFillAndSend and decodeJsResult.
                    val s = when {
                        ok -> "发送成功"
                        step == "no-list" -> "页面未加载出会话列表"
                        step == "error" -> "JS错误：" + o.optString("msg")
                        step == "no-match" -> {
                            val open = o.optString("open")
                            "未确认打开「${name}」（当前=${if (open.isBlank()) "?" else open}），已跳过避免发错人"
                        }
                        step == "no-input" -> {
                            val dbg = o.optString("dbg")
                            "点击后未出现输入框" + (if (dbg.isNotBlank()) "（$dbg）" else "")
                        }
                        step == "no-open" -> {
                            val open = o.optString("open")
                            val openName = if (open.isBlank()) "?" else open
                            val dbg = o.optString("dbg")
                            val d = if (dbg.isNotBlank()) "（$dbg）" else ""
                            "未确认打开右侧会话面板（当前=${openName}）" + d
                        }
                        step == "unsent" -> {
                            val typed = o.optBoolean("typed", false)
                            if (typed) "内容已就绪但发送未成功" else {
                                val dbg = o.optString("dbg")
                                "内容粘贴/校验失败，未发送" + (if (dbg.isNotBlank()) "（输入框残留：$dbg）" else "")
                            }
                        }
                        step == "eval-null" -> "脚本无响应"
                        else -> "失败($step)"
                    }
                    parts.add("「${name}」$s")
                }
            }
            if (parts.isEmpty()) {
                // 完全没拿到目标项（探测阶段就失败）
                val reason2 = when {
                    reason.isNotBlank() -> reason
                    err.isNotBlank() -> "JS异常：$err"
                    listCount == 0 -> "页面未加载出会话列表（URL=$url）"
                    names.isNotBlank() -> "页面会话：$names（URL=$url）"
                    else -> "未找到输入框（URL=$url，列表=$listCount 个）"
                }
                "未执行任何发送，$reason2"
            } else {
                // Example: row A is ok and row B is no-match with a blank open, and diag has
                // listCount 5, page names and no reason or err. The result is
                // 「A」发送成功；「B」未确认打开「B」（当前=?），已跳过避免发错人；页面会话： followed by the names.
                val allOk = arr != null && arr.length() > 0 &&
                    (0 until arr.length()).all { arr.getJSONObject(it).optBoolean("ok") }
                val tail = if (!allOk) {
                    // 有失败时附上 JS 异常、原因、页面会话名或列表未加载的提示
                    when {
                        err.isNotBlank() -> "；JS异常：$err"
                        reason.isNotBlank() -> "；$reason"
                        listCount > 0 && names.isNotBlank() -> "；页面会话：$names"
                        listCount == 0 -> "；会话列表未加载（URL=$url）"
                        else -> ""
                    }
                } else ""
                parts.joinToString("；") + tail
            }
        } catch (_: Exception) {
            "执行异常：$jsJson"
        }
    }

    /**
     * Called from finishStart and from onDestroy, so it can run twice for one round. The second
     * call finds every field already null.
     */
    private fun cleanup() {
        // Only FireBridge is removed from wv, so an external WebView stays usable by the app. A
        // hidden WebView is also stopped, has JavaScript turned off and is destroyed.
        try { wv?.removeJavascriptInterface("FireBridge") } catch (_: Exception) {}
        try { bgWebView?.stopLoading() } catch (_: Exception) {}
        try {
            bgWebView?.settings?.javaScriptEnabled = false
        } catch (_: Exception) {}
        try { bgWebView?.destroy() } catch (_: Exception) {}
        bgWebView = null
        // Clearing wv is what stops the asynchronous send chain: evalJs then answers null at once,
        // and the chain's callbacks check wv before acting.
        wv = null
        releaseWakeLock()
    }

    private fun createChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW keeps the ongoing, alert and result notifications on this channel silent.
        val ch = NotificationChannel(
            CHANNEL_ID, "愈冷火花任务", NotificationManager.IMPORTANCE_LOW
        )
        ch.description = "自动愈冷火花任务的执行通知"
        mgr.createNotificationChannel(ch)
    }

    private fun buildNotification(manual: Boolean): Notification {
        // Request codes 0, 1 and 2 keep the three PendingIntents for SettingsActivity apart, one
        // for each notification type.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, SettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val text = if (manual) "正在执行测试发送…" else "正在自动愈冷火花…"
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle("愈冷火花助手")
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun postMessageNotification(msg: String) {
        val pi = PendingIntent.getActivity(
            this, 1, Intent(this, SettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle("愈冷火花助手")
            .setContentText(msg)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // ID 1002 is separate from the ongoing NOTIF_ID 1001, so this alert stays when the
        // foreground notification changes.
        getSystemService(NotificationManager::class.java).notify(1002, n)
    }

    private fun postResultNotification(result: String) {
        val pi = PendingIntent.getActivity(
            this, 2, Intent(this, SettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Same success test as finishStart: any 发送成功 in the text gives the completion title, even
        // when other targets failed.
        val title = if (result.contains("发送成功")) "愈冷火花：执行完成" else "愈冷火花：执行异常"
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(title)
            .setContentText(result.take(160))
            .setStyle(NotificationCompat.BigTextStyle().bigText(result))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The fixed ID 1003 makes each round's result replace the previous round's result
        // notification instead of adding another.
        getSystemService(NotificationManager::class.java).notify(1003, n)
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so the single release in cleanup frees it even if acquire ran
        // more than once. The 30-minute timeout (1_800_000 ms) frees it if cleanup never runs.
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "douyinfire:fire")
        wl.setReferenceCounted(false)
        wl.acquire(30 * 60 * 1000L)
        wakelock = wl
    }

    private fun releaseWakeLock() {
        // isHeld is checked first because the lock may already have been freed by its timeout.
        try { if (wakelock?.isHeld == true) wakelock?.release() } catch (_: Exception) {}
        wakelock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The companion is shared by every service instance in the process, so a new onStartCommand
     * reads busy, busyAt and stopRequested as an earlier round left them.
     */
    companion object {
        const val CHANNEL_ID = "fire_channel"
        const val NOTIF_ID = 1001
        /**
         * runVisibleSend loads this URL only when the current URL contains neither /chat nor /im.
         */
        const val CHAT_URL = "https://www.douyin.com/chat?isPopup=1"
        /**
         * Set on both the hidden WebView and an attached one, so both ask for the page as a
         * desktop browser. FIRE_LIB_JS falls back to a 1280 x 800 viewport, the same size the
         * hidden WebView is laid out at.
         */
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        // Intent extra 键
        const val EXTRA_AUTO_EXEC = "auto_exec"
        const val EXTRA_BACKGROUND = "extra_background"
        const val EXTRA_MANUAL = "extra_manual"
        /**
         * EXTRA_STOP is checked before every other extra. EXTRA_MANUAL and EXTRA_BACKGROUND
         * default to false when absent.
         */
        const val EXTRA_STOP = "extra_stop"
        private const val PAGE_LOAD_TIMEOUT_MS = 40_000L
        /**
         * SEND_TIMEOUT_MS starts counting only when the conversation list is first seen, after the
         * PAGE_LOAD_TIMEOUT_MS phase.
         */
        private const val SEND_TIMEOUT_MS = 300_000L
        // 单轮最多处理的目标数
        private const val MAX_TARGETS = 10

        // App 挂靠进来的可见 WebView；为 null 时按模式创建隐藏 WebView 或打开登录页
        @JvmStatic @Volatile var externalWebView: WebView? = null
        /**
         * busy is set once every early exit in onStartCommand is passed. It is cleared in
         * finishStart, or when a manual start overrides a stale flag.
         */
        @JvmStatic @Volatile var busy = false
        // 最近一次开始执行的时间，用于判断 busy 是否已过期
        @JvmStatic @Volatile var busyAt = 0L
        /**
         * Reset to false by every start that is not a stop request, and read by processNamesStep
         * before each target.
         */
        @JvmStatic @Volatile var stopRequested = false
    }

}
