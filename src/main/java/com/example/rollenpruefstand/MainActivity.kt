/*
 * The app's one screen, built in code.
 */
package com.example.rollenpruefstand

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.View
import android.widget.*
import androidx.lifecycle.*
import com.example.rollenpruefstand.bluetooth.*
import com.example.rollenpruefstand.bluetooth.ConnectionState.DISCONNECTED
import com.example.rollenpruefstand.ui.main.MainScreenViewModel
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class MainActivity : Activity() {
    // Each activity instance owns its own store, so the view model is created anew on recreation
    // and lives until onDestroy clears the store.
    private val store = ViewModelStore()
    // Runs every collector that collect launches on the main thread; cancelling it in onDestroy
    // stops all of them at once.
    private val scope = MainScope()
    lateinit var vm: MainScreenViewModel
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(application))[MainScreenViewModel::class.java]
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(root) })
        root.addView(ImageView(this).apply { setImageResource(R.drawable.logo) })
        text(vm.connectionState.map { "Verbindung: $it" })
        text(vm.statusMessage)
        // Only DISCONNECTED shows Verbinden; CONNECTING and CONNECTED both show Trennen, so a
        // click while a connection is still being set up disconnects.
        button(vm.connectionState.map { if (it == DISCONNECTED) "Verbinden" else "Trennen" }) {
            if (vm.connectionState.value == DISCONNECTED) vm.autoConnect() else vm.disconnect()
        }
        button(vm.isScanning.map { if (it) "Scan stoppen" else "Scannen" }) {
            // The bonded list is refreshed before each scan, so the Gekoppelt section is current
            // next to the fresh scan results.
            if (vm.isScanning.value) vm.stopDiscovery() else {
                vm.refreshPairedDevices()
                vm.startDiscovery()
            }
        }
        devices("Gekoppelt", vm.pairedDevices)
        devices("Gefunden", vm.scannedDevices)
        // Without permissions the request goes out with code 1 and onRequestPermissionsResult
        // takes over; with them, only the bonded list is loaded here.
        if (vm.hasPermissions()) vm.refreshPairedDevices() else requestPermissions(BLUETOOTH_PERMISSIONS, 1)
    }

    // Ignores the request code and the grant results and re-checks the permissions itself, so a
    // denial leaves everything untouched.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (vm.hasPermissions()) {
            vm.autoConnect()
            vm.refreshPairedDevices()
        }
    }

    override fun onDestroy() {
        // Collectors are cancelled before the store clears the view model, and both happen before
        // the activity itself is torn down.
        scope.cancel()
        store.clear()
        super.onDestroy()
    }

    private fun <T> collect(flow: Flow<T>, block: (T) -> Unit) = scope.launch { flow.collect(block) }

    private fun <T : View> add(view: T) = view.also { root.addView(it) }

    private fun text(flow: Flow<String>) = add(TextView(this)).also { view -> collect(flow) { view.text = it } }

    private fun button(label: Flow<String>, onClick: () -> Unit) =
        add(Button(this)).also { button ->
            button.setOnClickListener { onClick() }
            collect(label) { button.text = it }
        }

    // Rebuilds the whole section on every emission: it clears the section, adds a count header,
    // then adds one button per device, so two devices give Gekoppelt: 2 and two buttons.
    private fun devices(title: String, flow: Flow<List<BluetoothDevice>>) {
        val list = add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL })
        collect(flow) { found ->
            list.removeAllViews()
            list.addView(TextView(this).apply { text = "$title: ${found.size}" })
            for (device in found) list.addView(Button(this).apply {
                text = device.name
                setOnClickListener {
                    // A bonded device is connected; any other device gets a bond request, and the
                    // bonded list is reloaded.
                    if (device.bondState == BluetoothDevice.BOND_BONDED) vm.connectToDevice(device)
                    else {
                        vm.pairDevice(device)
                        vm.refreshPairedDevices()
                    }
                }
            })
        }
    }
}
