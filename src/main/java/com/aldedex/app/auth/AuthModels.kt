/*
 * Builds sessions from token pairs and checks expiry.
 */
package com.aldedex.app.auth

public fun sessionFromPair(
    pair: AuthTokenPair,
    nowMs: Double,
    user: AuthUser?,
): StoredSession {
    // A negative or non-finite lifetime yields expiresAtMs equal to nowMs.
    val expiresInMs = if (pair.expiresInSeconds.isFinite()) {
        maxOf(0.0, pair.expiresInSeconds) * 1_000.0
    } else {
        0.0
    }
    return StoredSession(
        tokens = pair,
        user = user,
        expiresAtMs = nowMs + expiresInMs,
        obtainedAtMs = nowMs,
    )
}

/**
 * skewMs expires a session early: expiresAtMs 10000 with skewMs 500 counts as expired once nowMs
 * reaches 9500.
 */
public fun sessionIsExpired(
    session: StoredSession,
    nowMs: Double,
    skewMs: Double = 0.0,
): Boolean = session.expiresAtMs - skewMs <= nowMs
