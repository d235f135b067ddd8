package vn.zalnono.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import vn.zalnono.BuildConfig
import vn.zalnono.MainActivity

/**
 * Tự cập nhật: dò manifest (định kỳ qua WorkManager hoặc hẹn ngay), tải apk,
 * kiểm băm và chữ ký rồi cài. Manifest mang versionCode, versionName, file,
 * sha256 và danh sách mirror dự phòng. Build thử (không có địa chỉ cập nhật)
 * thì không tự cập nhật.
 */
object Updater {

    private const val TAG = "Updater"
    private const val WORK_PERIODIC = "bt-cap-nhat-dinh-ky"
    private const val WORK_NOW = "bt-cap-nhat-ngay"

    const val ACTION_INSTALL_RESULT = "vn.zalnono.KET_QUA_CAI_DAT"
    const val NOTIF_ID = 1002

    private const val MSG_DISABLED = "Bản này không tự cập nhật (được build thử, không qua phát hành)."
    private const val MSG_NO_BASE = "Chưa có địa chỉ cập nhật"
    private const val MSG_LATEST = "Đang dùng bản mới nhất."

    private const val PREFS = "cap_nhat"
    private const val K_MIRRORS = "mirrors"        // mirror từ manifest mới nhất
    private const val K_LAST_CHECK = "lastCheck"
    private const val K_LAST_REQUEST = "lastRequest"

    // Trạng thái kiểm tra hiện ra ở tab Cập nhật
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    // Lần kiểm tra gần nhất (ms) — 0 = chưa kiểm tra lần nào
    private val _lastCheck = MutableStateFlow(0L)
    val lastCheck: StateFlow<Long> = _lastCheck.asStateFlow()

