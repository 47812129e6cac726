/*
 * Wraps one private SharedPreferences file that holds the kiosk URL and a configured flag.
 * setKioskUrl writes the trimmed URL and the flag in a single edit, so isConfigured becomes true
 * only after the first save. Reads of a missing or blank URL fall back to the build default.
 */
package app.suk.machine

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed kiosk settings.
 */
object Prefs {
    private const val FILE = "suk_machine_prefs"
    const val KEY_KIOSK_URL = "kiosk_url"
    const val KEY_LAST_LAUNCH_AT = "last_launch_at"
    const val KEY_CONFIGURED = "kiosk_configured"
    const val KEY_DEBUG_MODE = "debug_mode"

    fun get(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getKioskUrl(ctx: Context): String {
        val u = get(ctx).getString(KEY_KIOSK_URL, null)
        return if (u.isNullOrBlank()) BuildConfig.DEFAULT_KIOSK_URL else u
    }

    fun setKioskUrl(ctx: Context, url: String) {
        get(ctx).edit()
            .putString(KEY_KIOSK_URL, url.trim())
            .putBoolean(KEY_CONFIGURED, true)
            .apply()
    }

    fun isConfigured(ctx: Context): Boolean =
        get(ctx).getBoolean(KEY_CONFIGURED, false)

    fun isValidUrl(s: String?): Boolean {
        if (s.isNullOrBlank()) return false
        val u = s.trim()
        return (u.startsWith("http://") || u.startsWith("https://")) && u.length in 8..2000
    }
}
