/*
 * Test helpers that fake a BLE pulse oximeter on Robolectric's Bluetooth shadows and let tests
 * wait on the main looper. A test turns the adapter on with bluetoothOn and calls advertise so
 * that scans see the device. It then waits until the app has opened a BluetoothGatt on the device,
 * calls accept to offer services and report a connection, and afterwards calls notify to push
 * values into the app's GATT callback. EventRecorder collects EventBus posts by type.
 */
package com.evronia.iheartspo2.vip

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until the condition holds; other threads (Rx, timers) go on meanwhile. */
fun awaitMain(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs every main-looper task that is due, including results that ScanCallback posts to
        // its main-thread handler.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked only after the condition, so a condition met on the last pass before the
        // deadline still passes.
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        // The pause gives background threads time to queue work for the next idle.
        Thread.sleep(10)
    }
}

fun bluetoothOn(): BluetoothAdapter {
    val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    // State and enabled flag are set separately; SplashTest later clears only the enabled flag.
    shadowOf(adapter).setEnabled(true)
    return adapter
}

/** Records what is posted on the default EventBus. */
class EventRecorder {
    /**
     * A thread-safe list, since EventBus's default mode delivers on whatever thread posts.
     */
    val events = CopyOnWriteArrayList<Any>()

    @Subscribe
    fun on(event: Any) {
        events.add(event)
    }

    inline fun <reified T> of(): List<T> = events.filterIsInstance<T>()

    /**
     * Returns the recorder so registration can be chained onto construction.
     */
    fun register() = apply { EventBus.getDefault().register(this) }
    fun unregister() = EventBus.getDefault().unregister(this)
}

/**
 * A pulse oximeter played through Robolectric's Bluetooth shadows. Its advertisement carries its
 * name as complete (AD type 0x09) or short (0x08) local name.
 */
class Oximeter(val mac: String, val name: String, private val nameType: Int = 0x09) {
    /**
     * The shadow's name is set so that device.name returns the advertised name.
     */
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) }
    /**
     * Throws until the app has opened a connection; when there are several, the newest one is
     * used.
     */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    /** Advertises: to a scan running now, and to each scan started later. */
    fun advertise(adapter: BluetoothAdapter) {
        val bytes = name.toByteArray()
        // A single AD structure whose length byte counts the type byte plus the name; "AIMO9-M1"
        // has 8 bytes, so length 9, type 0x09, then the name.
        val record = ScanRecord.parseFromBytes(byteArrayOf((bytes.size + 1).toByte(), nameType.toByte()) + bytes)
        val result = ScanResult(device, record, -50, 0)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Scans already running get the result at once; the stored copy serves scans started
        // later.
        scanner.scanCallbacks.forEach { it.onScanResult(0, result) }
        scanner.addScanResult(result)
    }

    /** Answers the GATT connection with these services (characteristic UUIDs by service). */
    fun accept(services: Map<UUID, List<UUID>>) {
        // Requires that the app has already connected, because gatt is read from the device's
        // list.
        val shadowGatt = shadowOf(gatt)
        services.forEach { (serviceUuid, characteristics) ->
            val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            characteristics.forEach {
                val characteristic = BluetoothGattCharacteristic(
                    it,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
                )
                service.addCharacteristic(characteristic)
                // Lets the shadow accept the app's request to enable notifications on this
                // characteristic.
                shadowGatt.allowCharacteristicNotification(characteristic)
            }
            shadowGatt.addDiscoverableService(service)
        }
        // Reported after the services are added, so a discovery triggered by the connection finds
        // them.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    fun notify(serviceUuid: UUID, characteristicUuid: UUID, value: ByteArray) {
        // getService returns null unless accept offered this service, and then this line throws.
        val characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid)
        // Calls the app's callback directly on the calling thread.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    /**
     * Null while the app has written nothing.
     */
    fun written(): ByteArray? = shadowOf(gatt).latestWrittenBytes
}

/**
 * Each Int keeps only its low 8 bits, so 0xFF becomes -1 as a Byte.
 */
fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
