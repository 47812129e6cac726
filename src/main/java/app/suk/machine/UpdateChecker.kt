/*
 * Checks a server for a newer build of this app, downloads the APK and hands it to the system
 * package installer. A caller first uses shouldCheck to respect the six-hour throttle. It then
 * calls checkInBackground, which yields an UpdateInfo, and passes that UpdateInfo to
 * downloadAndInstall. Both entry points queue work on one shared single-thread executor, so a
 * check and a download never run at the same time. The only persisted state is the last-check
 * timestamp in Prefs, which is written by checkInBackground and read by shouldCheck.
 */
package app.suk.machine

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 自更新检查器。
 *
 * 流程：
 *   1. 调用 checkInBackground() 在后台查询（shouldCheck() 限制 6h 最多查一次）
 *   2. 向后台 /api/version?current_code=N 请求
 *   3. has_update=true → 返回 UpdateInfo（含 downloadUrl）
 *   4. downloadAndInstall() 下载并校验 → 唤起 Package Installer
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"
    private const val PREFS_LAST_CHECK = "last_update_check_at"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L  // 6h

    /**
     * Tasks run one at a time in submission order. Callbacks such as onResult run on this worker
     * thread, not on the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * check only builds this when the server reports an update, so every instance it returns has
     * hasUpdate set to true.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean,
        val mustUpdate: Boolean,
        val latestVersion: String,
        val latestCode: Int,
        val downloadUrl: String,
        val size: Long,
        val sha256: String,
        val notesZh: String,
        val notesEn: String,
    )

    /** 立即返回；在后台线程查询，结果回调给 onResult（可不传）。 */
    fun checkInBackground(ctx: Context, onResult: ((UpdateInfo?) -> Unit)? = null) {
        executor.execute {
            try {
                val info = check(ctx)
                // The timestamp is saved whenever check returns, including a null result for a
                // non-200 reply or no update. Only a thrown exception skips the save.
                Prefs.get(ctx).edit()
                    .putLong(PREFS_LAST_CHECK, System.currentTimeMillis())
                    .apply()
                onResult?.invoke(info)
            } catch (e: Exception) {
                Log.w(TAG, "checkInBackground failed: ${e.message}")
                // Errors reach the caller as null, the same value as "no update".
                onResult?.invoke(null)
            }
        }
    }

    /** 距上次成功检查超过 6h 时返回 true。 */
    fun shouldCheck(ctx: Context): Boolean {
        val prefs = Prefs.get(ctx)
        val lastAt = prefs.getLong(PREFS_LAST_CHECK, 0L)
        // If no check has ever been saved, lastAt is 0 and since equals the current epoch time,
        // which is far above the interval, so this returns true.
        val since = System.currentTimeMillis() - lastAt
        return since > CHECK_INTERVAL_MS
    }

    private fun check(ctx: Context): UpdateInfo? {
        // 后台地址取 kioskUrl 的 origin 部分
        val base = extractOrigin(Prefs.getKioskUrl(ctx))
        // The installed version code is read as a Long and sent as current_code so the server can
        // compare it.
        val currentCode = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        val endpoint = URL("$base/api/version?current_code=$currentCode")
        Log.i(TAG, "Checking update: $endpoint")

        val conn = (endpoint.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "SUK-Machine/${BuildConfig.VERSION_NAME}")
        }
        // A non-200 reply is not treated as an error. It returns null without throwing.
        if (conn.responseCode != 200) {
            Log.w(TAG, "Update check returned ${conn.responseCode}")
            return null
        }

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        // A missing has_update key counts as false.
        if (!json.optBoolean("has_update", false)) {
            Log.i(TAG, "Already up-to-date (code=$currentCode)")
            return null
        }

        val dlUrlStr = json.optString("download_url", "")
        // A relative path such as "/files/x.apk" gets the origin prefixed. Any value starting with
        // "http" is used as it is.
        val downloadUrl = if (dlUrlStr.startsWith("http")) dlUrlStr else "$base$dlUrlStr"

        // If release_notes is missing, an empty object is used, so both notes fall back to empty
        // strings.
        val notes = json.optJSONObject("release_notes") ?: JSONObject()
        return UpdateInfo(
            hasUpdate = true,
            mustUpdate = json.optBoolean("must_update", false),
            latestVersion = json.optString("latest_version", "?"),
            latestCode = json.optInt("latest_version_code", 0),
            downloadUrl = downloadUrl,
            size = json.optLong("size", 0),
            sha256 = json.optString("sha256", ""),
            notesZh = notes.optString("zh", ""),
            notesEn = notes.optString("en", ""),
        )
    }

    /** 从 kioskUrl 提出 scheme://host[:port] 的基础地址。 */
    private fun extractOrigin(kioskUrl: String): String {
        return try {
            val u = URL(kioskUrl)
            val portSuffix = if (u.port == -1 || u.port == u.defaultPort) "" else ":${u.port}"
            "${u.protocol}://${u.host}$portSuffix"
        } catch (e: Exception) {
            "https://kiosk.example"
        }
    }

    /**
     * 下载 APK 并触发系统安装器。
     * 失败只写 log，不抛异常。
     */
    fun downloadAndInstall(ctx: Context, info: UpdateInfo) {
        executor.execute {
            try {
                // The file is named by latestVersion, so a repeated request for the same version
                // finds the earlier download.
                val outFile = File(ctx.externalCacheDir, "suk-machine-${info.latestVersion}.apk")
                // 已缓存且大小、SHA-256 一致 → 直装免下载
                if (outFile.exists() && outFile.length() == info.size && verifySha256(outFile, info.sha256)) {
                    Log.i(TAG, "APK already cached & verified, installing")
                    install(ctx, outFile)
                    return@execute
                }
                // Removes any stale or partial copy so the new download starts from an empty file.
                outFile.delete()

                Log.i(TAG, "Downloading ${info.downloadUrl} -> ${outFile.absolutePath}")
                val conn = (URL(info.downloadUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 30_000
                }
                conn.inputStream.use { input ->
                    FileOutputStream(outFile).use { output -> input.copyTo(output) }
                }

                // A size of 0 means the server gave no size, so this check is skipped.
                if (info.size > 0 && outFile.length() != info.size) {
                    Log.e(TAG, "Size mismatch: expected ${info.size}, got ${outFile.length()}")
                    outFile.delete()
                    return@execute
                }

                // The file is deleted on a mismatch so the cached-copy shortcut cannot pick it up
                // later.
                if (info.sha256.isNotEmpty() && !verifySha256(outFile, info.sha256)) {
                    Log.e(TAG, "SHA-256 mismatch, deleting")
                    outFile.delete()
                    return@execute
                }

                Log.i(TAG, "Download verified, launching installer")
                install(ctx, outFile)
            } catch (e: Exception) {
                // Every failure ends here with only a log entry, and the caller gets no result.
                Log.e(TAG, "Download failed", e)
            }
        }
    }

    private fun verifySha256(file: File, expected: String): Boolean {
        // A blank expected hash counts as a match.
        if (expected.isBlank()) return true
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { s ->
            val buf = ByteArray(8192)
            var n = s.read(buf)
            while (n > 0) {
                md.update(buf, 0, n)
                n = s.read(buf)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters. The comparison ignores
        // case, so an uppercase expected value also matches.
        val actual = md.digest().joinToString("") { "%02x".format(it) }
        val ok = actual.equals(expected, ignoreCase = true)
        if (!ok) Log.w(TAG, "SHA-256 expected=$expected actual=$actual")
        return ok
    }

    /** APK 的包名与签名证书须与当前已安装应用一致（允许签名轮换）。 */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(ctx: Context, file: File): Boolean {
        val pm = ctx.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
                if (archive.packageName != ctx.packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                // With a single signer, the archive's full certificate history is used, so an APK
                // signed with a rotated key still lists the older certificate the installed app
                // carries.
                val archiveKnown: Array<Signature> = (if (archiveInfo.hasMultipleSigners())
                    archiveInfo.apkContentsSigners else archiveInfo.signingCertificateHistory) ?: return false
                val installedInfo = pm.getPackageInfo(ctx.packageName, flags).signingInfo ?: return false
                val installedCurrent = installedInfo.apkContentsSigners ?: return false
                // Every signer of the installed app must appear in the archive's list. An empty
                // installed list fails.
                installedCurrent.isNotEmpty() && installedCurrent.all { it in archiveKnown }
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
                if (archive.packageName != ctx.packageName) return false
                val archiveSigs = archive.signatures?.toSet() ?: return false
                val installedSigs = pm.getPackageInfo(ctx.packageName, flags).signatures?.toSet() ?: return false
                // Before Android P, the two signature sets must be exactly equal.
                installedSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (e: Exception) {
            Log.w(TAG, "Signer check failed: ${e.message}")
            false
        }
    }

    private fun install(ctx: Context, file: File) {
        if (!isSignedLikeInstalledApp(ctx, file)) {
            Log.e(TAG, "APK package or signer does not match installed app, deleting")
            // A rejected APK is deleted, so the next attempt downloads it again.
            file.delete()
            return
        }
        // The authority must match a FileProvider declared for this package. If it does not,
        // getUriForFile throws, and the exception is caught in downloadAndInstall.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK allows starting the installer from a context that is not an Activity. The
            // read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}
