/*
 * Persists one encrypted session through a key-value store and a cipher, reusing the web handoff
 * JSON format.
 */
package com.aldedex.app.auth

/**
 * Stores the session as encrypted JSON under a single key. Entries that cannot be decrypted
 * or parsed are removed on read.
 */
public class EncryptedSessionStore(
    private val kv: StringKeyValueStore,
    private val cipher: TextCipher,
) : SessionStoring {
    private companion object {
        const val KEY = "session.v1.ct"
    }

    override fun read(): StoredSession? {
        val blob = kv.get(KEY) ?: return null
        // runCatching turns a cipher failure into null, so it reaches the removal below instead of
        // throwing.
        val plaintext = runCatching { cipher.decrypt(blob) }.getOrNull()
        val parsed = plaintext?.let(AuthSessionWebHandoff::parseStoredSession)
        if (parsed == null) kv.remove(KEY)
        return parsed
    }

    override fun write(session: StoredSession) {
        // Writes the same JSON that read parses, encrypted, under the single key.
        kv.put(KEY, cipher.encrypt(AuthSessionWebHandoff.sessionJson(session)))
    }

    override fun clear() = kv.remove(KEY)
}
