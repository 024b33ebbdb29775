// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.common

/**
 * Settings kept for ViseBle; each setter returns this object. A scan timeout of -1 means none.
 */
class BleConfig {
    var scanTimeout = 20000
        private set
    var scanRepeatInterval = -1
        private set
    var connectTimeout = 10000
        private set
    var operateTimeout = 5000
        private set
    var connectRetryCount = 3
        private set
    var connectRetryInterval = 1000
        private set
    var operateRetryCount = 3
        private set
    var maxConnectCount = 5
        private set

    fun setScanTimeout(value: Int) = apply { scanTimeout = value }
    fun setScanRepeatInterval(value: Int) = apply { scanRepeatInterval = value }
    fun setConnectTimeout(value: Int) = apply { connectTimeout = value }
    fun setOperateTimeout(value: Int) = apply { operateTimeout = value }
    fun setConnectRetryCount(value: Int) = apply { connectRetryCount = value }
    fun setConnectRetryInterval(value: Int) = apply { connectRetryInterval = value }
    fun setOperateRetryCount(value: Int) = apply { operateRetryCount = value }
    fun setMaxConnectCount(value: Int) = apply { maxConnectCount = value }
}
