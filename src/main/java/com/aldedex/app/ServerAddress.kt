/*
 * The meeting server the app talks to: its normalised base URL, the rules that turn a typed entry
 * into one, and where the chosen address is kept between launches.
 */
package com.aldedex.app

import android.content.Context
import java.net.URI

/** Compared by base, which never ends in a slash; entryUrl is the server's meeting page. */
data class ServerAddress(val base: String) {
    val entryUrl: String get() = "$base/"
}

/** Exactly one of address and error is set. */
class ServerAddressResult(val address: ServerAddress?, val error: String?)

object ServerAddresses {
    /**
     * Trims the entry; an entry without a scheme is taken as https. Only http and https with a
     * host are accepted, and a trailing slash is dropped: "meet.test:8443/" gives
     * "https://meet.test:8443".
     */
    fun validate(raw: String): ServerAddressResult {
        val text = raw.trim()
        if (text.isEmpty()) return invalid("请输入服务器地址")
        val withScheme = if ("://" in text) text else "https://$text"
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return invalid("服务器地址格式不正确")
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return invalid("仅支持 http:// 或 https:// 地址")
        if (uri.host.isNullOrEmpty()) return invalid("服务器地址缺少主机名")
        return ServerAddressResult(ServerAddress(withScheme.trimEnd('/')), null)
    }

    private fun invalid(error: String) = ServerAddressResult(null, error)
}

/** Kept in SharedPreferences; load is null until an address was first saved. */
class ServerAddressStore(context: Context) {
    private val prefs = context.getSharedPreferences("server_address", Context.MODE_PRIVATE)

    fun load(): ServerAddress? = prefs.getString(KEY_BASE, null)?.let(::ServerAddress)

    fun save(address: ServerAddress) {
        prefs.edit().putString(KEY_BASE, address.base).apply()
    }

    private companion object {
        const val KEY_BASE = "base"
    }
}
