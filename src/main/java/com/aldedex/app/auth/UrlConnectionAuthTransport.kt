/*
 * The default AuthTransport: one request over HttpURLConnection. Error statuses are returned with
 * their body so AuthClient can read the error code; I/O failures surface as IOException.
 */
package com.aldedex.app.auth

import java.net.HttpURLConnection
import java.net.URL

public object UrlConnectionAuthTransport : AuthTransport {
    override fun execute(request: HttpRequestData): HttpResponseData {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (request.body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above carry their body on the error stream, which may be absent.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return HttpResponseData(status = status, body = body)
        } finally {
            connection.disconnect()
        }
    }
}
