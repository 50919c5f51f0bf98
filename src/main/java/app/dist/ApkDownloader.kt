/*
 * Fetches a release's app file into an "apks" folder under the cache directory and reports percent
 * progress while streaming. A cached copy is reused when its length matches the release's
 * fileSize. A failed or short download has its partial file deleted before the error is rethrown.
 */
package app.dist

import app.progress.ProgressListener
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class ApkDownloader(
    private val cacheDir: File,
    private val release: Release,
    private val progress: ProgressListener,
) {
    fun download(): File {
        val dir = File(cacheDir, "apks").also { it.mkdirs() }
        // Package, version and release ID together give each release its own cache file.
        val apkFile = File(dir, "${release.packageName}-${release.versionName}-${release.releaseId}.apk")
        val expectedSize = release.fileSize
        if (apkFile.exists() && expectedSize > 0 && apkFile.length() == expectedSize) {
            apkFile.setLastModified(System.currentTimeMillis())
            progress.onProgress(100)
            return apkFile
        } else if (apkFile.exists()) {
            // A file of the wrong length is discarded and fetched again. When fileSize is 0 or
            // less, any existing file is discarded, because its length cannot be checked.
            apkFile.delete()
        }

        val ext = if (release.platform == "android") "apk" else "ipa"
        val conn = URL("${ServerConfig.host}/get/${release.releaseId}/app.$ext").openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000

        try {
            // Falls back to Content-Length when fileSize is unknown; if that is also -1, no
            // progress is reported.
            val totalBytes = if (expectedSize > 0) expectedSize else conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        if (totalBytes > 0) {
                            // Multiplying before dividing keeps integer precision: 512 of 2048
                            // bytes gives 51200 / 2048 = 25.
                            progress.onProgress(((downloaded * 100) / totalBytes).toInt())
                        }
                    }
                    output.flush()
                }
            }
            // Verify downloaded size matches expected size
            if (expectedSize > 0 && apkFile.length() != expectedSize) {
                val actualSize = apkFile.length()
                apkFile.delete()
                throw Exception("Download truncated (${actualSize}/${expectedSize} bytes)")
            }
        } catch (t: Throwable) {
            if (apkFile.exists()) apkFile.delete()
            throw t
        } finally {
            conn.disconnect()
        }
        return apkFile
    }
}
