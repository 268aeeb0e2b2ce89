/*
 * After a five-second pause, resets the update progress value to -1f.
 */
package com.example.rollenpruefstand.bluetooth

internal suspend fun BluetoothConnectionManager.resetProgressAfterInstall2() {
    kotlinx.coroutines.delay(5000)
    _updateProgress.value = -1f
}
