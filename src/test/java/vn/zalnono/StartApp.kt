package vn.zalnono

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.zalnono.stubs.UpdateServer

/**
 * The README's start command (mvn -q test -Dtest=StartApp): the app in Robolectric, opened from
 * its launcher entry, with the stand-in update server on loopback as its stored mirror. The
 * on-open check runs, then the screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = UpdateServer.start(0, File("target/resources.ap_"), BuildConfig.VERSION_CODE.toLong(), BuildConfig.VERSION_NAME)
        app.getSharedPreferences("cap_nhat", Context.MODE_PRIVATE).edit()
            .putString("mirrors", UpdateServer.base(server)).commit()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // Android runs the service that the screen started.
        val started = shadowOf(app).nextStartedService
        if (started != null) Robolectric.buildService(GuardService::class.java, started).create()

        runQueuedCheck(app)   // the on-open check that App queued

        println("\n===== ${app.getString(R.string.app_name)} =====")
        print(screen.get().findViewById<View>(android.R.id.content)!!)
        println("GuardService: ${if (started != null) "đang chạy" else "không chạy"}")
        server.stop(0)
    }

    private fun print(v: View) {
        when (v) {
            is ViewGroup -> for (i in 0 until v.childCount) print(v.getChildAt(i))
            is CheckBox -> println("[${if (v.isChecked) "x" else " "}] ${v.text}")
            is EditText -> println("   [ ${v.text} ]")
            is Button -> println("( ${v.text} )")
            is TextView -> println(v.text)
        }
    }
}
