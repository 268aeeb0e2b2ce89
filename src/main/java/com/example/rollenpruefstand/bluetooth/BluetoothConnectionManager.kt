/*
 * The BLE link to the dyno's ESP32 (Nordic UART service): scan, bonding, GATT and text commands,
 * with the device's state as flows.
 */
package com.example.rollenpruefstand.bluetooth

import android.Manifest.permission.*
import android.annotation.SuppressLint
import android.bluetooth.*
import android.bluetooth.BluetoothAdapter.*
import android.bluetooth.le.*
import android.content.*
import android.content.pm.PackageManager
import android.os.Build
import java.io.*
import java.util.UUID
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
/**
 * One id=value pair from a DATA message; the value stays text and is parsed only where needed.
 */
data class DashboardParameter(val id: String, val value: String)
data class PendingUpdate(val available: Boolean = false, val version: String = "")

/**
 * On S and later the runtime scan and connect permissions are needed; before that, LE scanning
 * needed fine location.
 */
val BLUETOOTH_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT) else arrayOf(ACCESS_FINE_LOCATION)
/**
 * n is written into the first group as a single character, so only the digits 0 to 9 fit; uart(1)
 * is the service, uart(2) the write characteristic and uart(3) the notify characteristic.
 */
fun uart(n: Int): UUID = UUID.fromString("6E40000$n-B5A3-F393-E0A9-E50E24DCCA9E")
/**
 * The standard Client Characteristic Configuration descriptor (0x2902), which is written to switch
 * notifications on.
 */
val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

@SuppressLint("MissingPermission")
class BluetoothConnectionManager(private val context: Context) {
    internal val TAG = "BluetoothConnection"
    /**
     * Every handleMessage call is launched here on the main thread, so flow updates from incoming
     * messages run one after another.
     */
    private val scope = MainScope()
    private val prefs = context.getSharedPreferences("dyno_prefs", Context.MODE_PRIVATE)
    internal val bluetoothAdapter: BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * Holds ACK and NAK lines from handleMessage; it is unlimited, so trySend never drops one for
     * lack of room.
     */
    internal val ackChannel = Channel<String>(Channel.UNLIMITED)
    private var gatt: BluetoothGatt? = null
    /**
     * The write characteristic found in onServicesDiscovered; link() only uses it while the state
     * is CONNECTED.
     */
    private var writer: BluetoothGattCharacteristic? = null

    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val liveData = MutableStateFlow(LiveData())
    /**
     * On a StateFlow, tryEmit always succeeds, but a message equal to the current one does not
     * notify collectors again.
     */
    internal val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage
    val scannedDevices = MutableStateFlow(listOf<BluetoothDevice>())
    val isScanning = MutableStateFlow(false)
    internal val _updateProgress = MutableStateFlow(-1f)
    val updateProgress: StateFlow<Float> = _updateProgress
    val updateStatus = MutableStateFlow("")
    val espChipId = MutableStateFlow("")
    val espFirmwareVersion = MutableStateFlow("")
    val isLicensed = MutableStateFlow(false)
    val hasPendingUpdate = MutableStateFlow(PendingUpdate())
    val hasAppUpdate = MutableStateFlow(PendingUpdate())
    val appUpdateProgress = MutableStateFlow(-1f)
    val appUpdateStatus = MutableStateFlow("")
    val isOsciActive = MutableStateFlow(false)
    val scopeWaveform = MutableStateFlow(listOf<Float>())
    val scopeIntervalMs = MutableStateFlow(0)
    val batteryVoltage = MutableStateFlow(0f)
    val batteryRate = MutableStateFlow(0f)
    val batteryStatus = MutableStateFlow("")

    private fun status(text: String) = _statusMessage.tryEmit(text)

