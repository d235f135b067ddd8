/*
 * Runs one update check in the background through WorkManager, and supplies a silent, ongoing
 * notification for the times when the work must run in the foreground.
 */
package vn.zalnono.update

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import vn.zalnono.App

class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        Updater.checkNow(applicationContext)
        // Success is reported whenever checkNow returns, so WorkManager does not retry this run,
        // while an exception thrown by the check fails the work instead.
        return Result.success()
    }

    /**
     * Needed when work runs expedited on older Android; channel App.CH_UPDATE must already exist.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val n = NotificationCompat.Builder(applicationContext, App.CH_UPDATE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Đang kiểm tra cập nhật Công tắc Bluetooth")
            .setOngoing(true)
            .setSilent(true)
            .build()
        return ForegroundInfo(NOTIF_ID, n)
    }

    private companion object {
        const val NOTIF_ID = 1003
    }
}
