/*
 * Abstracts sending one HTTP request, and AuthClient maps an IOException from it to NETWORK.
 */
package com.aldedex.app.auth

import java.io.IOException

/** Injectable transport boundary. */
public interface AuthTransport {
    @Throws(IOException::class)
    public fun execute(request: HttpRequestData): HttpResponseData
}

public data class HttpRequestData(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String?,
)

public data class HttpResponseData(
    val status: Int,
    val body: String,
)
