package app.suk.machine

import android.app.Application
import android.content.Context
import android.util.Log
import android.webkit.WebView

/**
 * Custom Application: enables WebView debugging in DEBUG builds and sets up
 * uncaught-exception logging to Logcat, persisting the last crash to
 * SharedPreferences.
 */
class SukApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Remote Web Inspector — only enabled in DEBUG builds (chrome://inspect)
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // The previous handler is captured before replacement so it can be chained below.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e(TAG, "Uncaught exception on ${t.name}", e)
            // Any failure while saving is swallowed, so the original exception still reaches the
            // previous handler.
            try {
                // Persist last crash time and message
                val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Uses the same file as Prefs, because PREFS matches Prefs.FILE.
                prefs.edit()
                    .putLong("last_crash_at", System.currentTimeMillis())
                    .putString("last_crash_msg", e.message ?: e.javaClass.simpleName)
                    .commit()
            } catch (persistError: Throwable) {
                Log.w(TAG, "Failed to persist crash log", persistError)
            }
            // Passes the exception to the previous handler, if one was set, so the usual crash
            // handling still runs.
            defaultHandler?.uncaughtException(t, e)
        }
    }

    companion object {
        const val TAG = "SukApp"
        const val PREFS = "suk_machine_prefs"
    }
}
