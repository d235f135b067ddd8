package vn.zalnono

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * App as Robolectric starts it. On a phone androidx.startup's InitializationProvider (declared in
 * the manifest) sets WorkManager up before App.onCreate; Robolectric runs no providers, so this
 * does that step, with WorkManager's test driver standing in for the phone's job scheduler.
 */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        super.onCreate()
    }
}

/** Lets the queued update check run, as once the phone has network, and waits for it to end. */
fun runQueuedCheck(app: Context): UUID {
    val wm = WorkManager.getInstance(app)
    val id = wm.getWorkInfosForUniqueWork("bt-cap-nhat-ngay").get().first { !it.state.isFinished }.id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    for (i in 0 until 300) {
        if (wm.getWorkInfoById(id).get()!!.state.isFinished) break
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return id
}
