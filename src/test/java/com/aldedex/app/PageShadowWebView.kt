package com.aldedex.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.concurrent.thread

/**
 * STAND-IN for the WebView's engine, which belongs to the device (a Robolectric shadow, set for
 * every run in robolectric.properties). loadUrl and reload fetch the main document over
 * HttpURLConnection and report to the app's WebViewClient as a WebView would, later on the main
 * looper; nothing of the page runs. evaluateJavascript prints the script and calls back.
 */
@Implements(WebView::class)
class PageShadowWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    val fetched = mutableListOf<String>()
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        super.loadUrl(url)
        fetch(url)
    }

    @Implementation
    public override fun reload() {
        super.reload()
        getUrl()?.let(::fetch)
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        println("[webview] script: $script")
        scripts.add(script)
        if (callback != null) main.post { callback.onReceiveValue(null) }
    }

    /** What a page script does with window[name][method](): the call runs on a bridge thread. */
    fun callPage(name: String, method: String) {
        val target = getJavascriptInterface(name) ?: error("the page has no $name")
        val call = target.javaClass.methods.single {
            it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        thread(name = "JavaBridge") { call.invoke(target) }.join()
    }

    private fun fetch(url: String) {
        fetched.add(url)
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val report: (WebViewClient) -> Unit = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            val status = connection.responseCode
            connection.disconnect()
            println("[webview] GET $url -> $status")
            if (status >= 400) {
                val response = WebResourceResponse("text/html", "utf-8", status, "HTTP $status", emptyMap(), null)
                ({ client: WebViewClient -> client.onReceivedHttpError(view, request, response) })
            } else {
                ({ client: WebViewClient -> client.onPageFinished(view, url) })
            }
        } catch (e: IOException) {
            val (code, description) = when (e) {
                is UnknownHostException -> WebViewClient.ERROR_HOST_LOOKUP to "net::ERR_NAME_NOT_RESOLVED"
                is SocketTimeoutException -> WebViewClient.ERROR_TIMEOUT to "net::ERR_TIMED_OUT"
                is ConnectException -> WebViewClient.ERROR_CONNECT to "net::ERR_CONNECTION_REFUSED"
                else -> WebViewClient.ERROR_CONNECT to "net::ERR_CONNECTION_FAILED"
            }
            println("[webview] GET $url failed: $description")
            val error = object : WebResourceError() {
                override fun getErrorCode() = code
                override fun getDescription(): CharSequence = description
            }
            ({ client: WebViewClient -> client.onReceivedError(view, request, error) })
        }
        main.post { webViewClient?.let(report) }
    }
}
