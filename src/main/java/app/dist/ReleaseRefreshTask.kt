/*
 * Reloads the release list for the activity's query and platform filter while the swipe-refresh
 * spinner shows, then updates the adapter, subtitle and empty-state views. An expired session
 * clears the stored password from memory and preferences and restarts at the login screen. Other
 * failures show a toast.
 */
package app.dist

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.actions.IndexedRunnable
import app.session.ViewBindingUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.ant.dist.LoginActivity
import sh.ant.dist.MainActivity

class ReleaseRefreshTask(private val activity: MainActivity, private val query: String?) {
    suspend fun run() {
        // Set before the fetch and cleared in finally, so the spinner stops on success, failure or
        // cancellation.
        activity.binding.swipeRefresh.isRefreshing = true
        try {
            val releases = withContext(Dispatchers.IO) { ReleaseListFetcher(query, activity.currentFilter).fetch() }
            activity.adapter.submitList(releases, IndexedRunnable(11, activity))
            // A count of 1 gives "1 release", while 0 or 3 give "0 releases" or "3 releases".
            activity.binding.toolbar.subtitle = "${releases.size} release${if (releases.size != 1) "s" else ""}"
            activity.binding.emptyView.visibility = if (releases.isEmpty()) View.VISIBLE else View.GONE
            activity.binding.releaseList.visibility = if (releases.isNotEmpty()) View.VISIBLE else View.GONE
        } catch (e: SessionExpiredException) {
            ViewBindingUtils.password = null
            activity.getSharedPreferences("dist_ant", Context.MODE_PRIVATE).edit().remove("view_password").apply()
            // The new-task and clear-task flags drop the existing task, so Back does not return to
            // the list.
            activity.startActivity(Intent(activity, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(activity, "Failed to load: ${e.message}", Toast.LENGTH_SHORT).show()
            activity.binding.toolbar.subtitle = "Error loading releases"
        } finally {
            activity.binding.swipeRefresh.isRefreshing = false
        }
    }
}
