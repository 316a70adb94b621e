package com.aldedex.app

import android.webkit.WebView
import com.aldedex.stubs.AndroidKeyStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

/**
 * The start: plays the Android device that runs MainActivity (see README), then takes the steps
 * of -Dsteps, separated by ';', printing every text on screen after each:
 *   type:LABEL=TEXT  click:TEXT  back  restart  page-logout
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        app.print("launch")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            app.step(it)
            app.print(it)
        }
    }
}

/** The host's part, shared by the start and the tests. */
class AppDriver {
    init {
        AndroidKeyStoreStub.install()
    }

    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init {
        Screen.settle()
    }

    fun step(step: String) {
        val arg = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "type" -> Screen.type(activity, arg.substringBefore('='), arg.substringAfter('='))
            "click" -> Screen.click(activity, arg)
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "restart" -> {
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            }
            "page-logout" -> webView()!!.callPage("AldeDexNative", "logout")
            else -> error("unknown step: $step")
        }
        Screen.settle()
    }

    fun texts(): List<String> = Screen.texts(activity)

    /** The meeting WebView's engine, or null while another screen shows. */
    fun webView(): PageShadowWebView? =
        Screen.views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()?.let { Shadow.extract(it) }

    fun print(step: String) {
        println("== $step")
        webView()?.let { println("  [webview] ${it.lastLoadedUrl}") }
        texts().forEach { println("  $it") }
    }
}
