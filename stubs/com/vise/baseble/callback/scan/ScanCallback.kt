// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.callback.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.vise.baseble.model.BluetoothLeDevice
import com.vise.baseble.model.BluetoothLeDeviceStore

/**
 * One scan: hands each result to the IScanCallback on the main thread as a BluetoothLeDevice.
 */
class ScanCallback(private val scanCallback: IScanCallback) : android.bluetooth.le.ScanCallback() {
    var isScanning = false
        private set
    private val bluetoothLeDeviceStore = BluetoothLeDeviceStore()
    private val handler = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private val timeout = Runnable {
        stop()
        scanCallback.onScanTimeout()
    }

    internal fun start(adapter: BluetoothAdapter?, scanTimeout: Int) {
        scanner = adapter?.bluetoothLeScanner ?: return
        isScanning = true
        if (scanTimeout > 0) handler.postDelayed(timeout, scanTimeout.toLong())
        scanner!!.startScan(this)
    }

    internal fun stop() {
        if (!isScanning) return
        isScanning = false
        handler.removeCallbacks(timeout)
        scanner?.stopScan(this)
    }

    internal fun finish() {
        stop()
        scanCallback.onScanFinish(bluetoothLeDeviceStore)
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        handler.post {
            if (isScanning) {
                val device = BluetoothLeDevice(result.device, result.scanRecord?.bytes)
                bluetoothLeDeviceStore.deviceMap[device.address] = device
                scanCallback.onDeviceFound(device)
            }
        }
    }
}
