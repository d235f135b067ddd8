package vn.zalnono

import android.app.NotificationManager
import android.os.UserManager
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.zalnono.update.Updater

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val notifications = app.getSystemService(NotificationManager::class.java)

    private fun queued(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().size

    @Test
    fun mainSpaceCreatesChannelAndSchedulesChecks() {
        assertNotNull(notifications.getNotificationChannel(App.CH_UPDATE))
        assertEquals(1, queued("bt-cap-nhat-dinh-ky"))
        assertEquals(1, queued("bt-cap-nhat-ngay"))
    }

    @Test
    fun openingAgainWithinTenMinutesQueuesNoSecondCheck() {
        val wm = WorkManager.getInstance(app)
        val first = runQueuedCheck(app)
        Updater.init(app)
        assertEquals(first, wm.getWorkInfosForUniqueWork("bt-cap-nhat-ngay").get().single().id)
    }

    @Test
    fun secondSpaceCreatesChannelButSchedulesNothing() {
        notifications.deleteNotificationChannel(App.CH_UPDATE)
        shadowOf(app.getSystemService(UserManager::class.java)).setIsSystemUser(false)
        app.onCreate()   // the app starting in the second Space
        assertNotNull(notifications.getNotificationChannel(App.CH_UPDATE))
        assertEquals(0, queued("bt-cap-nhat-dinh-ky") + queued("bt-cap-nhat-ngay"))
    }
}
