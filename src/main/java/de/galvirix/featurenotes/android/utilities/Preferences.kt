/*
 * Reads and writes nullable string values in the app's private APP_PREFS SharedPreferences file,
 * keyed by name.
 */
package de.galvirix.featurenotes.android.utilities

import android.content.Context

object Preferences {
    fun getStringPreference(context: Context, name: String): String? {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .getString(name, null)
    }

    /**
     * apply writes asynchronously, and a null value removes the key, so getStringPreference then
     * returns null.
     */
    fun setStringPreference(context: Context, name: String, value: String?) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit()
                .putString(name, value)
                .apply()
    }

}
