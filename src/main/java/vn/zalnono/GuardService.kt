package vn.zalnono

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.util.Log

/**
 * Dịch vụ chạy ở CẢ hai Space; mỗi Space điều khiển adapter Bluetooth riêng
 * của mình.
 *
 * Ba việc:
 *  1. Idle: Bluetooth bật mà không nối thiết bị nào quá N phút thì tự tắt.
 *  2. Khi vào/ra Space (nếu cờ space_switch bật): Space phụ luôn tắt;
 *     Space chính khôi phục trạng thái cũ lưu ở main_bt_on.
 *  3. Giữ cài đặt Bluetooth scanning (BLE scan luôn bật) ở trạng thái tắt.
 */
class GuardService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val handler = Handler(Looper.getMainLooper())
    private val connected = HashSet<String>()
    // Token of the pending disable re-check; dropped once the adapter is off or a device connects.
    private val retryToken = Any()

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground quickly or the
        // system raises an error. Both start and reload use that call.
        startForeground(1, buildNotification())

        registerReceiver(receiver, IntentFilter().apply {
            // Chuyển Space
            addAction(Intent.ACTION_USER_BACKGROUND)   // rời Space
            addAction(Intent.ACTION_USER_FOREGROUND)   // vào Space
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(ACTION_TIMEOUT)
        })

        // Cờ này lưu bền; xóa hạn chót cũ ngay lúc khởi động.
        prefs.edit().putLong(KEY_DEADLINE, 0L).apply()

        // Theo dõi cài đặt BLE scan luôn bật; hễ bị bật lại thì tắt đi.
        contentResolver.registerContentObserver(
            Settings.Global.getUriFor(BLE_SCAN_ALWAYS), false, bleScanObserver
        )
        enforceNoBleScan()

        bindProfiles()
        Log.i(TAG, "started user=${Process.myUserHandle()} main=$isMainSpace")
        evaluate("start")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tùy chọn vừa đổi → bỏ hẹn giờ cũ và tính lại ngay.
        if (intent?.action == ACTION_RELOAD) {
            prefs.edit().putLong(KEY_DEADLINE, 0L).apply()
            handler.removeCallbacks(timeoutMsg)
            alarms.cancel(timeoutIntent)
            evaluate("settings changed")
        }
        return START_STICKY   // bị hệ thống diệt thì dựng lại
    }

    override fun onDestroy() {
        alarms.cancel(timeoutIntent)
        contentResolver.unregisterContentObserver(bleScanObserver)
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(receiver)
        val a = adapter
        if (a != null) profiles.forEach { (p, proxy) -> a.closeProfileProxy(p, proxy) }
        super.onDestroy()
    }

    // ---------------- Rời / Vào Space ----------------

    /**
     * Rời Space chính: nhớ Bluetooth đang bật hay tắt để khôi phục khi quay lại.
     */
    private fun onUserBackground() {
        // Runs only in the main Space with space_switch on. Other Spaces save nothing.
        if (!isMainSpace) return
        if (!prefs.getBoolean(KEY_SPACE_SWITCH, true)) return

        val main = adapter?.isEnabled == true
        prefs.edit().putBoolean(KEY_MAIN_BT_ON, main).apply()
        Log.i(TAG, "main -> background, remembered bt=$main")
    }

    private fun onUserForeground() {
        val a = adapter ?: return

        // With space_switch off, entering a Space only re-checks the idle countdown.
        if (!prefs.getBoolean(KEY_SPACE_SWITCH, true)) {
            evaluate("foreground")
            return
        }

        if (isMainSpace) {
            // Khôi phục trạng thái đã nhớ; chưa nhớ gì thì giữ nguyên hiện tại.
            val want = prefs.getBoolean(KEY_MAIN_BT_ON, a.isEnabled)
            Log.i(TAG, "main -> foreground, restore bt=$want (now=${a.isEnabled})")
            if (want && !a.isEnabled) a.enable()
            if (!want && a.isEnabled) turnOff("restore main")
            evaluate("foreground")
            return
        }

        // Space phụ: luôn tắt Bluetooth khi vào.
        Log.i(TAG, "space2 -> foreground, bt now=${a.isEnabled}, turning off")
        if (a.isEnabled) turnOff("enter space2")
        evaluate("foreground")
    }

    // ---------------- Bắt sự kiện Bluetooth ----------------

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra gives -1, which matches neither branch, so the set is kept
                    // and evaluate still runs.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == BluetoothAdapter.STATE_ON) {
                        // On STATE_ON the set is rebuilt from the profiles, so addresses left from
                        // before the adapter went off don't block the countdown.
                        connected.clear()
                        refreshFromProfiles()
                    }
                    if (state == BluetoothAdapter.STATE_OFF) {
                        connected.clear()
                        handler.removeCallbacksAndMessages(retryToken)
                    }
                    evaluate("state=$state")
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val d = device(intent) ?: return
                    // Only bonded devices count as connected. An ACL link from an unbonded device
                    // still triggers evaluate but doesn't stop the countdown.
                    if (d.bondState == BluetoothDevice.BOND_BONDED) {
                        connected.add(d.address)
                        handler.removeCallbacksAndMessages(retryToken)
                    }
                    evaluate("acl+ ${d.address} bond=${d.bondState}")
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val d = device(intent) ?: return
                    // Removal ignores bond state, and removing an absent address changes nothing.
                    connected.remove(d.address)
                    evaluate("acl- ${d.address}")
                }

                // Chuyển Space
                Intent.ACTION_USER_BACKGROUND -> onUserBackground()
                Intent.ACTION_USER_FOREGROUND -> onUserForeground()

                // Hết giờ chờ.
                ACTION_TIMEOUT -> onTimeout()
            }
        }
    }

    // ---------------- Theo dõi thiết bị qua các profile ----------------

    private val profiles = HashMap<Int, BluetoothProfile>()

    private fun bindProfiles() {
        val a = adapter ?: return
        intArrayOf(
            BluetoothProfile.A2DP,         // âm thanh stereo
            BluetoothProfile.HEADSET,      // âm thanh rảnh tay
            BluetoothProfile.HEARING_AID,  // máy trợ thính
            BluetoothProfile.LE_AUDIO,     // LE Audio
            4,                             // HID host: bàn phím/chuột bluetooth
        ).forEach { p ->
            try {
                a.getProfileProxy(this, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        // Proxies arrive asynchronously, one per profile, and each arrival adds
                        // its devices and re-evaluates. Disconnect only drops the proxy, not
                        // addresses already collected.
                        profiles[profile] = proxy
                        refreshFromProfiles()
                        evaluate("profile $profile")
                    }
                    override fun onServiceDisconnected(profile: Int) { profiles.remove(profile) }
                }, p)
            } catch (e: Exception) {
                // A profile that fails to bind is logged and skipped, and the other profiles still
                // bind.
                Log.w(TAG, "profile $p unavailable: $e")
            }
        }
    }

    private fun refreshFromProfiles() {
        profiles.values.forEach { proxy ->
            try { proxy.connectedDevices.forEach { connected.add(it.address) } }
            catch (e: Exception) { Log.w(TAG, "connectedDevices failed: $e") }
        }
    }

    // ---------------- Tự tắt sau khi rảnh ----------------

    private fun evaluate(why: String) {
        val on = adapter?.isEnabled == true
        // idle_min is in minutes. The default 3 gives 3 * 60_000 = 180_000 ms, logged as 180s.
        val idleMs = prefs.getInt(KEY_IDLE_MIN, 3) * 60_000L

        // Điều kiện tự tắt: Bluetooth đang bật, KHÔNG thiết bị nào nối, và
        // tính năng được bật trong giao diện.
        val shouldCountDown = on && connected.isEmpty() && prefs.getBoolean(KEY_AUTO_OFF, true)

        if (shouldCountDown) {
            // A countdown runs only while the stored deadline is positive. Starting one only when
            // none is pending keeps repeated evaluate calls from pushing the deadline back.
            if (prefs.getLong(KEY_DEADLINE, 0L) <= 0L) {
                val deadline = SystemClock.elapsedRealtime() + idleMs
                prefs.edit().putLong(KEY_DEADLINE, deadline).apply()
                handler.removeCallbacks(timeoutMsg)
                // Both timers share one deadline. The Handler fires while the process runs, and
                // the wakeup alarm also fires from idle. Whichever comes second finds the deadline
                // cleared and returns.
                handler.postDelayed(timeoutMsg, idleMs)
                alarms.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, timeoutIntent
                )
                Log.i(TAG, "[$why] no device connected, auto-off in ${idleMs/1000}s")
            }
        } else {
            if (prefs.getLong(KEY_DEADLINE, 0L) > 0L) {
                Log.i(TAG, "[$why] countdown cancelled (on=$on devices=${connected.size})")
            }
            // Always cleared, even when no countdown was pending. The log above fires only for a
            // real cancel.
            prefs.edit().putLong(KEY_DEADLINE, 0L).apply()
            handler.removeCallbacks(timeoutMsg)
            alarms.cancel(timeoutIntent)
        }
    }

    // Hẹn giờ bằng Handler, chạy song song với alarm.
    private val timeoutMsg = Runnable { onTimeout() }

    private fun onTimeout() {
        // Alarm có thể bắn trễ hoặc đã bị hủy; kiểm tra lại trước khi tắt.
        if (prefs.getLong(KEY_DEADLINE, 0L) <= 0L) return
        // Clear the deadline and both timers first, so the other trigger becomes a no-op.
        prefs.edit().putLong(KEY_DEADLINE, 0L).apply()
        handler.removeCallbacks(timeoutMsg)
        alarms.cancel(timeoutIntent)

        val a = adapter ?: return
        // Re-read the profile proxies before deciding. A device they report as connected keeps
        // Bluetooth on, and evaluate then clears the countdown.
        refreshFromProfiles()
        if (!a.isEnabled || connected.isNotEmpty()) {
            evaluate("timeout-recheck")
            return
        }

        turnOff("idle timeout")
    }

    // ---------------- BLE scanning ----------------

    private val bleScanObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            enforceNoBleScan()
        }
    }

    /**
     * Tắt cài đặt Bluetooth scanning (BLE scan luôn bật) nếu nó đang bật.
     * Cần quyền WRITE_SECURE_SETTINGS; thiếu quyền thì chỉ ghi log.
     */
    private fun enforceNoBleScan() {
        val v = Settings.Global.getInt(contentResolver, BLE_SCAN_ALWAYS, 0)
        if (v != 0) {
            try {
                Settings.Global.putInt(contentResolver, BLE_SCAN_ALWAYS, 0)
                Log.i(TAG, "Bluetooth scanning was on -> turned off")
            } catch (e: SecurityException) {
                Log.w(TAG, "no WRITE_SECURE_SETTINGS, cannot turn off Bluetooth scanning")
            }
        }
    }

    private fun turnOff(why: String, attempt: Int = 1) {
        val a = adapter ?: return
        // The scanning setting is cleared on every attempt, not only when the observer reports a
        // change.
        enforceNoBleScan()

        val ok = a.disable()
        Log.i(TAG, "[$why] disable attempt $attempt -> $ok")
        // Kiểm tra sau 5 giây. Thử tới 3 lần nếu chưa tắt được.
        handler.postDelayed({
            // Attempts run at 0 s, 5 s and 10 s. If the adapter is still not off 5 s after the
            // third, evaluate decides again instead of retrying. Once the adapter has reported off
            // or a bonded device has connected, the check is dropped, so a user who turns
            // Bluetooth back on keeps it on.
            if (a.state != BluetoothAdapter.STATE_OFF && attempt < 3) turnOff(why, attempt + 1)
            else if (a.state != BluetoothAdapter.STATE_OFF) evaluate("still on after $why")
        }, retryToken, 5000)
    }

    private fun device(i: Intent): BluetoothDevice? =
        i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

    // ---------------- Tiện ích ----------------

    private val prefs get() = getSharedPreferences(PREFS, MODE_PRIVATE)
    private val alarms get() = getSystemService(AlarmManager::class.java)
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val timeoutIntent: PendingIntent by lazy {
        // A fixed request code, action and package give the same PendingIntent every time, so
        // cancel removes the alarm set by an earlier evaluate.
        PendingIntent.getBroadcast(this, 0,
            Intent(ACTION_TIMEOUT).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    private val isMainSpace: Boolean
        get() = getSystemService(UserManager::class.java).isSystemUser

    private fun buildNotification(): Notification {
        val ch = "guard"
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(ch, "Theo dõi Bluetooth",
                NotificationManager.IMPORTANCE_MIN))
        return Notification.Builder(this, ch)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Công tắc Bluetooth")
            .setContentText("Đang theo dõi Bluetooth")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "ZalnoNo"
        const val PREFS = "state"
        const val KEY_SPACE_SWITCH = "space_switch"
        const val KEY_AUTO_OFF = "auto_off"
        const val KEY_IDLE_MIN = "idle_min"
        private const val KEY_DEADLINE = "deadline"
        private const val KEY_MAIN_BT_ON = "main_bt_on"
        private const val ACTION_TIMEOUT = "vn.zalnono.IDLE_TIMEOUT"
        private const val ACTION_RELOAD = "vn.zalnono.RELOAD"
        private const val BLE_SCAN_ALWAYS = "ble_scan_always_enabled"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, GuardService::class.java))
        }

        /** Gọi sau khi người dùng đổi bất kỳ tùy chọn nào để áp dụng ngay. */
        fun reload(context: Context) {
            context.startForegroundService(
                Intent(context, GuardService::class.java).setAction(ACTION_RELOAD))
        }
    }
}
