package com.example.rollenpruefstand

import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter.*
import android.content.Intent
import com.example.rollenpruefstand.bluetooth.ConnectionState.*
import com.example.rollenpruefstand.stubs.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val esp = Esp32StandIn(app)

    /**
     * Permissions are granted before launch, so onCreate makes no request; the idle lets the
     * connection steps run.
     */
    private fun connected() = grant().let { saveDevice(esp.device); launch().also { idle() } }

    @Test
    fun asksPermissionsThenAutoConnects() {
        saveDevice(esp.device)
        val activity = launch().get()
        // Holds only on SDK S or later, where BLUETOOTH_PERMISSIONS starts with BLUETOOTH_SCAN.
        assertEquals(BLUETOOTH_SCAN, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        idle()
        assertEquals(DISCONNECTED, activity.vm.connectionState.value)
        grant()
        // onRequestPermissionsResult ignores its arguments, so empty arrays are enough.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        idle()
        assertEquals(CONNECTED, activity.vm.connectionState.value)
    }

    @Test
    fun withoutSavedDeviceScanFindsAndPairs() {
        grant()
        val activity = launch().get()
        // The message autoConnect gives when no address is saved.
        assertEquals("Kein gespeichertes Gerät", activity.vm.statusMessage.value)
        click(activity, "Scannen")
        assertTrue("Gekoppelt: 0\nGefunden: 1" in screen(activity))
        click(activity, esp.device.name)
        // Clicking the unbonded device requests a bond and reloads the bonded list.
        assertTrue("Gekoppelt: 1" in screen(activity))
    }

    @Test
    fun connectsDisconnectsAndReconnects() {
        val activity = connected().get()
        assertEquals("Verbunden mit Rollenprüfstand ESP32", activity.vm.statusMessage.value)
        click(activity, "Trennen")
        activity.vm.setParameter("gain", "3")
        // Disconnect cleared gatt, so link() fails and the command is refused.
        assertEquals("Nicht verbunden", activity.vm.statusMessage.value)
        app.sendBroadcast(Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_ON))
        idle()
        // The STATE_ON broadcast reaches the manager's receiver, which finds the saved address.
        assertEquals(CONNECTED, activity.vm.connectionState.value)
        app.sendBroadcast(Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_OFF))
        idle()
        assertEquals("Bluetooth ausgeschaltet", activity.vm.statusMessage.value)
    }

    @Test
    fun liveSamplesFillTheDashboard() {
        val vm = connected().get().vm
        val readings = { listOf(vm.livePower.value, vm.maxPower.value, vm.liveTorque.value, vm.maxTorque.value) }
        assertEquals(listOf(1200f, 1500f, 850f, 900f), readings())
        esp.send("DATA:trq=5")
        idle()
        assertEquals(listOf(0f, 1500f, 0f, 900f), readings())
        assertEquals(500, vm.rollerWeight.value)
        esp.send("DATA:pwr=1;trq=1;weight=620")
        idle()
        assertEquals(620, vm.rollerWeight.value)
        // 1200.0 comes from the first sample and 1.0 from the last; the pwr-less trq=5 sample
        // added nothing.
        assertEquals(listOf(1200.0, 1.0), vm.liveData.value.history)
        vm.setRollerWeight(700)
        esp.send("DATA:pwr=1;trq=1;weight=620")
        idle()
        assertEquals(700, vm.rollerWeight.value)
    }

    @Test
    fun closingReleasesTheLink() {
        connected().destroy()
        assertTrue(shadowOf(esp.gatt).isClosed)
    }
}
