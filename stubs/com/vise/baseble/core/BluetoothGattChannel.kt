// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.vise.baseble.common.PropertyType
import java.util.UUID

/**
 * A characteristic (and optionally its descriptor) of a service on a connected device, and the
 * operation it is used for.
 */
class BluetoothGattChannel private constructor(
    val bluetoothGatt: BluetoothGatt?,
    val propertyType: PropertyType?,
    val serviceUUID: UUID?,
    val characteristicUUID: UUID?,
    val descriptorUUID: UUID?
) {
    val gattInfoKey: String = "$serviceUUID$characteristicUUID"

    val characteristic: BluetoothGattCharacteristic?
        get() = bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

    val descriptor: BluetoothGattDescriptor?
        get() = descriptorUUID?.let { characteristic?.getDescriptor(it) }

    class Builder {
        private var bluetoothGatt: BluetoothGatt? = null
        private var propertyType: PropertyType? = null
        private var serviceUUID: UUID? = null
        private var characteristicUUID: UUID? = null
        private var descriptorUUID: UUID? = null

        fun setBluetoothGatt(bluetoothGatt: BluetoothGatt?) = apply { this.bluetoothGatt = bluetoothGatt }
        fun setPropertyType(propertyType: PropertyType) = apply { this.propertyType = propertyType }
        fun setServiceUUID(serviceUUID: UUID) = apply { this.serviceUUID = serviceUUID }
        fun setCharacteristicUUID(characteristicUUID: UUID) = apply { this.characteristicUUID = characteristicUUID }
        fun setDescriptorUUID(descriptorUUID: UUID?) = apply { this.descriptorUUID = descriptorUUID }

        fun builder() = BluetoothGattChannel(bluetoothGatt, propertyType, serviceUUID, characteristicUUID, descriptorUUID)
    }
}
