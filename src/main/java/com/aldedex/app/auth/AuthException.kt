/*
 * Wraps an AuthClientError, using its userMessage as the exception message.
 */
package com.aldedex.app.auth

public class AuthException(public val error: AuthClientError) : Exception(error.userMessage)
