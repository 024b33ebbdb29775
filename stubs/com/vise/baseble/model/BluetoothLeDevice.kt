// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.model

import android.bluetooth.BluetoothDevice

/**
 * A device seen in a scan, with the local names its advertisement carries.
 */
class BluetoothLeDevice(val device: BluetoothDevice, scanRecord: ByteArray?) {
    val name: String = device.name ?: ""
    val address: String = device.address
    val adRecordStore = AdRecordStore(scanRecord ?: ByteArray(0))
}

/**
 * The short (type 0x08) and complete (type 0x09) local names of an advertisement, "" when absent.
 */
class AdRecordStore(scanRecord: ByteArray) {
    var mLocalNameShort = ""
        private set
    var mLocalNameComplete = ""
        private set

    init {
        var index = 0
        // Each structure is [length][type][length - 1 bytes of data]; a length of 0 ends the data
        while (index < scanRecord.size) {
            val length = scanRecord[index].toInt() and 0xFF
            if (length == 0 || index + length >= scanRecord.size) break
            val data = String(scanRecord, index + 2, length - 1, Charsets.UTF_8)
            when (scanRecord[index + 1].toInt() and 0xFF) {
                0x08 -> mLocalNameShort = data
                0x09 -> mLocalNameComplete = data
            }
            index += length + 1
        }
    }
}
