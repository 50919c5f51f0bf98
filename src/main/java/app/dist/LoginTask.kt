/*
 * Runs the login off the main thread, saves the accepted password in the "dist_ant" preferences,
 * then runs IndexedRunnable on the UI thread. A failure runs an ErrorRunnable with the exception
 * instead.
 */
package app.dist

import android.content.Context
import app.actions.IndexedRunnable
import app.callbacks.ErrorRunnable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.ant.dist.LoginActivity

class LoginTask(private val password: String, private val activity: LoginActivity) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { ApiLogin(password).login() }
            // Reached only when login() returned without throwing, so a rejected password is never
            // saved.
            activity.getSharedPreferences("dist_ant", Context.MODE_PRIVATE)
                .edit().putString("view_password", password).apply()
            activity.runOnUiThread(IndexedRunnable(10, activity))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.runOnUiThread(ErrorRunnable(activity, 3, e))
        }
    }
}
