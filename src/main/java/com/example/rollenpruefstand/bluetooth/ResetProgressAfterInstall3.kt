/*
 * Suspends for five seconds, then writes -1f into the update progress.
 */
package com.example.rollenpruefstand.bluetooth

internal suspend fun BluetoothConnectionManager.resetProgressAfterInstall3() {
    kotlinx.coroutines.delay(5000)
    _updateProgress.value = -1f
}
