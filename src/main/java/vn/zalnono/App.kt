package vn.zalnono

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.UserManager
import vn.zalnono.update.Updater

/**
 * Application chạy trong CẢ hai Space. Chỉ tạo notification channel; việc
 * kiểm tra bản cập nhật chỉ làm ở Space chính.
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // Channel cho thông báo cập nhật
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH_UPDATE, "Cập nhật ứng dụng", NotificationManager.IMPORTANCE_DEFAULT)
        )

        // Only the system user (main Space) calls Updater.init. The notification channel above is
        // still created in every Space, since Application runs in both.
        if (getSystemService(UserManager::class.java).isSystemUser) {
            Updater.init(this)
        }
    }

    companion object { const val CH_UPDATE = "cap_nhat" }
}
