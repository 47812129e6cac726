/*
 * Robolectric tests that drive the app's screens as a user would. Each screen is launched from an
 * intent, and its views are read by walking its content tree with viewsBelow. The tests click
 * buttons, then check what Prefs saved and which activity was started next.
 * shadowOf(app).nextStartedActivity takes the oldest started intent off the queue, so each call
 * sees the next one, or null when none is left.
 */
package app.suk.machine

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun crashIsStoredAndHandedToThePreviousHandler() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            (app as SukApplication).onCreate()
            val crash = IllegalStateException("boom")
            // The handler is called directly rather than by throwing, so the test thread is not
            // killed.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            val prefs = Prefs.get(app)
            assertEquals("boom", prefs.getString("last_crash_msg", null))
            assertTrue(prefs.getLong("last_crash_at", 0) > 0)
            assertEquals(listOf(crash), handedOn)
        } finally {
            // Restores the runner's handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun launcherSendsToFirstRunUntilConfiguredThenShowsTheKiosk() {
        // With no URL saved, the launch finishes MainActivity straight away.
        assertTrue(launch().isFinishing)
        val setup = shadowOf(app).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, setup.component!!.className)
        assertTrue(setup.getBooleanExtra(ConfigActivity.EXTRA_FIRST_RUN, false))

        configured("http://127.0.0.1:9/machine")
        val web = webOf(launch())
        assertEquals("http://127.0.0.1:9/machine", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertNotNull(shadowOf(web).webViewClient)
    }

    @Test
    fun firstRunRefusesAnEmptyUrlThenSavesItTrimmedAndLaunchesTheKiosk() {
        launch()
        val setup = config(shadowOf(app).nextStartedActivity)
        val url = views<EditText>(setup).single()
        val save = views<Button>(setup).single()
        // What a soft keyboard is told: a text field, so it shows and the URL can be typed.
        assertEquals(InputType.TYPE_CLASS_TEXT, EditorInfo().also { url.onCreateInputConnection(it) }.inputType and InputType.TYPE_MASK_CLASS)

        // An empty URL leaves nothing saved, and only the error text appears.
        url.setText("")
        save.performClick()
        assertTrue("✗ URL 不合法, 必须以 http:// 或 https:// 开头" in texts(setup))
        assertFalse(Prefs.isConfigured(app))

        // The URL has surrounding spaces and must be stored without them.
        url.setText("  http://127.0.0.1:9/machine  ")
        save.performClick()
        assertTrue("✓ 已保存, 即将启动..." in texts(setup))
        assertTrue(Prefs.isConfigured(app))
        assertEquals("http://127.0.0.1:9/machine", Prefs.getKioskUrl(app))
        // The kiosk starts 600 ms after saving: at 599 ms nothing has started, and 1 ms more
        // starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val kiosk = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, kiosk.component!!.className)
        // Only these two flags are compared, so other flags on the intent do not fail the check.
        val task = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(task, kiosk.flags and task)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun maintenanceFromTheKiosksLongPressSavesOnlyWithAPin() {
        configured("http://127.0.0.1:9/old")
        val kiosk = launch()
        // WebView hands long presses to its engine, which Robolectric lacks: the host calls the listener.
        val web = webOf(kiosk)
        shadowOf(web).onLongClickListener.onLongClick(web)
        val maintenance = shadowOf(app).nextStartedActivity
        // Without the first-run extra, ConfigActivity also shows a PIN field, which is the second
        // EditText, and a cancel button, which is the second Button.
        assertFalse(maintenance.hasExtra(ConfigActivity.EXTRA_FIRST_RUN))

        val wrong = saveInMaintenance(maintenance, "http://127.0.0.1:9/new", "000000")
        assertTrue("✗ PIN 错误" in texts(wrong))
        // The PIN field's hint must not reveal the PIN that is accepted below.
        assertFalse("462380" in views<EditText>(wrong)[1].hint)
        views<Button>(wrong)[1].performClick()  // cancel
        assertTrue(wrong.isFinishing && !kiosk.isFinishing)
        assertEquals("http://127.0.0.1:9/old", Prefs.getKioskUrl(app))

        // The same intent builds a fresh ConfigActivity, so the wrong attempt leaves no state
        // behind.
        saveInMaintenance(maintenance, "http://127.0.0.1:9/new", "462380")
        assertEquals("http://127.0.0.1:9/new", Prefs.getKioskUrl(app))
    }

    /**
     * Fills the first two EditTexts in tree order, URL then PIN, and clicks the first Button,
     * which saves. Destructuring throws if fewer than two fields exist. The activity is returned
     * so its texts can be read.
     */
    private fun saveInMaintenance(intent: Intent, url: String, pin: String) = config(intent).also {
        val (urlField, pinField) = views<EditText>(it)
        urlField.setText(url)
        pinField.setText(pin)
        views<Button>(it).first().performClick()
    }

    /**
     * Uses the package's launch intent, as the launcher would, and setup() takes the activity
     * through create, start and resume.
     */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** A saved URL, with the update check done just now, so the kiosk asks no backend. */
    private fun configured(url: String) {
        Prefs.setKioskUrl(app, url)
        Prefs.get(app).edit().putLong("last_update_check_at", System.currentTimeMillis()).apply()
    }

    private fun config(intent: Intent) = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()

    private fun webOf(kiosk: MainActivity) = views<WebView>(kiosk).single()

    private fun texts(activity: Activity) = views<TextView>(activity).map { it.text.toString() }

    /**
     * Views are listed depth-first from android.R.id.content, and the tests' indexes ([1],
     * first()) depend on that order.
     */
    private inline fun <reified T : View> views(activity: Activity): List<T> =
        viewsBelow(activity.findViewById<View>(android.R.id.content)!!).filterIsInstance<T>()
}
