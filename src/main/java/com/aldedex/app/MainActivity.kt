/*
 * Hosts the meeting web page behind a native server-address setup screen and a login gate.
 * onCreate loads the saved address, builds a SessionGate whose base URL is read from the current
 * address each time it is asked, and asks for camera and microphone access. Compose state then
 * picks one screen: address setup, load-failure page, restore spinner or login, or the meeting
 * WebView. Silent restore and login write gatePhase, WebView callbacks report main-frame failures
 * into loadFailure, and the page's logout bridge sets gatePhase back to Anonymous.
 */
package com.aldedex.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.aldedex.app.auth.AuthClient
import com.aldedex.app.auth.AuthException
import com.aldedex.app.auth.AuthSessionWebHandoff
import com.aldedex.app.auth.GatePhase
import com.aldedex.app.auth.SessionGate
import com.aldedex.app.auth.WebLogoutBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent; reading it before onCreate throws because it is
     * lateinit.
     */
    private lateinit var addressStore: ServerAddressStore
    /**
     * Its baseUrl lambda reads serverAddress at call time, so switching address needs no new gate.
     */
    internal lateinit var sessionGate: SessionGate

    /**
     * Null means no address has been saved, which forces the setup screen and hides its cancel
     * option.
     */
    private var serverAddress by mutableStateOf<ServerAddress?>(null)
    private var editingAddress by mutableStateOf(false)

    /// 最近一次主文档加载失败（离线/DNS/拒连/SSL/HTTP 错）。非 null 时页面区换成统一失败页。
    private var loadFailure by mutableStateOf<LoadFailure?>(null)
    /**
     * Only compared for change against the last loaded token in MeetingWebView; each increment
     * asks the WebView to load the same URL again.
     */
    private var reloadToken by mutableStateOf(0)

    /// 摄像头/麦克风未授权导致的会中权限阻塞引导条。
    /// Android WebView 走站点的 getUserMedia 需要原生权限 + WebChrome PermissionRequest 两道。
    internal var mediaPermissionBlocked by mutableStateOf(false)

    /// 启动门禁状态：null 为恢复中，Anonymous 进登录页，Authenticated 进会议。
    internal var gatePhase by mutableStateOf<GatePhase?>(null)
    /**
     * True while the login coroutine runs; the finally block clears it on success and on every
     * exception.
     */
    internal var loginSubmitting by mutableStateOf(false)
    /**
     * Shown by LoginScreen; cleared when a new submit starts.
     */
    internal var loginError by mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * callback ignores the result map and re-checks real grants, so granting only the camera
     * leaves the notice bar on.
     */
    private val requestMediaPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            mediaPermissionBlocked = missingPermissions().isNotEmpty()
        }

    /**
     * addressStore and sessionGate must exist before setContent, because the composables and
     * WebView callbacks use both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addressStore = ServerAddressStore(this)
        sessionGate = SessionGate(
            sessionStore = createSessionStore(this),
            clientFactory = { AuthClient(it) },
            baseUrl = { serverAddress?.base ?: DEFAULT_SERVER_BASE }
        )
        // A first launch with no saved address opens the setup screen directly.
        serverAddress = addressStore.load()
        editingAddress = serverAddress == null
        mediaPermissionBlocked = missingPermissions().isNotEmpty()
        // 首启就引导授权：用户进会前已处理完权限，不会等到相机打不开才被动处理
        if (mediaPermissionBlocked) {
            // Only the permissions still missing are requested.
            requestMediaPermissions.launch(missingPermissions())
        }

        setContent {
            MaterialTheme(colorScheme = DONGDONG_COLORS) {
                Surface(modifier = Modifier.fillMaxSize(), color = BACKGROUND) {
                    val address = serverAddress
                    val failure = loadFailure

                    // The branch order sets priority: address editing or a missing address wins
                    // over a load failure, which wins over the login gate.
                    if (editingAddress || address == null) {
                        // 配置层（非页面区）：确认新地址 → 持久化并重连
                        BackHandler(enabled = address != null) { editingAddress = false }
                        ServerSetupScreen(
                            current = address?.base ?: DEFAULT_SERVER_BASE,
                            defaultAddress = DEFAULT_SERVER_BASE,
                            canCancel = address != null,
                            onConfirm = { raw ->
                                val result = ServerAddresses.validate(raw)
                                if (result.address == null) result.error
                                else {
                                    addressStore.save(result.address) // 仅显式确认才持久化
                                    serverAddress = result.address
                                    loadFailure = null
                                    editingAddress = false
                                    // The bump makes the WebView reload even when the confirmed
                                    // address equals the current one and the URL is therefore
                                    // unchanged.
                                    reloadToken += 1
                                    null
                                }
                            },
                            onCancel = { editingAddress = false },
                        )
                    } else if (failure != null) {
                        // 连接层（非页面区）：主文档加载失败 → 统一失败页
                        LoadErrorScreen(
                            server = address,
                            failure = failure,
                            onRetry = {
                                loadFailure = null
                                reloadToken += 1
                            },
                            onChangeAddress = { editingAddress = true },
                        )
                    } else {
                        // Tied to this branch; it is cancelled when the branch leaves composition,
                        // for example when a load failure or the setup screen replaces it.
                        val scope = rememberCoroutineScope()
                        // 启动静默恢复：换地址/冷启动都跑一轮
                        // Keyed to the branch alone: a new address from the setup screen
                        // re-enters this branch and runs it again, a login's does not.
                        LaunchedEffect(Unit) {
                            // Resetting to null first shows the spinner while restore runs on the
                            // IO dispatcher; the result is assigned back on the effect's own
                            // context.
                            gatePhase = null
                            gatePhase = withContext(Dispatchers.IO) { sessionGate.restore() }
                        }
                        when (val phase = gatePhase) {
                            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }

                            // The login form carries its own server field. An invalid entry only
                            // sets loginError; a valid one is used as the login target.
                            GatePhase.Anonymous -> LoginScreen(
                                server = address.base,
                                busy = loginSubmitting,
                                error = loginError,
                                onConfirm = { account, password, serverInput ->
                                    val result = ServerAddresses.validate(serverInput)
                                    val target = result.address
                                    if (target == null) {
                                        loginError = result.error
                                    } else {
                                        // 仅当输入的是另一个地址时，才保存并切换为当前地址。
                                        if (target.base != address.base) {
                                            // Saving a different address also changes
                                            // address.base; the restore effect above is not
                                            // keyed to it, so this login runs alone.
                                            addressStore.save(target)
                                            serverAddress = target
                                        }
                                        loginSubmitting = true
                                        loginError = null
                                        // Runs in the composition scope; only the network call
                                        // moves to IO, so state writes happen back on the caller's
                                        // context.
                                        scope.launch {
                                            try {
                                                val session = withContext(Dispatchers.IO) {
                                                    sessionGate.login(account, password, target.base)
                                                }
                                                // Success replaces the login screen with the meeting
                                                // branch.
                                                gatePhase = GatePhase.Authenticated(session)
                                            } catch (error: AuthException) {
                                                // AuthException supplies a user-facing message; any
                                                // other exception uses its own message or the fixed
                                                // fallback text.
                                                loginError = error.error.userMessage
                                            } catch (error: Exception) {
                                                loginError = error.message ?: "登录失败"
                                            } finally {
                                                loginSubmitting = false
                                            }
                                        }
                                    }
                                },
                            )

                            is GatePhase.Authenticated -> MeetingContent(
                                url = address.entryUrl,
                                reloadToken = reloadToken,
                                mediaPermissionBlocked = mediaPermissionBlocked,
                                sessionJson = AuthSessionWebHandoff.sessionJson(phase.session),
                                onRequestMediaPermissions = {
                                    requestMediaPermissions.launch(missingPermissions())
                                },
                                onLoadError = { reported ->
                                    Log.w(
                                        "ddm-webview",
                                        "load failed: ${reported.reason} code=${reported.code} " +
                                            "url=${reported.url} detail=${reported.detail}",
                                    )
                                    loadFailure = reported
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Stacks the permission notice above the WebView; when the notice is visible it takes its own
     * height and the WebView fills the rest.
     */
    @Composable
    private fun MeetingContent(
        url: String,
        reloadToken: Int,
        mediaPermissionBlocked: Boolean,
        sessionJson: String?,
        onRequestMediaPermissions: () -> Unit,
        onLoadError: (LoadFailure) -> Unit,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MediaPermissionNotice(
                visible = mediaPermissionBlocked,
                onRequest = onRequestMediaPermissions,
            )
            MeetingWebView(
                url = url,
                reloadToken = reloadToken,
                sessionJson = sessionJson,
                onLoadError = onLoadError,
            )
        }
    }

    @Composable
    private fun MediaPermissionNotice(visible: Boolean, onRequest: () -> Unit) {
        // With nothing composed here, the WebView gets the whole column.
        if (!visible) return
        Surface(color = MaterialTheme.colorScheme.surface) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "未授予摄像头/麦克风权限，会中无法开启音视频",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onRequest) { Text("授权") }
            }
        }
    }

    /**
     * Checks CAMERA then RECORD_AUDIO and returns only those not yet granted, in that order; an
     * empty array means both are granted. The launcher, the WebView grant check and the denial log
     * all use it.
     */
    internal fun missingPermissions(): Array<String> {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO)
        }
        return needed.toTypedArray()
    }

    /// 安卓 WebView getUserMedia 权限桥接：原生权限已授予（否则 OS 侧直接拒绝摄像头/麦克风）
    /// 且请求的资源全属于 音视频捕获 时才放行，其余一律 deny。
    internal fun grantableMediaResources(request: PermissionRequest): Boolean {
        // Example: a request for video capture alone with both native permissions granted returns
        // true; an empty resource list, any resource other than audio or video capture, or a
        // missing RECORD_AUDIO for a video-only request returns false.
        val resources = request.resources
        return resources.isNotEmpty() &&
            resources.all { resource ->
                resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            } &&
            mediaPermissionsGranted()
    }

    private fun mediaPermissionsGranted(): Boolean {
        return missingPermissions().isEmpty()
    }

    /**
     * factory runs once for each AndroidView instance and installs every client; update runs on
     * each recomposition and only decides whether to call loadUrl again.
     */
    @Composable
    private fun MeetingWebView(
        url: String,
        reloadToken: Int,
        sessionJson: String?,
        onLoadError: (LoadFailure) -> Unit,
    ) {
        // The clients are created once in factory, so they read these holders to see the newest
        // session JSON and error callback without rebuilding the WebView.
        val latestSession = rememberUpdatedState(sessionJson)
        val latestLoadError = rememberUpdatedState(onLoadError)
        // Record what was last loaded. The initial null and -1 differ from any real URL and token,
        // so the first update pass always calls loadUrl.
        var loadedUrl by remember { mutableStateOf<String?>(null) }
        var loadedReloadToken by remember { mutableStateOf(-1) }

        /// 当前 WebView 实例已注入过的会话 JSON，防同会话重复注入。
        val injectedSession = remember { mutableStateOf<String?>(null) }

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    setBackgroundColor(BACKGROUND.toArgb())
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // Every page load goes to the network instead of the HTTP cache.
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.allowFileAccess = false
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    // Exposes WebLogoutBridge to page scripts under the name AldeDexNative. A
                    // page logout clears the stored session, then setting Anonymous swaps the
                    // meeting screen for login and removes this WebView from composition.
                    addJavascriptInterface(
                        WebLogoutBridge {
                            // 页面登出：清掉已保存会话并回到登录页
                            sessionGate.forgetSession()
                            gatePhase = GatePhase.Anonymous
                        },
                        "AldeDexNative",
                    )

                    webViewClient = object : WebViewClient() {
                        /// 页面加载完成后把会话注入 WebView，注入完成即重新加载页面。
                        override fun onPageFinished(view: WebView, finishedUrl: String?) {
                            // Nothing is injected while the session JSON is null.
                            latestSession.value?.let { json ->
                                if (AuthSessionWebHandoff.shouldInject(injectedSession.value, json)) {
                                    injectedSession.value = json
                                    // The reload starts only after the script has finished, so the
                                    // next page load can read what the script wrote.
                                    view.evaluateJavascript(AuthSessionWebHandoff.script(json)) {
                                        view.reload()
                                    }
                                }
                            }
                        }
                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // Subresource failures are ignored; only a failed main document
                            // replaces the page with the failure screen.
                            if (!request.isForMainFrame) return
                            latestLoadError.value(
                                LoadFailure.fromWebResourceError(
                                    errorCode = error.errorCode,
                                    description = error.description?.toString().orEmpty(),
                                    failingUrl = request.url.toString(),
                                )
                            )
                        }

                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            errorResponse: WebResourceResponse,
                        ) {
                            // Example: a 404 on the main document is reported, while a 302 on it
                            // or a 500 on an image is ignored.
                            if (!request.isForMainFrame || errorResponse.statusCode < 400) return
                            latestLoadError.value(
                                LoadFailure.fromHttpStatus(
                                    statusCode = errorResponse.statusCode,
                                    failingUrl = request.url.toString(),
                                )
                            )
                        }

                        override fun onReceivedSslError(
                            view: WebView,
                            handler: SslErrorHandler,
                            error: SslError,
                        ) {
                            val sslUrl = error.url
                            if (TestOnlyTlsTrust.accepts(sslUrl)) {
                                // 仅调试用的自签名证书信任例外
                                Log.w("ddm-webview", "debug-only self-signed trust: $sslUrl")
                                handler.proceed()
                                return
                            }
                            // TLS 永不静默继续
                            handler.cancel()
                            latestLoadError.value(
                                LoadFailure.fromSslError(
                                    primaryError = error.primaryError,
                                    failingUrl = sslUrl,
                                )
                            )
                        }

                        override fun onRenderProcessGone(
                            view: WebView,
                            detail: RenderProcessGoneDetail,
                        ): Boolean {
                            // 返回 true 防宿主进程被一并带走
                            latestLoadError.value(LoadFailure.renderProcessGone(view.url ?: ""))
                            // Reporting the crash swaps in the failure page, which removes this
                            // WebView from composition; a retry then builds a new one through
                            // factory.
                            return true
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        // getUserMedia 权限桥接：CAMERA + RECORD_AUDIO 均已由原生授予才 grant，
                        // 否则 deny 并把引导条亮起；grant/deny 必须显式调用，否则 JS 侧 promise 挂死。
                        override fun onPermissionRequest(request: PermissionRequest) {
                            // Grants exactly the resources the page asked for, which the check
                            // above has limited to audio and video capture.
                            if (grantableMediaResources(request)) {
                                request.grant(request.resources)
                            } else {
                                Log.w(
                                    "ddm-webview",
                                    "media permission denied: resources=${request.resources.toList()} " +
                                        "missing=${missingPermissions().toList()}",
                                )
                                request.deny()
                                // Any denial turns on the notice bar, including one caused by a
                                // non-media resource when both native permissions are already
                                // granted.
                                mediaPermissionBlocked = true
                            }
                        }
                    }
                    // First load of the new instance; update then records the URL and token it
                    // last loaded.
                    loadUrl(url)
                }
            },
            update = { webView ->
                if (loadedUrl != url || loadedReloadToken != reloadToken) {
                    // Example: after a retry bumps the token from 0 to 1 with the same URL, the
                    // mismatch with 0 triggers one loadUrl, and the next recomposition with token
                    // 1 does nothing.
                    loadedUrl = url
                    loadedReloadToken = reloadToken
                    webView.loadUrl(url)
                }
            },
        )
    }

    /**
     * Supplies the fallback base URL for the setup screen's default and for the gate when no
     * address is set.
     */
    private companion object {
        /// 未配置地址时使用的默认服务器。
        const val DEFAULT_SERVER_BASE = "https://meet-server.example"
    }
}
