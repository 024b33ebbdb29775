// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.model

/**
 * The devices one scan found, by address.
 */
class BluetoothLeDeviceStore {
    val deviceMap = LinkedHashMap<String, BluetoothLeDevice>()
}
