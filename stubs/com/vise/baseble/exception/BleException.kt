// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.exception

import com.vise.baseble.common.BleExceptionCode

open class BleException(val code: BleExceptionCode, val description: String) :
    Exception("$code: $description")
