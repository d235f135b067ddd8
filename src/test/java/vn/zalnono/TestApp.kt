package vn.zalnono

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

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
