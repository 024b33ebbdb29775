// Replacement for the BLE library com.vise.baseble, which no registry serves: only the members
// that this app calls, working on android.bluetooth.
package com.vise.baseble.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vise.baseble.callback.IBleCallback
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.common.BleExceptionCode
import com.vise.baseble.common.PropertyType
import com.vise.baseble.exception.BleException
import com.vise.baseble.model.BluetoothLeDevice

/**
 * The GATT link to one device: connects, discovers its services, and runs the operations of the
 * channels bound to it. Connection events reach the IConnectCallback on the main thread.
 */
class DeviceMirror internal constructor(
    val bluetoothLeDevice: BluetoothLeDevice,
    private val connectCallback: IConnectCallback,
    private val connectTimeout: Int
) : BluetoothGattCallback() {
    var bluetoothGatt: BluetoothGatt? = null
        private set
    private var isConnected = false
    private val handler = Handler(Looper.getMainLooper())
    private val boundChannels = HashMap<PropertyType, Pair<IBleCallback, BluetoothGattChannel>>()
    private val notifyListeners = HashMap<String, IBleCallback>()
    private val timeout = Runnable { fail("connect timeout") }

    internal fun connect(context: Context) {
        // A single connect attempt is made here, bounded only by connectTimeout, and
        // connectRetryCount from BleConfig is never read, unlike ViseBle, whose DeviceMirror
        // retries a failed connection up to connectRetryCount times, connectRetryInterval apart.
        if (connectTimeout > 0) handler.postDelayed(timeout, connectTimeout.toLong())
        bluetoothGatt = bluetoothLeDevice.device.connectGatt(context, false, this)
    }

    /**
     * Ends the link without telling the IConnectCallback.
     */
    internal fun close() {
        handler.removeCallbacks(timeout)
        isConnected = false
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        clear()
    }

    /**
     * Ends the link, telling the IConnectCallback (isActive true) when it was connected.
     */
    internal fun disconnect() {
        val wasConnected = isConnected
        close()
        if (wasConnected) connectCallback.onDisconnect(true)
    }

    private fun fail(description: String) {
        close()
        handler.post { connectCallback.onConnectFailure(BleException(BleExceptionCode.CONNECT_ERR, description)) }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices()
        } else if (isConnected) {
            close()
            handler.post { connectCallback.onDisconnect(false) }
        } else {
            fail("connection state $newState, status $status")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("service discovery status $status")
            return
        }
        handler.removeCallbacks(timeout)
        isConnected = true
        handler.post { connectCallback.onConnectSuccess(this) }
    }

    /**
     * Binds the channel for its property type; answers onSuccess with the characteristic's value,
     * or onFailure, leaving none of that type bound, when the device has no such characteristic.
     */
    fun bindChannel(bleCallback: IBleCallback, bluetoothGattChannel: BluetoothGattChannel) {
        val characteristic = bluetoothGattChannel.characteristic
        val propertyType = bluetoothGattChannel.propertyType
        if (characteristic == null || propertyType == null) {
            propertyType?.let { boundChannels.remove(it) }
            bleCallback.onFailure(BleException(BleExceptionCode.GATT_ERR, "no channel ${bluetoothGattChannel.gattInfoKey}"))
            return
        }
        boundChannels[propertyType] = Pair(bleCallback, bluetoothGattChannel)
        bleCallback.onSuccess(characteristic.value ?: ByteArray(0), bluetoothGattChannel, bluetoothLeDevice)
    }

    /**
     * Enables notification (or indication) on the bound notify (or indicate) channel, writing its
     * descriptor when the channel names one.
     */
    fun registerNotify(isIndication: Boolean) {
        val (callback, channel) = boundChannels[
            if (isIndication) PropertyType.PROPERTY_INDICATE else PropertyType.PROPERTY_NOTIFY
        ] ?: return
        val gatt = bluetoothGatt ?: return
        val characteristic = channel.characteristic ?: return
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onFailure(BleException(BleExceptionCode.GATT_ERR, "notification refused"))
            return
        }
        val descriptor = channel.descriptor ?: return
        descriptor.value = if (isIndication) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) {
            callback.onFailure(BleException(BleExceptionCode.GATT_ERR, "descriptor write refused"))
        }
    }

    fun setNotifyListener(gattInfoKey: String, bleCallback: IBleCallback) {
        notifyListeners[gattInfoKey] = bleCallback
    }

    /**
     * Writes and reads are sent once, with no operate timeout and no retry, so operateTimeout and
     * operateRetryCount from BleConfig have no effect in this stub, unlike ViseBle, which times
     * out and retries these operations using those settings.
     */
    fun writeData(data: ByteArray) {
        val (callback, channel) = boundChannels[PropertyType.PROPERTY_WRITE] ?: return
        val characteristic = channel.characteristic ?: return
        characteristic.value = data
        if (bluetoothGatt?.writeCharacteristic(characteristic) != true) {
            callback.onFailure(BleException(BleExceptionCode.GATT_ERR, "write refused"))
        }
    }

    fun readData() {
        val (callback, channel) = boundChannels[PropertyType.PROPERTY_READ] ?: return
        val characteristic = channel.characteristic ?: return
        if (bluetoothGatt?.readCharacteristic(characteristic) != true) {
            callback.onFailure(BleException(BleExceptionCode.GATT_ERR, "read refused"))
        }
    }

    /**
     * Drops the bound channels and notify listeners.
     */
    fun clear() {
        boundChannels.clear()
        notifyListeners.clear()
    }

    private fun answer(propertyType: PropertyType, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        val (callback, channel) = boundChannels[propertyType] ?: return
        if (channel.characteristicUUID != characteristic.uuid) return
        if (status == BluetoothGatt.GATT_SUCCESS) callback.onSuccess(value, channel, bluetoothLeDevice)
        else callback.onFailure(BleException(BleExceptionCode.GATT_ERR, "status $status"))
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        answer(PropertyType.PROPERTY_WRITE, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        answer(PropertyType.PROPERTY_READ, characteristic, value, status)
    }

    @Deprecated("Deprecated in Android 13")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        answer(PropertyType.PROPERTY_READ, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val channel = listOf(PropertyType.PROPERTY_NOTIFY, PropertyType.PROPERTY_INDICATE)
            .mapNotNull { boundChannels[it]?.second }
            .firstOrNull { it.serviceUUID == characteristic.service?.uuid && it.characteristicUUID == characteristic.uuid }
            ?: return
        notifyListeners[channel.gattInfoKey]?.onSuccess(value, channel, bluetoothLeDevice)
    }

    @Deprecated("Deprecated in Android 13")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }
}
