/*
 * The one exception to refusing TLS errors: a debug build may trust a self-signed certificate on
 * this device's loopback address. A release build (BuildConfig.DEBUG false) trusts nothing.
 */
package com.aldedex.app

import java.net.URI

object TestOnlyTlsTrust {
    fun accepts(url: String?): Boolean {
        if (!BuildConfig.DEBUG) return false
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        return host == "localhost" || host == "127.0.0.1" || host == "[::1]"
    }
}
