/*
 * Holds the user id and username read from the profile response.
 */
package com.aldedex.app.auth

public data class AuthUser(
    val id: String,
    val username: String,
)
