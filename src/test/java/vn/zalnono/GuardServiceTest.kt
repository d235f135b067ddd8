package vn.zalnono

import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val prefs = app.getSharedPreferences(GuardService.PREFS, Context.MODE_PRIVATE)
    private val alarms = app.getSystemService(AlarmManager::class.java)

    @Before
    fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
    }

    private fun startGuard() {
        GuardService.start(app)
        Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        idle()
    }

    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

    private fun send(action: String, device: BluetoothDevice? = null) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
    }

    private fun device(address: String, bonded: Boolean) = ShadowBluetoothDevice.newInstance(address).also {
        shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
    }

    @Test
    fun idleBluetoothIsTurnedOffAfterIdleMinutes() {
        prefs.edit().putInt(GuardService.KEY_IDLE_MIN, 2).apply()
        startGuard()
        assertNotNull(shadowOf(alarms).nextScheduledAlarm)
        idle(Duration.ofSeconds(119))
        assertTrue(adapter.isEnabled)
        idle(Duration.ofSeconds(1))
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun bondedDeviceCancelsCountdownUnbondedDoesNot() {
        startGuard()
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", bonded = false))
        assertNotNull(shadowOf(alarms).nextScheduledAlarm)

        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:66", bonded = true))
        assertNull(shadowOf(alarms).nextScheduledAlarm)
        idle(Duration.ofMinutes(5))
        assertTrue(adapter.isEnabled)

        // The device leaves: the countdown starts again and ends with Bluetooth off.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:11:22:33:44:66", bonded = true))
        idle(Duration.ofMinutes(3))
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun deviceReportedByProfileProxyKeepsBluetoothOn() {
        val headset = device("00:11:22:33:44:77", bonded = true)
        val a2dp = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BluetoothProfile::class.java)) { _, m, _ ->
            if (m.name == "getConnectedDevices") listOf(headset) else null
        } as BluetoothProfile
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        startGuard()
        assertNull(shadowOf(alarms).nextScheduledAlarm)
        idle(Duration.ofMinutes(5))
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun spaceSwitchRemembersTurnsOffAndRestores() {
        val users = shadowOf(app.getSystemService(UserManager::class.java))
        prefs.edit().putBoolean(GuardService.KEY_AUTO_OFF, false).apply()
        startGuard()

        send(Intent.ACTION_USER_BACKGROUND)          // main Space left with Bluetooth on
        users.setIsSystemUser(false)
        send(Intent.ACTION_USER_FOREGROUND)          // second Space entered
        assertFalse(adapter.isEnabled)

        users.setIsSystemUser(true)
        send(Intent.ACTION_USER_FOREGROUND)          // back in the main Space
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun spaceSwitchOffSwitchesNothing() {
        val users = shadowOf(app.getSystemService(UserManager::class.java))
        prefs.edit().putBoolean(GuardService.KEY_AUTO_OFF, false)
            .putBoolean(GuardService.KEY_SPACE_SWITCH, false).apply()
        startGuard()
        users.setIsSystemUser(false)
        send(Intent.ACTION_USER_FOREGROUND)
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun bleScanningIsPutBackToOff() {
        val resolver = app.contentResolver
        Settings.Global.putInt(resolver, "ble_scan_always_enabled", 1)
        startGuard()
        assertEquals(0, Settings.Global.getInt(resolver, "ble_scan_always_enabled"))

        Settings.Global.putInt(resolver, "ble_scan_always_enabled", 1)
        resolver.notifyChange(Settings.Global.getUriFor("ble_scan_always_enabled"), null)
        idle()
        assertEquals(0, Settings.Global.getInt(resolver, "ble_scan_always_enabled"))
    }
}
