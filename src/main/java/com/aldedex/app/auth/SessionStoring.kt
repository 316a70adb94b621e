/*
 * The storage boundaries of the session: where a session is kept, and the key-value store and
 * text cipher that EncryptedSessionStore builds it from.
 */
package com.aldedex.app.auth

public interface SessionStoring {
    public fun read(): StoredSession?
    public fun write(session: StoredSession)
    public fun clear()
}

public interface StringKeyValueStore {
    public fun get(key: String): String?
    public fun put(key: String, value: String)
    public fun remove(key: String)
}

/** decrypt throws when the blob was not made by encrypt with the same key. */
public interface TextCipher {
    public fun encrypt(text: String): String
    public fun decrypt(blob: String): String
}
