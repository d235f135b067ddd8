package vn.zalnono

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun mainSpaceCreatesChannelAndSchedulesCheck() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CH_UPDATE))
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bt-cap-nhat-dinh-ky").get()
        assertEquals(1, infos.size)
    }
}
