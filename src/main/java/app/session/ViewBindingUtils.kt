/*
 * Holds process-wide state in a Kotlin object. password is a mutable static field that the screens
 * read and the tests reset to null. The helpers are @JvmStatic, so Java callers reach them without
 * going through INSTANCE.
 */
package app.session

import android.view.View
import android.view.ViewGroup
import app.dist.Release
import org.json.JSONObject

/**
 * Session state and helpers shared by the screens: the view password in use, the lookup of a
 * binding's views, and the mapping of the server's JSON to [Release].
 */
object ViewBindingUtils {
    @JvmField
    var password: String? = null

    /** Finds the view with [id] below [rootView], not the root itself; null when there is none. */
    @JvmStatic
    fun findChildViewById(rootView: View, id: Int): View? {
        // A root that is not a group has no children, so null is returned at once.
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            // findViewById on each child also checks that child itself, so the first match,
            // searched depth first in child order, wins.
            rootView.getChildAt(i).findViewById<View>(id)?.let { return it }
        }
        return null
    }

    /** appName, uploadedBy and notes may be missing or null; the other fields are required. */
    @JvmStatic
    fun toRelease(json: JSONObject): Release {
        // isNull is true both for a missing key and for a JSON null, so either case yields Kotlin
        // null instead of getString throwing.
        fun optional(key: String) = if (json.isNull(key)) null else json.getString(key)
        // The required keys go through getString, getInt and getLong, which throw JSONException
        // when the key is absent; downloadCount goes through optInt and falls back to 0.
        return Release(
            json.getString("id"),
            json.getString("packageName"),
            optional("appName"),
            json.getString("versionName"),
            json.getInt("versionCode"),
            json.getLong("fileSize"),
            json.getString("platform"),
            optional("uploadedBy"),
            json.getString("createdAt"),
            optional("notes"),
            json.optInt("downloadCount"),
        )
    }
}
