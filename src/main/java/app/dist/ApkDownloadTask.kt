package app.dist

import androidx.emoji2.text.j_2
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
                activity.binding.root.post(j_2(activity, release, apk, 1))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                activity.binding.root.post(j_2(activity, release, e, 2))
            }
        } finally {
            activity.downloadJobs.remove(release.releaseId)
        }
    }
}
