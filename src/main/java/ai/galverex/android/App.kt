/*
 * Keeps the running Application as a static context, assigned in onCreate before other use.
 */
package ai.galverex.android

import android.app.Application
import android.content.Context

class App : Application() {
    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
    }
}
