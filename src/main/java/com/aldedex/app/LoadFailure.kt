/*
 * A failed main-document load of the meeting page, mapped from WebView's error callbacks to a
 * reason the failure page can name, and that page itself.
 */
package com.aldedex.app

import android.net.http.SslError
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

enum class LoadFailureReason(val text: String) {
    OFFLINE("设备未联网"),
    DNS("无法解析服务器域名"),
    CONNECTION_REFUSED("服务器拒绝连接"),
    TIMEOUT("连接服务器超时"),
    TLS("安全连接（TLS）失败"),
    HTTP("服务器返回错误"),
    RENDERER("页面渲染进程已退出"),
    OTHER("页面加载失败"),
}

/** code is the WebView error code, the HTTP status or the SslError code, and 0 for a renderer. */
data class LoadFailure(
    val reason: LoadFailureReason,
    val code: Int,
    val url: String,
    val detail: String,
) {
    companion object {
        /** WebView reports no connection as a connect or lookup error, told apart by its text. */
        fun fromWebResourceError(errorCode: Int, description: String, failingUrl: String): LoadFailure {
            val reason = when {
                "ERR_INTERNET_DISCONNECTED" in description -> LoadFailureReason.OFFLINE
                errorCode == WebViewClient.ERROR_HOST_LOOKUP -> LoadFailureReason.DNS
                errorCode == WebViewClient.ERROR_CONNECT -> LoadFailureReason.CONNECTION_REFUSED
                errorCode == WebViewClient.ERROR_TIMEOUT -> LoadFailureReason.TIMEOUT
                errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> LoadFailureReason.TLS
                else -> LoadFailureReason.OTHER
            }
            return LoadFailure(reason, errorCode, failingUrl, description)
        }

        fun fromHttpStatus(statusCode: Int, failingUrl: String): LoadFailure =
            LoadFailure(LoadFailureReason.HTTP, statusCode, failingUrl, "HTTP $statusCode")

        fun fromSslError(primaryError: Int, failingUrl: String): LoadFailure {
            val detail = when (primaryError) {
                SslError.SSL_NOTYETVALID -> "证书尚未生效"
                SslError.SSL_EXPIRED -> "证书已过期"
                SslError.SSL_IDMISMATCH -> "证书与域名不符"
                SslError.SSL_UNTRUSTED -> "证书不受信任"
                SslError.SSL_DATE_INVALID -> "证书日期无效"
                else -> "证书无效"
            }
            return LoadFailure(LoadFailureReason.TLS, primaryError, failingUrl, detail)
        }

        fun renderProcessGone(url: String): LoadFailure =
            LoadFailure(LoadFailureReason.RENDERER, 0, url, "页面进程意外结束")
    }
}

@Composable
fun LoadErrorScreen(
    server: ServerAddress,
    failure: LoadFailure,
    onRetry: () -> Unit,
    onChangeAddress: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("无法打开会议页面", style = MaterialTheme.typography.headlineSmall)
        Text(server.base)
        Text(failure.reason.text, color = MaterialTheme.colorScheme.error)
        Text(failure.detail, style = MaterialTheme.typography.bodySmall)
        Button(onClick = onRetry) { Text("重试") }
        OutlinedButton(onClick = onChangeAddress) { Text("更换服务器地址") }
    }
}
