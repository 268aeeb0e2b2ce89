/*
 * Waits 1.5 seconds, then connects to the device at lastMac via connectToDevice.
 */
package com.example.rollenpruefstand.bluetooth

import android.annotation.SuppressLint
import kotlinx.coroutines.delay

@SuppressLint("MissingPermission")
internal suspend fun BluetoothConnectionManager.connectAfterStateChange(lastMac: String) {
    delay(1500)
    // Does nothing if the adapter or the remote device is null.
    bluetoothAdapter?.getRemoteDevice(lastMac)?.let(::connectToDevice)
}
