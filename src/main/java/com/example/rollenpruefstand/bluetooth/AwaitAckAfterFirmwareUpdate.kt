/*
 * Suspends until the next message arrives on ackChannel, then throws IOException unless it is
 * exactly "ACK".
 */
package com.example.rollenpruefstand.bluetooth

import java.io.IOException

internal suspend fun BluetoothConnectionManager.awaitAckAfterFirmwareUpdate() {
    val ack = ackChannel.receive()
    if (ack != "ACK") {
        throw IOException("Falsches ACK erhalten: $ack")
    }
}
