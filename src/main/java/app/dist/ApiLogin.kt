/*
 * Sends the password in a JSON POST to the api-login endpoint and stores it in
 * ViewBindingUtils.password only when the status is 2xx. Any other status is thrown as an
 * exception.
 */
package app.dist

import app.session.ViewBindingUtils
import java.net.HttpURLConnection
import java.net.URL

class ApiLogin(private val password: String) {
    fun login() {
        val conn = URL("${ServerConfig.host}/auth/api-login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Connection", "close")
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000

        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b becomes a\"b.
        val safePassword = password.replace("\\", "\\\\").replace("\"", "\\\"")
        val jsonBody = """{"password":"$safePassword"}"""
        try {
            conn.outputStream.use {
                it.write(jsonBody.toByteArray(Charsets.UTF_8))
                it.flush()
            }
            val code = conn.responseCode
            // Drain the response body; failures while reading it are ignored
            runCatching {
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText() }
            }
            // 401 is checked first so it gets its own message; a 500 instead becomes "Server error
            // (500)".
            if (code == 401) throw Exception("Invalid password")
            if (code !in 200..299) throw Exception("Server error ($code)")
            ViewBindingUtils.password = password
        } finally {
            conn.disconnect()
        }
    }
}
