/*
 * Unit tests that drive the app's rule code with in-memory fakes instead of a network or device
 * storage. client builds an AuthClient on a fake AuthTransport that answers with a fixed status
 * and body, or throws IOException when the status is negative. failure runs a call and pulls out
 * the AuthClientError it threw. MemoryStore and the shared session fixture let the gate tests see
 * and reset what SessionGate keeps.
 */
package com.aldedex.app

import android.net.http.SslError
import android.webkit.WebViewClient
import com.aldedex.app.auth.*
import org.junit.Assert.*
import org.junit.Test
import java.io.IOException

/** The rules the jobs rest on: address validation, failure mapping, JSON, auth errors, the gate. */
class RulesTest {
    @Test
    fun validateNormalisesOrRejects() {
        // Surrounding spaces and the trailing slash are dropped, and a missing scheme becomes
        // https.
        assertEquals("https://meet.test:8443", ServerAddresses.validate("  meet.test:8443/ ").address!!.base)
        // An explicit http scheme is kept, and entryUrl always ends in a slash.
        assertEquals("http://h/", ServerAddresses.validate("http://h").address!!.entryUrl)
        // The bad input is passed as the assertion message, so a failure names the input that
        // slipped through.
        for (bad in listOf(" ", "ftp://x", "http://", "a b")) assertNotNull(bad, ServerAddresses.validate(bad).error)
    }

