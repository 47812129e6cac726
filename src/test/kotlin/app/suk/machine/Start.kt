package app.suk.machine

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, its host here, as Android starts it: the host creates
 * SukApplication, then the manifest's launcher activity, and this prints what each screen shows and
 * what the app logs. Not a test: surefire runs it only when asked, with
 *   mvn -q test -Dtest=Start [-Dkiosk.url=URL] [-Dupdate.version=NAME]
 * kiosk.url stores the kiosk URL setting first. update.version plays the host's package manager,
 * which Robolectric can't give from a real APK: suk-machine-NAME.apk reads as this app, signed like
 * the installed one.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("kiosk.url")?.let { Prefs.setKioskUrl(app, it) }
        System.getProperty("update.version")?.let { hostSigners(app, it, "5355") }
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val component = intent.component
            if (component == null) {
                println("== Started by the app: $intent")
                break
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("== ${type.simpleName}" + if (activity.isFinishing) " (finished)" else "")
            for (view in viewsBelow(activity.findViewById<View>(android.R.id.content)!!)) {
                when (view) {
                    is WebView -> println("WebView loads ${shadowOf(view).lastLoadedUrl}")
                    is TextView -> println("[${view.javaClass.simpleName}] ${view.text}")
                }
            }
            drainUpdates()
            intent = shadowOf(app).nextStartedActivity
        }
    }
}

/** [view] and every view below it. */
fun viewsBelow(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { viewsBelow(view.getChildAt(it)) } else emptyList()

/** Waits for UpdateChecker's work: the check, then the download that it queues. */
fun drainUpdates() {
    val field = UpdateChecker::class.java.getDeclaredField("executor").apply { isAccessible = true }
    val executor = field.get(null) as ExecutorService
    repeat(2) { executor.submit {}.get() }
}

/**
 * The host's side of UpdateChecker's signer check: the installed app is signed with [installed], and
 * the downloaded suk-machine-[version].apk reads as [packageName], signed with [apk].
 */
fun hostSigners(
    app: Application, version: String, installed: String,
    apk: String = installed, packageName: String = app.packageName,
) {
    fun signedBy(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
    val pm = shadowOf(app.packageManager)
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(installed)
    val file = File(app.externalCacheDir, "suk-machine-$version.apk")
    pm.setPackageArchiveInfo(file.path, PackageInfo().also {
        it.packageName = packageName
        it.signingInfo = signedBy(apk)
    })
}
