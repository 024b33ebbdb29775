// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.callback

import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException

interface IConnectCallback {
    fun onConnectSuccess(deviceMirror: DeviceMirror?)

    fun onConnectFailure(exception: BleException?)

    fun onDisconnect(isActive: Boolean)
}
