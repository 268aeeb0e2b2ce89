/*
 * Waits five seconds, then sets the update progress to -1f.
 */
package com.example.rollenpruefstand.bluetooth

internal suspend fun BluetoothConnectionManager.resetProgressAfterFirmwareUpdate() {
    kotlinx.coroutines.delay(5000)
    _updateProgress.value = -1f
}
