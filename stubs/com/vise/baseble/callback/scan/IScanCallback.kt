// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.callback.scan

import com.vise.baseble.model.BluetoothLeDevice
import com.vise.baseble.model.BluetoothLeDeviceStore

interface IScanCallback {
    fun onDeviceFound(bluetoothLeDevice: BluetoothLeDevice)

    fun onScanFinish(bluetoothLeDeviceStore: BluetoothLeDeviceStore)

    fun onScanTimeout()
}
