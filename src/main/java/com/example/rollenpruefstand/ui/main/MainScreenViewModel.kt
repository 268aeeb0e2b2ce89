/*
 * Bridges a Bluetooth connection manager to the screen's UI state. Most flows are passed straight
 * through from the manager. Roller weight and the power and torque units are kept in private
 * shared preferences and mirrored in local flows. A coroutine started in init collects the
 * manager's live data, reads numeric parameters by id, and from them sets live and peak power and
 * torque, and syncs the firmware's weight setting. Setters update their flow and preferences
 * together, and the weight setter also sends a command to the device.
 */
package com.example.rollenpruefstand.ui.main

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.rollenpruefstand.bluetooth.BluetoothConnectionManager
import com.example.rollenpruefstand.bluetooth.ConnectionState
import com.example.rollenpruefstand.bluetooth.LiveData
import com.example.rollenpruefstand.bluetooth.PendingUpdate
import java.io.InputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created per view model and owned by it; onCleared releases it.
     */
    private val btManager = BluetoothConnectionManager(application)

    val connectionState: StateFlow<ConnectionState> = btManager.connectionState
    val liveData: StateFlow<LiveData> = btManager.liveData
    val statusMessage = btManager.statusMessage
    val scannedDevices = btManager.scannedDevices
    val isScanning = btManager.isScanning
    val updateProgress = btManager.updateProgress
    val updateStatus = btManager.updateStatus
    val espChipId = btManager.espChipId
    val espFirmwareVersion = btManager.espFirmwareVersion
    val isLicensed = btManager.isLicensed
    val hasPendingUpdate: StateFlow<PendingUpdate> = btManager.hasPendingUpdate
    val isOsciActive = btManager.isOsciActive
    val scopeWaveform = btManager.scopeWaveform
    val batteryVoltage = btManager.batteryVoltage
    val batteryRate = btManager.batteryRate
    val batteryStatus = btManager.batteryStatus
    val scopeIntervalMs = btManager.scopeIntervalMs

    /**
     * The keys read here must match those written by the setters and the live-data collector; 500,
     * "W" and "Ncm" apply only when nothing is stored yet.
     */
    private val prefs = application.getSharedPreferences("dyno_prefs", Context.MODE_PRIVATE)
    private val _rollerWeight = MutableStateFlow(prefs.getInt("roller_weight", 500))
    val rollerWeight: StateFlow<Int> = _rollerWeight
    private var weightJustSet = false
    private val _powerUnit = MutableStateFlow(prefs.getString("power_unit", "W") ?: "W")
    val powerUnit: StateFlow<String> = _powerUnit
    private val _torqueUnit = MutableStateFlow(prefs.getString("torque_unit", "Ncm") ?: "Ncm")
    val torqueUnit: StateFlow<String> = _torqueUnit

    val hasAppUpdate: StateFlow<PendingUpdate> = btManager.hasAppUpdate
    val appUpdateProgress = btManager.appUpdateProgress
    val appUpdateStatus = btManager.appUpdateStatus

    /**
     * Written only by refreshPairedDevices, so it stays empty until that runs with permissions
     * granted.
     */
    private val _pairedDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val pairedDevices: StateFlow<List<BluetoothDevice>> = _pairedDevices
    
    /**
     * The live and max values are written only by the collector in init and by
     * resetMaxPowerTorque.
     */
    private val _livePower = MutableStateFlow(0f)
    val livePower: StateFlow<Float> = _livePower
    
    private val _maxPower = MutableStateFlow(0f)
    val maxPower: StateFlow<Float> = _maxPower
    
    private val _liveTorque = MutableStateFlow(0f)
    val liveTorque: StateFlow<Float> = _liveTorque
    
    private val _maxTorque = MutableStateFlow(0f)
    val maxTorque: StateFlow<Float> = _maxTorque

    /**
     * The flow and preferences change before the command is sent, so the UI shows the new weight
     * at once; the firmware's later "weight" report is accepted only when positive and different,
     * and the next one after a set, which may predate it, is skipped.
     */
    fun setRollerWeight(weight: Int) {
        weightJustSet = true
        _rollerWeight.value = weight
        prefs.edit().putInt("roller_weight", weight).apply()
        btManager.sendCommand("SET:weight:$weight")
    }

    fun setPowerUnit(unit: String) {
        _powerUnit.value = unit
        prefs.edit().putString("power_unit", unit).apply()
    }

    fun setTorqueUnit(unit: String) {
        _torqueUnit.value = unit
        prefs.edit().putString("torque_unit", unit).apply()
    }

    /**
     * Local peaks drop to zero right away, but the next sample carrying pwr_max or trq_max
     * overwrites them with whatever the firmware then reports.
     */
    fun resetMaxPowerTorque() {
        _maxPower.value = 0f
        _maxTorque.value = 0f
        btManager.sendCommand("SET:reset_power:1")
    }
    
    init {
        // Without permissions nothing connects here; a later call to autoConnect or
        // connectToDevice is needed.
        if (btManager.hasPermissions()) {
            btManager.autoConnect()
        }
        
        // Mirror live and max power/torque values from the live data
        viewModelScope.launch {
            liveData.collect { data ->
                fun getParam(id: String) = data.params.find { it.id == id }?.value?.toFloatOrNull()
                
                val pwr = getParam("pwr")
                val trq = getParam("trq")
                
                // Both must parse; a sample with only one of them is treated as missing and zeroes
                // both live values.
                if (pwr != null && trq != null) {
                    // Use the live values reported by the firmware
                    _livePower.value = pwr
                    _liveTorque.value = trq
                    
                    // Take max values if the firmware reports them
                    getParam("pwr_max")?.let { _maxPower.value = it }
                    getParam("trq_max")?.let { _maxTorque.value = it }

                    // Firmware reports its weight setting; keep the app in sync.
                    // Only write to prefs when the value actually changes.
                    getParam("weight")?.let { fwWeight ->
                        val w = fwWeight.toInt()
                        if (w > 0 && w != _rollerWeight.value && !weightJustSet) {
                            _rollerWeight.value = w
                            prefs.edit().putInt("roller_weight", w).apply()
                        }
                        weightJustSet = false
                    }
                } else {
                    // Zero live values when power or torque is missing.
                    // Max values are kept.
                    _livePower.value = 0f
                    _liveTorque.value = 0f
                }
            }
        }
    }
    
    fun hasPermissions(): Boolean = btManager.hasPermissions()
    
    fun refreshPairedDevices() {
        viewModelScope.launch {
            // Checked inside the coroutine; without permissions the list keeps its previous value.
            if (btManager.hasPermissions()) {
                _pairedDevices.value = btManager.getPairedDevices()
            }
        }
    }
    
    fun startDiscovery() {
        btManager.startDiscovery()
    }
    
    fun stopDiscovery() {
        btManager.stopDiscovery()
    }
    
    fun pairDevice(device: BluetoothDevice) {
        btManager.pairDevice(device)
    }
    
    fun connectToDevice(device: BluetoothDevice) {
        btManager.connectToDevice(device)
    }
    
    fun autoConnect() {
        btManager.autoConnect()
    }
    
    fun disconnect() {
        btManager.disconnect()
    }
    
    fun setParameter(id: String, value: String) {
        btManager.setParameter(id, value)
    }

    fun updateFirmware(inputStream: InputStream, size: Long) {
        btManager.updateFirmware(inputStream, size)
    }

    fun installPendingUpdate() {
        btManager.installPendingUpdate()
    }

    fun installAppUpdate() {
        btManager.installAppUpdate()
    }

    fun triggerManualUpdateSearch() {
        btManager.triggerManualUpdateSearch()
    }

    fun setOscilloscopeMode(enabled: Boolean) {
        btManager.setOscilloscopeMode(enabled)
    }
    
    /**
     * viewModelScope is cancelled when the view model is cleared, which stops the live-data
     * collector before the manager is released.
     */
    override fun onCleared() {
        super.onCleared()
        // cleanup runs before onDestroy on the same manager instance.
        btManager.cleanup()
        btManager.onDestroy()
    }
}
