/*
 * The README's start command; its helpers serve the tests too.
 */
package com.example.rollenpruefstand.stubs

import android.Manifest.permission.*
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Looper
import android.view.*
import android.widget.TextView
import com.example.rollenpruefstand.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()!!

fun grant() = shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

fun saveDevice(device: BluetoothDevice) = app.getSharedPreferences("dyno_prefs", Context.MODE_PRIVATE).edit().putString("last_mac", device.address).commit()

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper for ms of simulated time. */
fun idle(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

fun screen(activity: MainActivity) =
    views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }

fun click(activity: MainActivity, label: String) = views(activity.window.decorView).first { (it as? TextView)?.text == label }.performClick().also { idle(0) }

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        grant()
        saveDevice(Esp32StandIn(app).device)
        val activity = launch().get()
        idle(3000)
        println(screen(activity))
    }
}
