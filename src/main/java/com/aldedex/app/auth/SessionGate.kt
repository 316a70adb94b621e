/*
 * Decides at start whether the app is signed in: restore reads the stored session and refreshes an
 * expired one, login stores a new session, and forgetSession signs out on the server and locally.
 */
package com.aldedex.app.auth

public sealed class GatePhase {
    public data object Anonymous : GatePhase()
    public data class Authenticated(val session: StoredSession) : GatePhase()
}

/**
 * baseUrl is read on every call that needs the server, so it follows the current address.
 */
public class SessionGate(
    private val sessionStore: SessionStoring,
    private val clientFactory: (String) -> AuthClient,
    private val baseUrl: () -> String,
) {
    /**
     * A valid session is used as it is and an expired one is refreshed and written back. A refresh
     * the server refuses (UNAUTHENTICATED) clears the stored session; any other failure, such as
     * the network, keeps it for the next try. Both give Anonymous.
     */
    public fun restore(): GatePhase {
        val stored = sessionStore.read() ?: return GatePhase.Anonymous
        if (!sessionIsExpired(stored, System.currentTimeMillis().toDouble())) {
            return GatePhase.Authenticated(stored)
        }
        return try {
            val refreshed = clientFactory(baseUrl()).refresh(stored)
            sessionStore.write(refreshed)
            GatePhase.Authenticated(refreshed)
        } catch (error: AuthException) {
            if (error.error == AuthClientError.UNAUTHENTICATED) sessionStore.clear()
            GatePhase.Anonymous
        }
    }

    /** Throws the AuthException of a failed login; nothing is stored then. */
    public fun login(account: String, password: String, base: String): StoredSession {
        val session = clientFactory(base).login(account, password)
        sessionStore.write(session)
        return session
    }

    /** Tells the server with the stored access token (failures ignored), then clears the store. */
    public fun forgetSession() {
        sessionStore.read()?.let { clientFactory(baseUrl()).logout(it.tokens.accessToken) }
        sessionStore.clear()
    }
}
