package app.suk.machine

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Kiosk screen: the configured URL full screen in a WebView.
 * Sends to first-run setup until a URL has been saved; a long press opens the maintenance config.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Prefs.isConfigured(this)) {
            startActivity(Intent(this, ConfigActivity::class.java).apply {
                putExtra(ConfigActivity.EXTRA_FIRST_RUN, true)
            })
            finish()
            return
        }

        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links load in this WebView instead of leaving the kiosk.
            webViewClient = WebViewClient()
            setOnLongClickListener {
                startActivity(Intent(this@MainActivity, ConfigActivity::class.java))
                true
            }
        }
        setContentView(web)
        web.loadUrl(Prefs.getKioskUrl(this))

        if (UpdateChecker.shouldCheck(this)) {
            val app = applicationContext
            UpdateChecker.checkInBackground(app) { info ->
                if (info != null) UpdateChecker.downloadAndInstall(app, info)
            }
        }
    }
}
