package vn.zalnono

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.widget.doAfterTextChanged
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import vn.zalnono.update.Updater

/**
 * Màn hình chính: ba tùy chọn mà GuardService đọc và phần cập nhật. Mở màn
 * hình là chạy GuardService.
 */
class MainActivity : Activity() {

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        GuardService.start(this)

        // Android 12+: bật/tắt Bluetooth cần quyền BLUETOOTH_CONNECT lúc chạy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }

        val prefs = getSharedPreferences(GuardService.PREFS, MODE_PRIVATE)
        // Lưu rồi báo GuardService tính lại ngay
        fun save(change: SharedPreferences.Editor.() -> Unit) {
            prefs.edit(action = change)
            GuardService.reload(this)
        }

        findViewById<CheckBox>(R.id.auto_off).apply {
            isChecked = prefs.getBoolean(GuardService.KEY_AUTO_OFF, true)
            setOnCheckedChangeListener { _, on -> save { putBoolean(GuardService.KEY_AUTO_OFF, on) } }
        }
        findViewById<CheckBox>(R.id.space_switch).apply {
            isChecked = prefs.getBoolean(GuardService.KEY_SPACE_SWITCH, true)
            setOnCheckedChangeListener { _, on -> save { putBoolean(GuardService.KEY_SPACE_SWITCH, on) } }
        }
        findViewById<EditText>(R.id.idle_min).apply {
            setText(prefs.getInt(GuardService.KEY_IDLE_MIN, 3).toString())
            doAfterTextChanged { text ->
                val min = text?.toString()?.toIntOrNull()
                // Trống hoặc 0 phút: không lưu, giữ giá trị cũ
                if (min == null || min <= 0) error = "Nhập số phút lớn hơn 0"
                else save { putInt(GuardService.KEY_IDLE_MIN, min) }
            }
        }

        findViewById<TextView>(R.id.version).text = "Phiên bản ${BuildConfig.VERSION_NAME}"
        val status = findViewById<TextView>(R.id.status)
        val lastCheck = findViewById<TextView>(R.id.last_check)
        scope.launch { Updater.status.collect { status.text = it } }
        scope.launch {
            Updater.lastCheck.collect {
                lastCheck.text = "Lần kiểm tra gần nhất: " +
                    if (it == 0L) "chưa kiểm tra" else DateFormat.getDateTimeInstance().format(Date(it))
            }
        }
        findViewById<Button>(R.id.check_now).setOnClickListener { Updater.requestCheckNow(this) }
    }

    override fun onStart() {
        super.onStart()
        visible = true
    }

    override fun onStop() {
        visible = false
        super.onStop()
        // Bản cập nhật đã tải nhưng hoãn vì màn hình đang mở: đóng màn hình thì cài
        if (Updater.status.value.startsWith("Đã tải sẵn")) Updater.requestCheckNow(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** true khi màn hình đang hiện; Updater đọc để hoãn cài đặt. */
        @Volatile
        var visible = false
    }
}
