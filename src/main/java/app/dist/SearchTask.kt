/*
 * The text is read only after the 300 ms suspension, so a job that is cancelled during the delay
 * never calls loadApks.
 */
package app.dist

import android.text.Editable
import kotlinx.coroutines.delay
import sh.ant.dist.MainActivity

/** One search after an edit: waits briefly, so that a newer edit can cancel it, then reloads. */
class SearchTask(private val activity: MainActivity, private val editable: Editable) {
    suspend fun run() {
        delay(300)
        activity.loadApks(editable.toString())
    }
}