    // Một lần dò chạy một lúc: mở app liền 2 lần không kiểm tra chồng
    private val mutex = Mutex()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    val enabled: Boolean get() = BuildConfig.UPDATE_BASES.isNotBlank()

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun setStatus(text: String) {
        _status.value = text
    }

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        _lastCheck.value = prefs(app).getLong(K_LAST_CHECK, 0)
        // lastCheck is still loaded above, so the UI can show it even when no work is scheduled.
        if (!enabled) return  // build thử: không gây giao thông
        // KEEP: lượt định kỳ để nguyên qua các lần mở app
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            WORK_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS)
                .setConstraints(connected())
                .build()
        )
        // Mở app sau hơn cửa sổ 10 phút → dò ngay (chạy khi có mạng)
        requestCheckNow(app, 10 * 60 * 1000L)
    }

    /**
     * Hẹn dò cập nhật ngay. [minIntervalMs] > 0: bỏ qua nếu vừa dò trong khoảng
     * đó (mở app liền 2 lần không dò chồng). Mạng chưa sẵn thì WorkManager chờ.
     */
    fun requestCheckNow(ctx: Context, minIntervalMs: Long = 0L) {
        if (!enabled) return
        val app = ctx.applicationContext
        val now = System.currentTimeMillis()
        val prefs = prefs(app)
        val gap = now - prefs.getLong(K_LAST_REQUEST, 0)
        // A negative gap (clock moved back) falls outside the range and never suppresses the
        // request. With a 10-minute window, a request 200000 ms after the last one is dropped, but
        // one 700000 ms after goes ahead. A zero interval always enqueues.
        if (minIntervalMs > 0 && gap in 0 until minIntervalMs) return
        // Stamped before enqueuing, so the window counts requests made, not checks finished.
        prefs.edit { putLong(K_LAST_REQUEST, now) }
        val req = OneTimeWorkRequestBuilder<UpdateWorker>()
            .setConstraints(connected())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // An app-open request keeps any pending one instead of stacking. An explicit request
        // appends after a running check, or replaces a chain that failed or was cancelled.
        val policy = if (minIntervalMs > 0)
            ExistingWorkPolicy.KEEP
        else
            ExistingWorkPolicy.APPEND_OR_REPLACE
        WorkManager.getInstance(app).enqueueUniqueWork(WORK_NOW, policy, req)
    }

    /** Dò cập nhật ngay (chạy trên IO). */
    suspend fun checkNow(ctx: Context) {
        val app = ctx.applicationContext
        if (!enabled) {
            _status.value = MSG_DISABLED
            return
        }
        withContext(Dispatchers.IO) {
            // Runs serialized so two workers never write the same download.tmp at once.
            mutex.withLock {
                try {
                    // The try's value becomes the status text; the finally block's value is
                    // ignored.
                    doCheck(app)
                } catch (e: CancellationException) {
                    _status.value = ""
                    throw e
                } catch (e: Throwable) {
                    Log.i(TAG, "check failed", e)
                    "Không kiểm tra được cập nhật: ${e.message ?: e.javaClass.simpleName}"
                } finally {
                    // Cả lỗi lẫn bị huỷ đều tính là đã dò
                    _lastCheck.value = System.currentTimeMillis()
                        .also { prefs(app).edit { putLong(K_LAST_CHECK, it) } }
                }.also { _status.value = it }
            }
        }
    }

    private fun bases(ctx: Context): List<String> =
        UpdateUrls.bases(BuildConfig.UPDATE_BASES, prefs(ctx).getString(K_MIRRORS, "") ?: "")

    private suspend fun doCheck(app: Context): String {
        var lastError: Throwable? = null
        for (base in bases(app)) {
            val m = try {
                fetchManifest(app, base)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                // Địa chỉ lỗi không dừng việc dò: thử địa chỉ kế tiếp
                lastError = e
                Log.i(TAG, "${UpdateUrls.manifestUrl(base, BuildConfig.UPDATE_PATH, 0)}: ${e.message}")
                continue
            }

            // Equal versionCode also counts as up to date.
            if (m.code <= installedVersion(app)) {
                // Đã ở bản mới nhất → xoá các tệp tải về còn sót
                File(app.filesDir, "updates").listFiles()?.forEach { it.delete() }
                return MSG_LATEST
            }

            val apk = try {
                obtainApk(app, base, m)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                lastError = e
                continue
            }
            return installOrDefer(app, apk, m)
        }
        // With no bases at all, MSG_NO_BASE is thrown, and checkNow turns it into a failure
        // message.
        throw lastError ?: IllegalStateException(MSG_NO_BASE)
    }

    private class Manifest(
        val code: Long,
        val name: String,
        val file: String,
        val sha256: String
    )

    private fun fetchManifest(app: Context, base: String): Manifest {
        val json = JSONObject(httpGet(UpdateUrls.manifestUrl(base, BuildConfig.UPDATE_PATH, System.currentTimeMillis())) {
            it.string()
        })
        // Lưu danh sách mirror từ manifest
        saveMirrors(app, json)
        val code = json.getLong("versionCode")
        return Manifest(
            code = code,
            name = json.optString("versionName", "").ifBlank { code.toString() },
            file = UpdateUrls.fileName(json.optString("file", "")),
            sha256 = json.optString("sha256", "")
        )
    }

    private fun saveMirrors(app: Context, json: JSONObject) {
        val arr = json.optJSONArray("mirrors") ?: return
        // Missing or null entries are dropped.
        val list = (0 until arr.length()).mapNotNull { arr.optString(it, null) }
        val stored = UpdateUrls.mirrorsToStore(list)
        // An empty result keeps the mirrors stored earlier.
        if (stored.isNotEmpty()) prefs(app).edit { putString(K_MIRRORS, stored) }
    }

    /**
     * apk đúng versionCode này đã có → dùng luôn. Không thì xoá các tệp cũ, tải
     * lần lượt từ từng địa chỉ, kiểm băm và chữ ký rồi mới giữ lại.
     */
    private suspend fun obtainApk(app: Context, source: String, m: Manifest): File {
        val dir = File(app.filesDir, "updates").apply { mkdirs() }
        val apk = File(dir, "CongTacBluetooth-${m.code}.apk")
        // Only a file that passed both checks ever gets this name, so it is reused without hashing
        // again.
        if (apk.isFile && apk.length() > 0) return apk
        // This also clears older versions and any leftover download.tmp.
        dir.listFiles()?.forEach { it.delete() }
        _status.value = "Đang tải bản cập nhật ${m.name}…"
        val tmp = File(dir, "download.tmp")
        // Địa chỉ đã trả manifest trước, mirror là dự phòng sau
        val candidates = (listOf(source) + bases(app)).distinct()
        var lastError: Throwable? = null
        for (base in candidates) {
            val url = UpdateUrls.apkUrl(base, BuildConfig.UPDATE_PATH, m.file)
            try {
                download(url, tmp)
                // Order matters: hash, then signer, then rename. The versioned name exists only
                // after both checks pass.
                if (!UpdateUrls.shaMatches(m.sha256, UpdateUrls.sha256Hex(tmp))) {
                    throw IllegalStateException("Tệp cập nhật bị lỗi (sai mã kiểm tra)")
                }
                if (!sameSigner(app, tmp)) {
                    throw IllegalStateException("Tệp cập nhật không đúng chữ ký của ứng dụng")
                }
                if (!tmp.renameTo(apk)) throw IllegalStateException("Không lưu được tệp cập nhật")
                return apk
            } catch (ce: CancellationException) {
                // A partial download is removed before the cancel propagates.
                tmp.delete()
                throw ce
            } catch (e: Throwable) {
                lastError = e
                Log.i(TAG, "$url: ${e.message}")
                tmp.delete()
            }
        }
        throw lastError ?: IllegalStateException(MSG_NO_BASE)
    }

    /** Trả thông điệp trạng thái. Màn hình ứng dụng đang mở → hoãn, đợi đóng mới cài. */
    private fun installOrDefer(app: Context, apk: File, m: Manifest): String {
        // The verified apk stays cached, so a later check installs it without downloading.
        if (MainActivity.visible) {
            return "Đã tải sẵn bản ${m.name}. Sẽ tự cài khi đóng màn hình này."
        }
        _status.value = "Đang cài bản ${m.name}…"
        install(app, apk)
        return "Đang cài bản ${m.name}…"
    }

    /** Cài apk qua PackageInstaller; kết quả báo về InstallReceiver. */
    private fun install(app: Context, apk: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            setSize(apk.length())
            // Android 12+: xin cài mà không cần người dùng xác nhận
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Below API 31 the system may still ask the user to confirm.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                val intent = Intent(app, InstallReceiver::class.java).setAction(ACTION_INSTALL_RESULT)
                // Mutable because the installer adds its status extras to this intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                // sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT never overwrites another session's.
                val pending = PendingIntent.getBroadcast(app, sessionId, intent, flags)
                session.commit(pending.intentSender)
            }
        } catch (t: Throwable) {
            // The session is abandoned so it is not left open. runCatching keeps the original
            // error as the one rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw t
        }
    }

    /** Tải file cập nhật từ [url] vào [dest]. */
    private suspend fun download(url: String, dest: File) {
        // Captured here because the httpGet lambda is not suspending. ensureActive then stops the
        // copy between 8 KiB chunks by throwing CancellationException.
        val ctx = coroutineContext
        httpGet(url) { body ->
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        ctx.ensureActive()
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                    }
                }
            }
        }
    }

    /**
     * GET + đọc thân (đóng response sau khi [read] xong). Lỗi mạng và HTTP
     * không-2xx đều ném như nhau, để vòng lặp mirror ở trên gom chung.
     */
    private fun <T : Any> httpGet(url: String, read: (ResponseBody) -> T): T {
        val req = Request.Builder().url(url)
            .header("User-Agent", "CongTacBluetooth-Updater")
            .header("Cache-Control", "no-cache")
            .build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // A missing body counts as a failure, just like a non-2xx code.
            return read(r.body ?: throw IOException("HTTP ${r.code}"))
        }
    }

    private fun connected() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    private fun installedVersion(app: Context): Long =
        app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode

    /**
     * Signing certificates are tried first, and legacy signatures only when that yields null. If
     * both yield null, the result is treated as a mismatch.
     */
    private fun sameSigner(app: Context, apk: File): Boolean =
        sameSigner(app, apk, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: sameSigner(app, apk, @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
            ?: false

    /**
     * true: cùng chủ chữ ký · false: khác chủ hoặc sai tên gói · null: API này không đọc được.
     */
    private fun sameSigner(app: Context, apk: File, flag: Int): Boolean? {
        val pm = app.packageManager
        val downloaded = archiveInfo(pm, apk, flag) ?: return null
        // Returns false, not null, so the legacy-flag fallback does not run for a foreign package.
        if (downloaded.packageName != app.packageName) return false
        val downloadedSigners = signerSet(downloaded, flag)
        // An empty set means this flag gave nothing usable, so null lets the other flag be tried.
        if (downloadedSigners.isEmpty()) return null
        val installed = installedInfo(pm, app.packageName, flag)
        val installedSigners = signerSet(installed, flag)
        if (installedSigners.isEmpty()) return null
        // Set equality: every signer must match, and order is ignored.
        return downloadedSigners == installedSigners
    }

    private fun archiveInfo(pm: PackageManager, apk: File, flag: Int): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(flag.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.path, flag)
        }

    private fun installedInfo(pm: PackageManager, pkg: String, flag: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(flag.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, flag)
        }

    private fun signerSet(info: PackageInfo, flag: Int): Set<String> {
        val signers: Array<Signature>? = if (flag == PackageManager.GET_SIGNING_CERTIFICATES) {
            info.signingInfo?.let {
                // With one signer, the whole rotation history is compared; with several, only the
                // current signers.
                if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        // Each certificate is reduced to a SHA-256 hex string, so the comparison is by value.
        return signers.orEmpty().filterNotNull().map { sig ->
            UpdateUrls.sha256Hex(sig.toByteArray())
        }.toSet()
    }
}
