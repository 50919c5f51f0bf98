/*
 * Downloads a release on the IO dispatcher, then posts a DownloadResultRunnable to the activity's
 * root view carrying either the file or the exception, so the result is handled on the UI thread.
 */
package app.dist

import app.progress.ProgressListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.ant.dist.MainActivity

class ApkDownloadTask(private val release: Release, private val activity: MainActivity) {
    suspend fun run() {
        try {
            try {
                val apk = withContext(Dispatchers.IO) {
                    ApkDownloader(activity.cacheDir, release, ProgressListener(activity, 1, release)).download()
                }
                activity.binding.root.post(DownloadResultRunnable(activity, release, apk, 1))
            } catch (e: CancellationException) {
                // Cancellation is rethrown instead of being reported as a failed download.
                throw e
            } catch (e: Exception) {
                activity.binding.root.post(DownloadResultRunnable(activity, release, e, 2))
            }
        } finally {
            // Runs on every outcome, cancellation included.
            activity.downloadJobs.remove(release.releaseId)
        }
    }
}