    /**
     * Registered when the manager is built and removed in cleanup. STATE_OFF closes the link, and
     * STATE_ON reconnects only when an address has been saved.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // The default 0 matches neither STATE_OFF nor STATE_ON, so an intent without the extra
            // changes nothing.
            val state = intent.getIntExtra(EXTRA_STATE, 0)
            if (state == STATE_OFF) closeGatt("Bluetooth ausgeschaltet")
            if (state == STATE_ON) lastMac()?.let { scope.launch { connectAfterStateChange(it) } }
        }
    }.also { context.registerReceiver(it, IntentFilter(ACTION_STATE_CHANGED)) }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            // BluetoothDevice equality compares addresses, so repeated advertisements from one
            // device add it only once; += builds a new list, and that makes the flow emit.
            if (result.device !in scannedDevices.value) scannedDevices.value += result.device
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            // Every state other than connected closes the link, but only if g is the current gatt,
            // so a late callback from a gatt that connectToDevice replaced leaves the new link
            // alone.
            if (state == BluetoothProfile.STATE_CONNECTED) g.discoverServices() else if (g == gatt) closeGatt("Verbindung getrennt")
        }

        // Second step of the setup chain: it finds the UART service, enables notifications on
        // uart(3) and writes the CCCD, and onDescriptorWrite then finishes the setup.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(uart(1))
            val notify = service?.getCharacteristic(uart(3))
            writer = service?.getCharacteristic(uart(2))
            val cccd = notify?.getDescriptor(CCCD)
            if (cccd == null || writer == null) return closeGatt("UART-Dienst nicht gefunden")
            g.setCharacteristicNotification(notify, true)
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The address is saved only after notifications are set up, so autoConnect and the
            // STATE_ON reconnect only target a device that completed this chain.
            prefs.edit().putString("last_mac", g.device.address).apply()
            connectionState.value = ConnectionState.CONNECTED
            status("Verbunden mit ${g.device.name}")
            // The state is set to CONNECTED first because sendCommand refuses to send without it.
            sendCommand("GET:INFO")
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // Gatt callbacks arrive off the main thread; launching moves the decoded text onto the
            // main scope.
            scope.launch { handleMessage(String(value)) }
        }

        @Deprecated("Below API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = onCharacteristicChanged(g, c, c.value)
    }

    /** Dispatches a message by its prefix. */
    private fun handleMessage(message: String) {
        // The prefix is the text before the first colon, or the whole message if it has none;
        // other prefixes, INFO among them, are dropped here.
        when (message.substringBefore(':')) {
            "ACK", "NAK" -> ackChannel.trySend(message)
            "DATA" -> {
                // DATA:pwr=1;trq=1;weight=620 gives the pairs pwr/1, trq/1 and weight/620; an
                // entry without = gets the whole entry as both its id and its value.
                val params = message.substringAfter(':').split(';').map { DashboardParameter(it.substringBefore('='), it.substringAfter('=')) }
                val power = params.find { it.id == "pwr" }?.value?.toDoubleOrNull()
                // Each sample replaces the parameters completely. Only a numeric pwr extends the
                // history, which keeps its last 100 values: [1200.0], then trq=5 gives no change,
                // then pwr=1 gives [1200.0, 1.0].
                liveData.value = LiveData(params, (liveData.value.history + listOfNotNull(power)).takeLast(100))
            }
        }
    }

    fun hasPermissions() = BLUETOOTH_PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Gives an empty list when there is no adapter or the bonded set is null.
     */
    fun getPairedDevices() = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()

    fun startDiscovery() {
        scannedDevices.value = emptyList()
        isScanning.value = true
        bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
    }

    fun stopDiscovery() {
        // stopScan is called only while the scanning flag is set; the flag is cleared either way.
        if (isScanning.value) bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        isScanning.value = false
    }

    /**
     * createBond returning true only means bonding has started; its outcome arrives later.
     */
    fun pairDevice(device: BluetoothDevice) = status(if (device.createBond()) "Koppeln mit ${device.name}…" else "Koppeln fehlgeschlagen")

    /**
     * Stops any scan and closes the previous gatt before opening a new one with a direct LE
     * connection (autoConnect false); the gatt callbacks drive the rest.
     */
    fun connectToDevice(device: BluetoothDevice) {
        stopDiscovery()
        gatt?.close()
        connectionState.value = ConnectionState.CONNECTING
        status("Verbinde mit ${device.name}…")
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private fun lastMac() = prefs.getString("last_mac", null)

    fun autoConnect() = lastMac()?.let { connectToDevice(bluetoothAdapter!!.getRemoteDevice(it)) } ?: status("Kein gespeichertes Gerät")

    fun disconnect() {
        gatt?.disconnect()
        closeGatt("Getrennt")
    }

    /**
     * The only place that sets DISCONNECTED. It leaves writer as it is, but link() also checks the
     * state, so the old writer is not used.
     */
    private fun closeGatt(message: String) {
        gatt?.close()
        gatt = null
        connectionState.value = ConnectionState.DISCONNECTED
        status(message)
    }

    /**
     * writer!! holds here, since CONNECTED is only reached after onServicesDiscovered has set a
     * non-null writer.
     */
    private fun link() = gatt?.takeIf { connectionState.value == ConnectionState.CONNECTED }?.to(writer!!)

    /**
     * Without a link it sends nothing and only sets the status to Nicht verbunden.
     */
    fun sendCommand(command: String) = link()?.let { (g, w) -> sendCommandBytes(command, g, w) } ?: status("Nicht verbunden")

    /**
     * From TIRAMISU on it uses the bytes overload and compares the status code; earlier versions
     * set the type and value on the characteristic first. Both give whether the write was started.
     */
    internal fun writeCharacteristicCompat(g: BluetoothGatt, c: BluetoothGattCharacteristic, bytes: ByteArray, writeType: Int) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeCharacteristic(c, bytes, writeType) == BluetoothStatusCodes.SUCCESS
        else { c.writeType = writeType; c.value = bytes; g.writeCharacteristic(c) }

    /**
     * For example, setParameter("gain", "3") sends SET:gain:3.
     */
    fun setParameter(id: String, value: String) = sendCommand("SET:$id:$value")

    fun setOscilloscopeMode(enabled: Boolean) {}

    fun updateFirmware(inputStream: InputStream, size: Long) {}

    fun triggerManualUpdateSearch() {}

    fun installPendingUpdate() {}

    fun installAppUpdate() {}

    /**
     * Call at most once, because unregistering the same receiver a second time throws.
     */
    fun cleanup() {
        stopDiscovery()
        gatt?.close()
        context.unregisterReceiver(stateReceiver)
    }

    /**
     * Cancelling the scope drops any handleMessage launch that has not yet run.
     */
    fun onDestroy() = scope.cancel()
}
