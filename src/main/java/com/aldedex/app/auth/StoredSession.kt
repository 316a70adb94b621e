/*
 * Holds one signed-in session: the token pair, the user read from the profile (null when unknown)
 * and the absolute expiry and issue times in epoch milliseconds.
 */
package com.aldedex.app.auth

public data class StoredSession(
    val tokens: AuthTokenPair,
    val user: AuthUser?,
    val expiresAtMs: Double,
    val obtainedAtMs: Double,
)
