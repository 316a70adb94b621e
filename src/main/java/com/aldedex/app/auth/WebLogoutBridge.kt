/*
 * The object a meeting page reaches as AldeDexNative: its logout() hands the page's sign-out to the
 * app. WebView calls it on its own bridge thread.
 */
package com.aldedex.app.auth

import android.webkit.JavascriptInterface

public class WebLogoutBridge(private val onLogout: () -> Unit) {
    @JavascriptInterface
    public fun logout() {
        onLogout()
    }
}
