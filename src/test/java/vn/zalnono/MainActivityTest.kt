package vn.zalnono

import android.Manifest
import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(GuardService.PREFS, Context.MODE_PRIVATE)

    @Test
    fun openingTheScreenStartsGuardAndShowsState() {
        prefs.edit().putBoolean(GuardService.KEY_AUTO_OFF, false).putInt(GuardService.KEY_IDLE_MIN, 7).apply()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(MainActivity.visible)
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(activity.findViewById<CheckBox>(R.id.auto_off).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.space_switch).isChecked)
        assertEquals("7", activity.findViewById<EditText>(R.id.idle_min).text.toString())
        assertEquals("Phiên bản ${BuildConfig.VERSION_NAME}", activity.findViewById<TextView>(R.id.version).text)
        assertEquals("Lần kiểm tra gần nhất: chưa kiểm tra", activity.findViewById<TextView>(R.id.last_check).text)

        screen.pause().stop()
        assertFalse(MainActivity.visible)
    }

    @Test
    fun changedSettingReachesGuardService() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val guard = Robolectric.buildService(GuardService::class.java).create()   // countdown of 3 min
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).clearStartedServices()

        activity.findViewById<EditText>(R.id.idle_min).setText("1")
        assertEquals(1, prefs.getInt(GuardService.KEY_IDLE_MIN, 3))
        guard.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms.nextScheduledAlarm!!.triggerAtMs)

        activity.findViewById<CheckBox>(R.id.auto_off).performClick()
        assertFalse(prefs.getBoolean(GuardService.KEY_AUTO_OFF, true))
        guard.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertEquals(null, alarms.nextScheduledAlarm)
    }

    @Test
    fun emptyOrZeroIdleTimeIsRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val idle = activity.findViewById<EditText>(R.id.idle_min)
        idle.setText("")
        idle.setText("0")
        assertEquals(3, prefs.getInt(GuardService.KEY_IDLE_MIN, 3))
        assertTrue(idle.error != null)
    }

    @Test
    fun checkNowButtonEnqueuesTheCheck() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val queued = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("bt-cap-nhat-ngay").get().size }
        val before = queued()
        activity.findViewById<Button>(R.id.check_now).performClick()
        assertEquals(before + 1, queued())
    }
}
