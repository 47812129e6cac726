/*
 * Tests UpdateChecker against a local HTTP server from KioskBackend, with the kiosk URL pointed at
 * that server. The download URL resolves against the kiosk URL's origin. check() starts a
 * background check and waits on the executor through drainUpdates, so the callback's result is set
 * before it returns. hostSigners makes the package manager describe the cached download, because
 * the random file is not a readable APK.
 */
package app.suk.machine

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.KioskBackend

/** Against the backend stand-in, stubs/KioskBackend.java, on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The content is 6000 random bytes, so the size and hash checks see new content on every run.
     */
    private val apk = File.createTempFile("suk-next", ".apk").apply { writeBytes(Random.nextBytes(6000)) }
    /**
     * The path where a download of version name 1.0.3 is cached.
     */
    private val cached = File(app.externalCacheDir, "suk-machine-1.0.3.apk")
    private lateinit var backend: HttpServer

    /** Serves [apk] as version 1.0.3 with [code], the kiosk URL pointed at it; returns its origin. */
    private fun serve(code: Int): String {
        // Port 0 lets the system pick a free port. code is the version code the server advertises.
        backend = KioskBackend.start(0, apk.toPath(), code, "1.0.3")
        val origin = "http://127.0.0.1:${backend.address.port}"
        Prefs.setKioskUrl(app, "$origin/machine")
        return origin
    }

    @After
    fun stop() {
        // The guard covers a test that failed before serve() ran.
        if (::backend.isInitialized) backend.stop(0)
        apk.delete()
    }

    private fun check(): UpdateChecker.UpdateInfo? {
        var result: UpdateChecker.UpdateInfo? = null
        // result stays null when there is no update or the check fails.
        UpdateChecker.checkInBackground(app) { result = it }
        drainUpdates()
        return result
    }

    @Test
    fun olderCodeGetsTheServedFileAtMostOnceIn6h() {
        val origin = serve(4)
        assertTrue(UpdateChecker.shouldCheck(app))
        val info = check()!!
        assertEquals("$origin/download/${apk.name}", info.downloadUrl)
        assertEquals(apk.length(), info.size)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha256, info.sha256)
        assertEquals(4, info.latestCode)
        // A completed check records its time, so a second check is not due yet.
        assertFalse(UpdateChecker.shouldCheck(app))
        // Setting the stamp to 6 h + 1 s ago, 21,600,000 + 1000 ms, makes a check due again.
        Prefs.get(app).edit().putLong("last_update_check_at", System.currentTimeMillis() - 6 * 3600_000L - 1000).apply()
        assertTrue(UpdateChecker.shouldCheck(app))
    }

    @Test
    fun anUnreachableBackendIsRetriedAndTheSameCodeIsNoUpdate() {
        serve(3)
        backend.stop(0)
        // A refused connection gives null and records no time, so shouldCheck stays true and the
        // check is retried.
        assertNull(check())
        assertTrue(UpdateChecker.shouldCheck(app))
        // Code 3 equals the installed code: no update, but the check succeeded and is stamped.
        serve(3)
        assertNull(check())
        assertFalse(UpdateChecker.shouldCheck(app))
        // Once the host has installed code 4, the backend is told 4, and its code 4 is no update.
        backend.stop(0)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 4
        serve(4)
        assertNull(check())
    }

    @Test
    fun kioskDownloadsAVerifiedUpdateAndOpensTheInstaller() {
        serve(4)
        // The cached file reads as this app, signed with the same certificate as the installed
        // one.
        hostSigners(app, "1.0.3", "5355")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // No check time is stored, so launching the kiosk starts the check and then the download.
        // drainUpdates waits for both.
        Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        drainUpdates()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a FileProvider content URI with read permission rather than a file
        // path.
        assertEquals("content://app.suk.machine.fileprovider", "${install.data!!.scheme}://${install.data!!.authority}")
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk.readBytes(), cached.readBytes())

        // With the backend gone, the cached file whose size and hash match is installed again.
        val info = check()!!
        // The server is stopped after the check, so the second install can only use the cached
        // file.
        backend.stop(0)
        UpdateChecker.downloadAndInstall(app, info)
        drainUpdates()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aFileThatDoesNotMatchIsDeletedAndNotInstalled() {
        serve(4)
        val info = check()!!
        // Each case breaks one condition: a size one byte too large, a hash that differs, another
        // package name, or a signer other than the installed one.
        val cases = listOf(
            info.copy(size = info.size + 1) to { hostSigners(app, "1.0.3", "5355") },
            info.copy(sha256 = "0".repeat(64)) to { hostSigners(app, "1.0.3", "5355") },
            info to { hostSigners(app, "1.0.3", "5355", packageName = "other.app") },
            info to { hostSigners(app, "1.0.3", "5355", apk = "6f74") },
        )
        for ((bad, host) in cases) {
            host()
            UpdateChecker.downloadAndInstall(app, bad)
            drainUpdates()
            // A rejected file is deleted and no installer is started. This holds for each case in
            // turn.
            assertFalse(cached.exists())
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
