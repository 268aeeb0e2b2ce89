/*
 * Stand-in for the dyno's ESP32 (a device): on Robolectric's Bluetooth shadows it is found by a scan,
 * bonds, serves the UART service and answers GET:INFO, unlicensed, with a DATA sample of its
 * parameters.
 */
package com.example.rollenpruefstand.stubs

import android.bluetooth.*
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.*
import com.example.rollenpruefstand.bluetooth.*
import org.robolectric.Shadows.shadowOf

class Esp32StandIn(context: Context) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice("24:0A:C4:12:34:56")
    var gatt: BluetoothGatt? = null
    private val handler = Handler(Looper.getMainLooper())

    /** Notifies the app of one message, as the firmware does. */
    var send: (String) -> Unit = {}

    /** Its parameters; weight 0 is not set yet. */
    val parameters = linkedMapOf("pwr" to "1200", "trq" to "850", "pwr_max" to "1500", "trq_max" to "900", "weight" to "0")

    init {
        shadowOf(device).apply { setName("Rollenprüfstand ESP32"); setCreatedBond(true); setGattConnectionInterceptor(::accept) }
        shadowOf(adapter).setBondedDevices(object : AbstractSet<BluetoothDevice>() {
            private fun bonded() = listOf(device).filter { it.bondState == BluetoothDevice.BOND_BONDED }
            override val size get() = bonded().size
            override fun iterator() = bonded().iterator()
        })
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, 0, 0))
    }

    private fun accept(g: BluetoothGatt) {
        val tx = BluetoothGattCharacteristic(uart(3), PROPERTY_NOTIFY, 0).apply { addDescriptor(BluetoothGattDescriptor(CCCD, 0)) }
        val service = BluetoothGattService(uart(1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(object : BluetoothGattCharacteristic(uart(2), PROPERTY_WRITE_NO_RESPONSE, 0) {
            // Unlike BluetoothGattCharacteristic.setValue, which stores the bytes as the
            // characteristic's value, this one keeps nothing and passes every write to receive.
            override fun setValue(value: ByteArray) = true.also { receive(value) }
        })
        service.addCharacteristic(tx)
        shadowOf(g).apply { addDiscoverableService(service); allowCharacteristicNotification(tx) }
        gatt = g
        val app = shadowOf(g).gattCallback
        send = { message -> handler.post { app.onCharacteristicChanged(g, tx, message.toByteArray()) } }
        handler.post { app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun receive(bytes: ByteArray) {
        if (String(bytes) == "GET:INFO") {
            send("INFO:A1B2C3D4;1.2.0;0")
            send("DATA:" + parameters.entries.joinToString(";") { "${it.key}=${it.value}" })
        }
    }
}
