/*
 * Holds the access and refresh tokens and the server-given lifetime in seconds.
 */
package com.aldedex.app.auth

public data class AuthTokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Double,
)
