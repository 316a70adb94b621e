/*
 * Serialises a StoredSession to a fixed JSON shape, parses it back, and builds a script that
 * writes that JSON into a web page's localStorage under STORAGE_KEY. EncryptedSessionStore
 * encrypts this same shape, so sessionJson and parseStoredSession must change together.
 */
package com.aldedex.app.auth

public object AuthSessionWebHandoff {
    public const val STORAGE_KEY: String = "ddm.auth.session.v1"

    public fun sessionJson(session: StoredSession): String = MiniJson.stringify(
        mapOf(
            "tokens" to mapOf(
                "accessToken" to session.tokens.accessToken,
                "refreshToken" to session.tokens.refreshToken,
                "expiresInSeconds" to session.tokens.expiresInSeconds,
            ),
            "user" to session.user?.let { mapOf("id" to it.id, "username" to it.username) },
            "expiresAtMs" to session.expiresAtMs,
            "obtainedAtMs" to session.obtainedAtMs,
        ),
    )

    /**
     * Returns null instead of throwing on any bad input: wrong JSON, a missing or mistyped field,
     * empty tokens or a non-finite lifetime.
     */
    public fun parseStoredSession(json: String): StoredSession? {
        val root = runCatching { MiniJson.parse(json) }.getOrNull() as? Map<String, Any?> ?: return null
        val tokens = root["tokens"] as? Map<String, Any?> ?: return null
        val accessToken = tokens["accessToken"] as? String ?: return null
        val refreshToken = tokens["refreshToken"] as? String ?: return null
        val expiresInSeconds = (tokens["expiresInSeconds"] as? Number)?.toDouble() ?: return null
        if (accessToken.isEmpty() || refreshToken.isEmpty() || !expiresInSeconds.isFinite()) return null

        val expiresAtMs = (root["expiresAtMs"] as? Number)?.toDouble() ?: return null
        val obtainedAtMs = (root["obtainedAtMs"] as? Number)?.toDouble() ?: return null
        // An absent or null user gives a null user, but a non-object user, or one missing id or
        // username, rejects the whole session.
        val user = when (val rawUser = root["user"]) {
            null -> null
            is Map<*, *> -> {
                val id = rawUser["id"] as? String ?: return null
                val username = rawUser["username"] as? String ?: return null
                AuthUser(id = id, username = username)
            }
            else -> return null
        }

        return StoredSession(
            tokens = AuthTokenPair(
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresInSeconds = expiresInSeconds,
            ),
            user = user,
            expiresAtMs = expiresAtMs,
            obtainedAtMs = obtainedAtMs,
        )
    }

    /**
     * Embeds the JSON as a quoted string argument to setItem, and the try/catch keeps storage
     * errors from escaping the script.
     */
    public fun script(sessionJson: String): String = "(function(){try{localStorage.setItem('$STORAGE_KEY',${MiniJson.quote(sessionJson)});}catch(e){}})();"

    /**
     * Returns true when nothing has been delivered yet (null) or the delivered JSON differs, so an
     * identical session is not injected again.
     */
    public fun shouldInject(deliveredJson: String?, targetJson: String): Boolean = deliveredJson != targetJson
}
