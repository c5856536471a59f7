/*
 * Reads a string from the app's default shared preferences, giving the supplied default when the
 * key is absent.
 */
package ai.galverex.android

import android.content.Context
import android.preference.PreferenceManager

class SharedPreferencesHelper(private val context: Context) {
    fun sharedPreferencesLoad(key: String, default: String): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, default)!!
}
