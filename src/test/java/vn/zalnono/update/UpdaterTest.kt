package vn.zalnono.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import vn.zalnono.App
import vn.zalnono.MainActivity
import vn.zalnono.R
import vn.zalnono.ShadowMappedApk
import vn.zalnono.runQueuedCheck
import vn.zalnono.stubs.UpdateServer

/** The update job as the app runs it: WorkManager runs UpdateWorker, which runs Updater.checkNow. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMappedApk::class])
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val installer get() = app.packageManager.packageInstaller
    private var server: HttpServer? = null

    @After
    fun stop() { server?.stop(0) }

    /** The app's own packaged manifest and resources, signed (v3) with key [signer]. */
    private fun apk(signer: String): File {
        val ks = File(tmp.root, "$signer.p12")
        if (!ks.exists()) exec(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-keystore", ks.path, "-storepass", "android", "-alias", signer, "-keyalg", "EC", "-dname", "CN=$signer")
        val out = File(tmp.root, "CongTacBluetooth-$signer.apk")
        exec("apksigner", "sign", "--ks", ks.path, "--ks-pass", "pass:android", "--v4-signing-enabled", "false",
            "--out", out.path, "target/resources.ap_")
        return out
    }

    private fun exec(vararg cmd: String) =
        assertEquals(0, ProcessBuilder(*cmd).inheritIO().start().waitFor())

    /** The installed app is signed with [signer]'s key. */
    private fun installedSignedBy(signer: String) {
        val ks = KeyStore.getInstance("PKCS12")
        File(tmp.root, "$signer.p12").inputStream().use { ks.load(it, "android".toCharArray()) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(ks.getCertificate(signer).encoded))
    }

    private fun publish(apk: File, versionCode: Long) {
        server = UpdateServer.start(0, apk, versionCode, "2.0")
        app.getSharedPreferences("cap_nhat", Context.MODE_PRIVATE).edit()
            .putString("mirrors", UpdateServer.base(server)).commit()
    }

    private fun runCheck(): String {
        runQueuedCheck(app)
        return Updater.status.value
    }

    @Test
    fun sameVersionIsUpToDateAfterTheFailingBase() {
        publish(apk("own"), 29945005)
        File(app.filesDir, "updates").mkdirs()
        File(app.filesDir, "updates/CongTacBluetooth-1.apk").writeText("old")
        assertEquals("Đang dùng bản mới nhất.", runCheck())
        assertTrue(File(app.filesDir, "updates").list()!!.isEmpty())
        assertTrue(Updater.lastCheck.value > 0)
    }

    @Test
    fun newerVersionIsInstalledAndItsResultShown() {
        val apk = apk("own")
        installedSignedBy("own")
        publish(apk, 29945006)
        assertEquals("Đang cài bản 2.0…", runCheck())
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        installerReports(session.sessionId, PackageInstaller.STATUS_SUCCESS)
        assertEquals("Đã cài xong bản cập nhật.", Updater.status.value)
    }

    /** What the phone's installer does with the session's status receiver once it is done. */
    private fun installerReports(sessionId: Int, status: Int) {
        val intent = Intent(app, InstallReceiver::class.java).setAction(Updater.ACTION_INSTALL_RESULT)
        PendingIntent.getBroadcast(app, sessionId, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The apk is refused: nothing kept, nothing installed, and the reason logged for that address. */
    private fun assertRefused(reason: String) {
        assertTrue(runCheck().startsWith("Không kiểm tra được cập nhật: "))
        assertTrue(ShadowLog.getLogsForTag("Updater").any { it.msg.endsWith(reason) })
        assertTrue(installer.allSessions.isEmpty())
        assertTrue(File(app.filesDir, "updates").list()!!.isEmpty())
    }

    @Test
    fun foreignSignerIsRefused() {
        apk("own")
        installedSignedBy("own")
        publish(apk("other"), 29945006)
        assertRefused("Tệp cập nhật không đúng chữ ký của ứng dụng")
    }

    @Test
    fun wrongHashIsRefused() {
        val own = apk("own")
        installedSignedBy("own")
        publish(own, 29945006)
        own.appendText("x")
        assertRefused("Tệp cập nhật bị lỗi (sai mã kiểm tra)")
    }

    @Test
    fun noReachableBaseReportsTheFailure() {
        app.getSharedPreferences("cap_nhat", Context.MODE_PRIVATE).edit()
            .putString("mirrors", "http://127.0.0.1:9").commit()
        assertTrue(runCheck().startsWith("Không kiểm tra được cập nhật: "))
    }

    @Test
    fun installWaitsWhileScreenIsShownAndRunsWhenItCloses() {
        val apk = apk("own")
        installedSignedBy("own")
        publish(apk, 29945006)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val deferred = "Đã tải sẵn bản 2.0. Sẽ tự cài khi đóng màn hình này."
        assertEquals(deferred, runCheck())
        assertEquals(deferred, screen.get().findViewById<TextView>(R.id.status).text)
        assertTrue(installer.allSessions.isEmpty())

        screen.pause().stop()
        assertEquals("Đang cài bản 2.0…", runCheck())
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun installerAskingForConfirmationOrFailingIsShown() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        app.sendBroadcast(Intent(app, InstallReceiver::class.java).setAction(Updater.ACTION_INSTALL_RESULT)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Updater.NOTIF_ID)
        assertEquals(App.CH_UPDATE, n.channelId)
        assertEquals(confirm.action, shadowOf(n.contentIntent).savedIntent.action)
        assertEquals("Cần bạn xác nhận để cài bản cập nhật.", Updater.status.value)

        app.sendBroadcast(Intent(app, InstallReceiver::class.java).setAction(Updater.ACTION_INSTALL_RESULT)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "hết chỗ"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Không cài được bản cập nhật: hết chỗ", Updater.status.value)
    }
}