    @Test
    fun loadFailureReasons() {
        fun web(code: Int, text: String = "") = LoadFailure.fromWebResourceError(code, text, "u").reason
        // Same code as the CONNECTION_REFUSED case below; only the disconnected text makes this
        // one OFFLINE.
        assertEquals(LoadFailureReason.OFFLINE, web(WebViewClient.ERROR_CONNECT, "net::ERR_INTERNET_DISCONNECTED"))
        assertEquals(LoadFailureReason.DNS, web(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(LoadFailureReason.CONNECTION_REFUSED, web(WebViewClient.ERROR_CONNECT))
        assertEquals(LoadFailureReason.TIMEOUT, web(WebViewClient.ERROR_TIMEOUT))
        assertEquals(LoadFailureReason.TLS, LoadFailure.fromSslError(SslError.SSL_EXPIRED, "u").reason)
        // assertEquals compares the whole LoadFailure, so reason, status, url and message must all
        // match.
        assertEquals(LoadFailure(LoadFailureReason.HTTP, 404, "u", "HTTP 404"), LoadFailure.fromHttpStatus(404, "u"))
        assertFalse(TestOnlyTlsTrust.accepts("https://127.0.0.1/"))
    }

    @Test
    fun miniJsonRoundTripsAndRejectsBadInput() {
        // Kotlin raw string, so the backslash escapes reach MiniJson unprocessed.
        val value = MiniJson.parse("""{"a":[1,2.5,true,null],"s":"x\"\u00e9\n","n":-3e2}""") as Map<*, *>
        // Whole numbers come back as Long and fractions as Double.
        assertEquals(listOf(1L, 2.5, true, null), value["a"])
        // An exponent makes a Double even when the value is whole: -3e2 gives -300.0.
        assertEquals(-300.0, value["n"])
        assertEquals(value, MiniJson.parse(MiniJson.stringify(value)))
        assertEquals("\"a\\\"\\\\\\n\\u0001\"", MiniJson.quote("a\"\\\n\u0001"))
        // In order: empty, unclosed object, trailing comma, missing colon, trailing value, cut
        // literal, unterminated string.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "1 2", "tru", "\"x")) {
            assertTrue(bad, runCatching { MiniJson.parse(bad) }.isFailure)
        }
    }

    private fun client(status: Int, body: String) = AuthClient("http://s/", object : AuthTransport {
        override fun execute(request: HttpRequestData): HttpResponseData =
            if (status < 0) throw IOException("down") else HttpResponseData(status, body)
    })

    /**
     * If the block returns normally, exceptionOrNull is null and the cast throws, failing the
     * test.
     */
    private fun failure(block: () -> Unit) = (runCatching(block).exceptionOrNull() as AuthException).error

    @Test
    fun authClientMapsErrors() {
        val code = { c: String -> """{"error":{"code":"$c"}}""" }
        assertEquals(AuthClientError.CREDENTIALS, failure { client(401, code("INVALID_CREDENTIALS")).login("a", "b") })
        // The body's error code wins over the status: a 400 carrying TOKEN_EXPIRED maps to
        // UNAUTHENTICATED.
        assertEquals(AuthClientError.UNAUTHENTICATED, failure { client(400, code("TOKEN_EXPIRED")).login("a", "b") })
        // With an empty body the status alone decides.
        assertEquals(AuthClientError.RATE_LIMITED, failure { client(429, "").login("a", "b") })
        // A non-JSON body on a 5xx status still maps to SERVER instead of PROTOCOL.
        assertEquals(AuthClientError.SERVER, failure { client(503, "<html>").login("a", "b") })
        assertEquals(AuthClientError.NETWORK, failure { client(-1, "").login("a", "b") })
        // A status of 200 is not enough: user_id as a number instead of a string gives PROTOCOL.
        assertEquals(AuthClientError.PROTOCOL, failure { client(200, """{"user_id":42,"username":"x"}""").fetchProfile("t") })
    }

    private val session = StoredSession(AuthTokenPair("a", "r", 60.0), AuthUser("1", "u"), 0.0, 0.0)

    private class MemoryStore(var session: StoredSession?) : SessionStoring {
        override fun read() = session
        override fun write(session: StoredSession) { this.session = session }
        override fun clear() { session = null }
    }

    @Test
    fun gateRefreshesExpiredAndClearsOnlyRefused() {
        val pair = """{"access_token":"a2","refresh_token":"r2","expires_in":60}"""
        val store = MemoryStore(session)
        // A 200 refresh reply yields Authenticated with the new access token, and the next line
        // shows the store was rewritten.
        val phase = SessionGate(store, { client(200, pair) }, { "http://s" }).restore() as GatePhase.Authenticated
        assertEquals("a2", phase.session.tokens.accessToken)
        assertEquals(phase.session, store.session)
        // When building the client throws, restore keeps and returns the stored session.
        assertEquals(GatePhase.Authenticated(store.session!!), SessionGate(store, { error("no network") }, { "" }).restore())
        // The refresh above overwrote the store, so the fixture is put back.
        store.session = session
        // A transport IOException gives Anonymous but leaves the stored session in place.
        assertEquals(GatePhase.Anonymous, SessionGate(store, { client(-1, "") }, { "" }).restore())
        assertEquals(session, store.session)
        // Only a refusal from the server clears the store.
        assertEquals(GatePhase.Anonymous, SessionGate(store, { client(401, "") }, { "" }).restore())
        assertNull(store.session)
    }

    @Test
    fun encryptedStoreRemovesUnreadableEntry() {
        val map = HashMap<String, String>()
        // Map-backed, so the test can plant raw ciphertext and check what the store leaves behind.
        val kv = object : StringKeyValueStore {
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String) { map[key] = value }
            override fun remove(key: String) { map.remove(key) }
        }
        val cipher = object : TextCipher {
            override fun encrypt(text: String) = text.reversed()
            // Decrypt throws on blobs that start with "!" and otherwise reverses the text.
            override fun decrypt(blob: String) = if (blob.startsWith("!")) error("bad tag") else blob.reversed()
        }
        val store = EncryptedSessionStore(kv, cipher)
        store.write(session)
        assertEquals(session, store.read())
        // "!x" fails in decrypt, while "}{" decrypts to "{}", which parses but holds no session
        // fields.
        for (blob in listOf("!x", "}{")) {
            map["session.v1.ct"] = blob
            assertNull(store.read())
            // An empty map shows the store removes every key it wrote, not just the ciphertext.
            assertTrue(map.isEmpty())
        }
    }
}
