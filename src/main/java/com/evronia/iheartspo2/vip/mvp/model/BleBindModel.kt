/*
 * Wraps a ViseBle scan: getDeviceList builds a ScanCallback that forwards each found device to
 * onScanListListener and reports a pause flag to onScanStateListListener. The flag turns false
 * when a device is found and true on scan finish or timeout, and ispause reads it. Both listeners
 * are lateinit and checked with isInitialized, so any that are unset are skipped instead of
 * throwing. stopScan stops the scan and drops the callback only while it is still scanning.
 */
package com.evronia.iheartspo2.vip.mvp.model

import android.util.Log

import com.vise.baseble.ViseBle
import com.vise.baseble.callback.scan.IScanCallback
import com.vise.baseble.callback.scan.ScanCallback
import com.vise.baseble.model.BluetoothLeDevice
import com.vise.baseble.model.BluetoothLeDeviceStore

class BleBindModel {

    private var sc: ScanCallback? = null
    private val TAG = "BleBindModel"

    fun getDeviceList() {
        sc = ScanCallback(object : IScanCallback {
            override fun onScanFinish(bluetoothLeDeviceStore: BluetoothLeDeviceStore) {
                Log.d(TAG, "onScanFinish")
                pauseScan = true
                if (::onScanStateListListener.isInitialized) {
                    onScanStateListListener.invoke(pauseScan)
                }
            }

            override fun onScanTimeout() {
                pauseScan = true
                if (::onScanStateListListener.isInitialized) {
                    onScanStateListListener.invoke(pauseScan)
                }
            }

            override fun onDeviceFound(bluetoothLeDevice: BluetoothLeDevice) {
                pauseScan = false
                if (::onScanListListener.isInitialized) {
                    onScanListListener.invoke(bluetoothLeDevice)
                }
                if (::onScanStateListListener.isInitialized) {
                    onScanStateListListener.invoke(pauseScan)
                }
            }
        })
        ViseBle.getInstance().startScan(sc)

    }

    lateinit var onScanListListener: (t: BluetoothLeDevice) -> Unit
    lateinit var onScanStateListListener: (t: Boolean) -> Unit

    private var pauseScan: Boolean = false;
    fun ispause(): Boolean {
        return pauseScan
    }

    fun stopScan() {
        if (sc != null) {
            // If the scan has already ended, sc is kept rather than cleared, so a later call
            // checks it again.
            if (sc!!.isScanning) {
                ViseBle.getInstance().stopScan(sc)
                sc = null
            }
        }
    }

}
