/*
 * Encodes a text command as UTF-8 and writes it to the given GATT characteristic using a
 * no-response write. Any failure is reported through the log and the status message rather than
 * thrown.
 */
package com.example.rollenpruefstand.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

@SuppressLint("MissingPermission")
internal fun BluetoothConnectionManager.sendCommandBytes(
    command: String,
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic
) {
    try {
        // For example, "AB" becomes the two bytes 0x41 0x42.
        writeCharacteristicCompat(
            gatt,
            characteristic,
            command.toByteArray(Charsets.UTF_8),
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        )
    } catch (e: Exception) {
        // The exception stops here, so the caller cannot tell the write failed.
        Log.e(TAG, "Fehler beim Senden", e)
        _statusMessage.value = "Fehler beim Senden"
    }
}
