package com.aldedex.app

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import com.aldedex.app.auth.AuthClient
import com.aldedex.app.auth.AuthClientError
import com.aldedex.app.auth.AuthException
import com.aldedex.stubs.AuthStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, through MainActivity against the stub server, as the start drives it. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private var server = AuthStubServer.start(0, 3600, "alice:secret")
    private val base = "http://127.0.0.1:${server.port()}"
    private val app = AppDriver()

    @After
    fun stop() = server.stop()

    private fun signIn() {
        listOf("type:服务器地址=$base", "click:确认", "type:账号=alice", "type:密码=secret", "click:登录").forEach(app::step)
    }

    private fun stored() = createSessionStore(app.activity).read()

    @Test
    fun serverAddressIsValidatedSavedAndKept() {
        assertTrue("https://meet-server.example" in app.texts())
        assertFalse("取消" in app.texts())
        listOf("type:服务器地址=", "click:确认").forEach(app::step)
        assertTrue("请输入服务器地址" in app.texts())
        listOf("type:服务器地址=ftp://x", "click:确认").forEach(app::step)
        assertTrue("仅支持 http:// 或 https:// 地址" in app.texts())
        assertNull(ServerAddressStore(app.activity).load())
        listOf("type:服务器地址=meet.test:8443/", "click:确认", "restart").forEach(app::step)
        assertEquals(ServerAddress("https://meet.test:8443"), ServerAddressStore(app.activity).load())
        assertTrue("https://meet.test:8443" in app.texts())
    }

    @Test
    fun loginOpensMeetingAndHandsSessionToPage() {
        listOf("type:服务器地址=$base", "click:确认", "type:账号=alice", "type:密码=wrong", "click:登录").forEach(app::step)
        assertTrue(AuthClientError.CREDENTIALS.userMessage in app.texts())
        listOf("type:账号=", "click:登录").forEach(app::step)
        assertTrue(AuthClientError.VALIDATION.userMessage in app.texts())
        listOf("type:账号=alice", "type:密码=secret", "click:登录").forEach(app::step)
        val page = app.webView()!!
        assertEquals("alice", stored()!!.user!!.username)
        assertEquals(1, page.scripts.size)
        assertTrue(page.scripts[0].contains("ddm.auth.session.v1") && page.scripts[0].contains("alice"))
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun restoreUsesStoredSessionAndRefreshesExpiredOne() {
        server.stop()
        server = AuthStubServer.start(base.substringAfterLast(':').toInt(), 1, "alice:secret")
        signIn()
        val first = stored()!!.tokens.accessToken
        Thread.sleep(1100)
        app.step("restart")
        assertTrue(app.webView() != null)
        assertNotEquals(first, stored()!!.tokens.accessToken)
        Thread.sleep(1100)
        server.stop()
        app.step("restart")
        server = AuthStubServer.start(0, 3600, "alice:secret")
        listOf("type:服务器地址=http://127.0.0.1:${server.port()}", "type:账号=alice", "type:密码=wrong", "click:登录").forEach(app::step)
        assertTrue(AuthClientError.CREDENTIALS.userMessage in app.texts() && "alice" in app.texts())
    }

    @Test
    fun loadFailurePageRetriesAndChangesAddress() {
        signIn()
        val port = server.port()
        server.stop()
        app.step("restart")
        assertTrue("服务器拒绝连接" in app.texts() && base in app.texts())
        listOf("click:更换服务器地址", "back").forEach(app::step)
        assertTrue("重试" in app.texts())
        server = AuthStubServer.start(port, 3600, "alice:secret")
        app.step("click:重试")
        assertTrue(app.webView() != null)
        server.stop()
        app.step("restart")
        server = AuthStubServer.start(port, 3600, "alice:secret")
        listOf("click:更换服务器地址", "type:服务器地址=$base/missing", "click:确认").forEach(app::step)
        assertTrue("服务器返回错误" in app.texts() && "HTTP 404" in app.texts())
    }

    @Test
    fun mediaRequestsNeedBothPermissions() {
        signIn()
        val asked = shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked)
        assertTrue("授权" in app.texts())
        val outcome = mutableListOf<String>()
        fun ask(vararg resources: String) = app.webView()!!.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(base)
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<String>) { outcome.add("grant") }
            override fun deny() { outcome.add("deny") }
        })
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        ask(PermissionRequest.RESOURCE_MIDI_SYSEX)
        assertEquals(listOf("deny", "grant", "deny"), outcome)
    }

    @Test
    fun pageLogoutReturnsToLoginAndRevokesToken() {
        signIn()
        val token = stored()!!.tokens.accessToken
        app.step("page-logout")
        assertTrue("账号" in app.texts())
        app.step("restart")
        assertTrue("账号" in app.texts())
        assertNull(stored())
        val refused = runCatching { AuthClient(base).fetchProfile(token) }.exceptionOrNull() as AuthException
        assertEquals(AuthClientError.UNAUTHENTICATED, refused.error)
    }
}
