/*
 * Waits five seconds, then sets the shared update progress to -1f.
 */
package com.example.rollenpruefstand.bluetooth

internal suspend fun BluetoothConnectionManager.resetProgressAfterInstall1() {
    kotlinx.coroutines.delay(5000)
    _updateProgress.value = -1f
}
