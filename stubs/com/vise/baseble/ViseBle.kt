// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.callback.scan.IScanCallback
import com.vise.baseble.callback.scan.ScanCallback
import com.vise.baseble.common.BleConfig
import com.vise.baseble.common.BleExceptionCode
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import com.vise.baseble.model.BluetoothLeDevice
import com.vise.baseble.model.BluetoothLeDeviceStore

/**
 * Scans for devices and keeps the links made with connectByMac.
 */
class ViseBle private constructor() {
    private var context: Context? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val deviceMirrors = ArrayList<DeviceMirror>()
    private val connectScans = ArrayList<ScanCallback>()

    fun init(context: Context) {
        this.context = context.applicationContext
        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    }

    fun startScan(scanCallback: ScanCallback?) {
        scanCallback?.start(bluetoothAdapter, bleConfig.scanTimeout)
    }

    fun stopScan(scanCallback: ScanCallback?) {
        scanCallback?.finish()
    }

    /**
     * Scans until the device with this MAC is seen, then connects to it.
     */
    fun connectByMac(mac: String, connectCallback: IConnectCallback) {
        val scanCallback = ScanCallback(object : IScanCallback {
            override fun onDeviceFound(bluetoothLeDevice: BluetoothLeDevice) {
                if (!bluetoothLeDevice.address.equals(mac, ignoreCase = true)) return
                stopConnectScans()
                val deviceMirror = DeviceMirror(bluetoothLeDevice, connectCallback, bleConfig.connectTimeout)
                deviceMirrors.add(deviceMirror)
                deviceMirror.connect(context!!)
            }

            override fun onScanFinish(bluetoothLeDeviceStore: BluetoothLeDeviceStore) {}

            override fun onScanTimeout() {
                connectCallback.onConnectFailure(BleException(BleExceptionCode.TIMEOUT, "$mac not found"))
            }
        })
        connectScans.add(scanCallback)
        scanCallback.start(bluetoothAdapter, bleConfig.scanTimeout)
    }

    private fun stopConnectScans() {
        connectScans.forEach { it.stop() }
        connectScans.clear()
    }

    /**
     * Ends and forgets every link, and every scan looking for a device to connect. A link that
     * was connected is reported with onDisconnect(true).
     */
    fun disconnect() {
        stopConnectScans()
        val links = ArrayList(deviceMirrors)
        deviceMirrors.clear()
        links.forEach { it.disconnect() }
    }

    fun clear() {
        disconnect()
    }

    companion object {
        private val bleConfig = BleConfig()
        private val instance = ViseBle()

        @JvmStatic
        fun config() = bleConfig

        @JvmStatic
        fun getInstance() = instance
    }
}
