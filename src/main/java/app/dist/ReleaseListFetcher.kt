/*
 * Builds the releases query URL, sends the stored view password as a header, and maps each entry
 * of the "releases" JSON array through ViewBindingUtils.toRelease.
 */
package app.dist

import app.session.ViewBindingUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ReleaseListFetcher(
    private val query: String?,
    private val platform: String?,
) {
    fun fetch(): List<Release> {
        // A non-blank query is form-encoded into q; "my app" becomes q=my+app.
        var path = if (!query.isNullOrBlank()) {
            val encoded = URLEncoder.encode(query, "UTF-8")
            "${ServerConfig.host}/api/releases?limit=100&q=$encoded"
        } else {
            "${ServerConfig.host}/api/releases?limit=100"
        }
        if (!platform.isNullOrBlank()) {
            path += "&platform=$platform"
        }
        val conn = URL(path).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        ViewBindingUtils.password?.let { conn.setRequestProperty("X-View-Password", it) }
        try {
            // A 401 becomes SessionExpiredException so callers can tell it apart. For other error
            // codes, HttpURLConnection throws when inputStream is read.
            if (conn.responseCode == 401) throw SessionExpiredException("Session expired")
            val json = JSONObject(conn.inputStream.bufferedReader().readText())
            val arr = json.getJSONArray("releases")
            val list = mutableListOf<Release>()
            for (i in 0 until arr.length()) {
                list.add(ViewBindingUtils.toRelease(arr.getJSONObject(i)))
            }
            return list
        } finally {
            conn.disconnect()
        }
    }
}
