// Stand-in for the WebView's browser engine, which Robolectric doesn't have: a Robolectric shadow
// of android.webkit.WebView (registered in robolectric.properties) that hands each WebView's pages
// and scripts to a tab of Debian's headless Chromium over the DevTools protocol. Every URL shows
// the stand-in chat page stubs/chat.html, with the conversation names of the system property
// stub.chat.names (comma separated). Callbacks arrive by posting to the main looper.
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@Implements(WebView::class)
class ChromiumWebViewShadow : ShadowWebView() {
    @RealObject
    private lateinit var real: WebView
    private var targetId: String? = null
    private var session: String? = null

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // Any URL given is replaced by the local stubs/chat.html page, unlike a real WebView,
        // which loads the requested URL. The client is still handed the requested url. Cookies set
        // through CookieManager are not passed to the tab.
        val page = File("stubs/chat.html").absoluteFile.toURI().toString() + "?names=" +
            URLEncoder.encode(System.getProperty("stub.chat.names", "小明,小红,小刚"), "UTF-8")
        val s = session()
        // Only onPageFinished and a single progress of 100 are reported, after the tab's load
        // event. A real WebView calls onPageStarted first and reports progress along the way.
        Chromium.onLoad[s] = {
            main.post {
                getWebViewClient()?.onPageFinished(real, url)
                getWebChromeClient()?.onProgressChanged(real, 100)
            }
        }
        Chromium.send("Page.navigate", JSONObject().put("url", page), s)
    }

    @Implementation
    override fun reload() {
        super.reload()
        getUrl()?.let { loadUrl(it) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val s = session()
        Chromium.send("Runtime.evaluate", JSONObject().put("expression", script), s).thenCompose { reply ->
            // An object's value takes a second call; a Promise stays a reference.
            val v = reply.optJSONObject("result")?.optJSONObject("result")
            if (v == null || !v.has("objectId") || v.optString("subtype") == "promise") completedFuture(reply)
            else Chromium.send("Runtime.callFunctionOn", JSONObject().put("objectId", v.getString("objectId"))
                .put("functionDeclaration", "function(){return this}").put("returnByValue", true), s)
        }.whenComplete { reply, _ -> main.post { callback?.onReceiveValue(encode(reply)) } }
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        targetId?.let { Chromium.send("Target.closeTarget", JSONObject().put("targetId", it)) }
        session?.let { Chromium.onLoad.remove(it) }
        targetId = null
        session = null
    }

    /** This WebView's tab, opened on first use. */
    private fun session(): String = session ?: run {
        val id = Chromium.send("Target.createTarget",
            JSONObject().put("url", "about:blank")).get()
            .getJSONObject("result").getString("targetId")
        val s = Chromium.send("Target.attachToTarget", JSONObject().put("targetId", id).put("flatten", true)).get()
            .getJSONObject("result").getString("sessionId")
        Chromium.send("Page.enable", JSONObject(), s).get()
        targetId = id
        session = s
        s
    }

    /** The value as Android's WebView hands it over: its JSON; undefined, null, a Promise and errors as null. */
    private fun encode(reply: JSONObject?): String {
        val r = reply?.optJSONObject("result") ?: return "null"
        val v = r.optJSONObject("result") ?: return "null"
        if (r.has("exceptionDetails") || !v.has("value")) return "null"
        val json = JSONArray().put(v.get("value")).toString()
        return json.substring(1, json.length - 1)
    }

    private val main = Handler(Looper.getMainLooper())

    /** One headless Chromium per JVM, driven over one DevTools WebSocket. */
    private object Chromium : WebSocket.Listener {
        val onLoad = ConcurrentHashMap<String, () -> Unit>()
        private val ids = AtomicInteger()
        private val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
        private val text = StringBuilder()
        private val socket: WebSocket by lazy { start() }

        private fun start(): WebSocket {
            val profile = Files.createTempDirectory("chromium").toString()
            val process = ProcessBuilder(
                "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--user-data-dir=$profile",
                "--window-size=1280,800", "--remote-debugging-port=0", "about:blank"
            ).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val out = process.inputStream.bufferedReader()
            val address = generateSequence { out.readLine() }.first { it.startsWith("DevTools listening on ") }
                .removePrefix("DevTools listening on ")
            thread(isDaemon = true) { out.forEachLine { } }
            return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(address), this).join()
        }

        fun send(method: String, params: JSONObject, session: String? = null): CompletableFuture<JSONObject> {
            val id = ids.incrementAndGet()
            val reply = CompletableFuture<JSONObject>()
            pending[id] = reply
            val message = JSONObject().put("id", id).put("method", method).put("params", params)
            session?.let { message.put("sessionId", it) }
            synchronized(this) { socket.sendText(message.toString(), true).join() }
            return reply
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val message = JSONObject(text.toString())
                text.setLength(0)
                if (message.has("id")) pending.remove(message.getInt("id"))?.complete(message)
                else if (message.optString("method") == "Page.loadEventFired") onLoad[message.optString("sessionId")]?.invoke()
            }
            webSocket.request(1)
            return null
        }
    }
}
