// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.callback

import com.vise.baseble.core.BluetoothGattChannel
import com.vise.baseble.exception.BleException
import com.vise.baseble.model.BluetoothLeDevice

interface IBleCallback {
    fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice)

    fun onFailure(exception: BleException)
}
