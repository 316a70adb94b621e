/*
 * Calls the auth HTTP API through a pluggable transport: login and refresh turn a checked token
 * response into a StoredSession, fetchProfile reads the user and logout is fire-and-forget. All
 * requests pass through call, which builds the headers and URL, maps transport failures to NETWORK
 * and maps non-2xx statuses to errors via errorFor.
 */
package com.aldedex.app.auth

import java.io.IOException

public class AuthClient(
    private val baseUrl: String,
    private val transport: AuthTransport = UrlConnectionAuthTransport,
    private val nowMs: () -> Double = { System.currentTimeMillis().toDouble() },
) {
    public fun login(account: String, password: String): StoredSession {
        // The token POST carries no bearer, then the profile GET uses the new access token, and
        // any failure aborts the login.
        val tokenPair = callTokenPair(
            path = "/api/v1/auth/login",
            body = mapOf("account" to account, "password" to password),
            bearer = null,
        )
        // Arguments run in order, so the clock is read before the profile request.
        return sessionFromPair(
            pair = tokenPair,
            nowMs = nowMs(),
            user = fetchProfile(tokenPair.accessToken),
        )
    }

    public fun fetchProfile(accessToken: String): AuthUser {
        val json = call(
            path = "/api/v1/auth/me",
            method = "GET",
            body = null,
            bearer = accessToken,
        )
        val userId = json["user_id"] as? String
        val username = json["username"] as? String
        // A numeric user_id such as 42 fails the cast and yields PROTOCOL.
        if (userId.isNullOrEmpty() || username.isNullOrEmpty()) {
            throw AuthException(AuthClientError.PROTOCOL)
        }
        return AuthUser(id = userId, username = username)
    }

    public fun refresh(session: StoredSession): StoredSession {
        // The refresh token goes in the body with no bearer, and the old user is kept.
        val tokenPair = callTokenPair(
            path = "/api/v1/auth/refresh",
            body = mapOf("refresh_token" to session.tokens.refreshToken),
            bearer = null,
        )
        return sessionFromPair(
            pair = tokenPair,
            nowMs = nowMs(),
            user = session.user,
        )
    }

    /** Calls the logout endpoint; any failure is ignored. */
    public fun logout(accessToken: String) {
        // runCatching also drops AuthException, so error statuses are ignored too.
        runCatching {
            call(
                path = "/api/v1/auth/logout",
                method = "POST",
                body = null,
                bearer = accessToken,
            )
        }
    }

    private fun callTokenPair(
        path: String,
        body: Map<String, Any?>?,
        bearer: String?,
    ): AuthTokenPair {
        val json = call(path = path, method = "POST", body = body, bearer = bearer)
        val accessToken = json["access_token"] as? String
        val refreshToken = json["refresh_token"] as? String
        // Any JSON number works, e.g. 3600 becomes 3600.0; zero or negative values pass here and
        // sessionFromPair clamps them.
        val expiresIn = (json["expires_in"] as? Number)?.toDouble()
        if (accessToken.isNullOrEmpty() || refreshToken.isNullOrEmpty() ||
            expiresIn == null || !expiresIn.isFinite()
        ) {
            throw AuthException(AuthClientError.PROTOCOL)
        }
        return AuthTokenPair(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = expiresIn,
        )
    }

    private fun call(
        path: String,
        method: String,
        body: Map<String, Any?>?,
        bearer: String?,
    ): Map<String, Any?> {
        val headers = linkedMapOf("accept" to "application/json")
        if (bearer != null) headers["authorization"] = "Bearer $bearer"
        if (body != null) headers["content-type"] = "application/json"
        val response = try {
            // Trailing slashes on baseUrl are trimmed so the base and path join with one slash.
            transport.execute(
                HttpRequestData(
                    method = method,
                    url = "${baseUrl.trimEnd('/')}$path",
                    headers = headers,
                    body = body?.let(MiniJson::stringify),
                ),
            )
        } catch (_: IOException) {
            throw AuthException(AuthClientError.NETWORK)
        } catch (error: Exception) {
            // An AuthException thrown by the transport keeps its error, and other exceptions
            // become NETWORK.
            if (error is AuthException) throw error
            throw AuthException(AuthClientError.NETWORK)
        }

        // The body is parsed before the status check so an error payload can supply a code to
        // errorFor.
        val json = parseObjectOrEmpty(response.body)
        if (response.status !in 200..299) throw AuthException(errorFor(response.status, json))
        return json
    }

    private fun parseObjectOrEmpty(text: String): Map<String, Any?> {
        // Blank, unparseable or non-object bodies such as an array become an empty map, so a 2xx
        // reply then fails the callers' field checks as PROTOCOL.
        if (text.isBlank()) return emptyMap()
        return (runCatching { MiniJson.parse(text) }.getOrNull() as? Map<String, Any?>) ?: emptyMap()
    }

    private fun errorFor(status: Int, payload: Map<String, Any?>): AuthClientError {
        val errorObject = payload["error"] as? Map<*, *>
        // A known server code wins over the status, e.g. 400 with TOKEN_EXPIRED gives
        // UNAUTHENTICATED, and other codes fall through.
        when (errorObject?.get("code") as? String) {
            "INVALID_CREDENTIALS" -> return AuthClientError.CREDENTIALS
            "VALIDATION_ERROR" -> return AuthClientError.VALIDATION
            "UNAUTHENTICATED",
            "TOKEN_EXPIRED",
            "TOKEN_REPLAYED",
            "INVALID_TOKEN",
            -> return AuthClientError.UNAUTHENTICATED
            "RATE_LIMITED" -> return AuthClientError.RATE_LIMITED
        }
        // This is only reached for non-2xx statuses: other 4xx such as 418 give PROTOCOL, and 500
        // and above give SERVER.
        return when (status) {
            400 -> AuthClientError.VALIDATION
            401, 403, 404 -> AuthClientError.UNAUTHENTICATED
            409 -> AuthClientError.VALIDATION
            429 -> AuthClientError.RATE_LIMITED
            else -> if (status >= 500) AuthClientError.SERVER else AuthClientError.PROTOCOL
        }
    }
}
