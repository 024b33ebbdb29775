/*
 * Sets up BLE channels on a ViseBle DeviceMirror for several device families and turns their
 * notification frames into EventBus posts. Each setup method builds a BluetoothGattChannel for a
 * service and characteristic, binds it with a callback that handles the bind result, and registers
 * for notification. It then attaches a data callback keyed by the channel's gattInfoKey. The data
 * callbacks switch on the frame's second byte to post RealTimeBean, RealTimeDataBean or
 * DriveGainBean, and the finger-mode callbacks also post serial numbers. In finger mode a
 * successful bind sends a short command through bleWriteData, and an encrypted serial number
 * arrives in two frames that share the encryptedData buffer and update first4 and last4.
 */
package com.evronia.iheartspo2.vip.utils

import android.util.Log
import com.evronia.iheartspo2.vip.mvp.model.bean.DriveGainBean
import com.evronia.iheartspo2.vip.mvp.model.bean.RealTimeBean
import com.evronia.iheartspo2.vip.mvp.model.bean.RealTimeDataBean
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNoDataBean
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNumBean
import com.vise.baseble.callback.IBleCallback
import com.vise.baseble.common.PropertyType.PROPERTY_INDICATE
import com.vise.baseble.common.PropertyType.PROPERTY_NOTIFY
import com.vise.baseble.common.PropertyType.PROPERTY_READ
import com.vise.baseble.common.PropertyType.PROPERTY_WRITE
import com.vise.baseble.core.BluetoothGattChannel
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import com.vise.baseble.model.BluetoothLeDevice
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object BleHelpUtils {

    const val TAG = "BleHelpUtils"
    /**
     * These hold the first and last four characters of the most recently decrypted serial number.
     * Only FingerModeDataCallback writes them, and they keep their old values if decryption fails.
     */
    var first4 = ""
    var last4 = ""
    /**
     * Descriptor passed to the notify and indicate channels of bleNotifyMode and bleIndicateMode;
     * the finger and hand setups pass null instead.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val HE_SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    /**
     * Same value as FINGER_CHAR_UUID, so a frame on this characteristic passes the UUID checks of
     * both the notify-mode and the finger-mode data callbacks.
     */
    val HE_CHAR_UUID: UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
    val HAND_SERVICE_UUID: UUID = UUID.fromString("cdeacb80-5235-4c07-8846-93a37ee6b86d")
    val HAND_CHAR_UUID: UUID = UUID.fromString("cdeacb81-5235-4c07-8846-93a37ee6b86d")
    val HAND_TIME_UUID: UUID = UUID.fromString("cdeacb82-5235-4c07-8846-93a37ee6b86d")
    val THRESHOLD_SERVICE_UUID: UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb")
    val THRESHOLD_CHAR_UUID: UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb")
    val FINGER_SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    /**
     * FINGER_TXCHAR_UUID and FINGER_CHAR_UUID_2 hold the same value, so the characteristic the
     * finger-mode commands are written to is also accepted as a data source by the finger data
     * callbacks.
     */
    val FINGER_TXCHAR_UUID: UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
    val FINGER_CHAR_UUID: UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
    val FINGER_CHAR_UUID_2: UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
    /**
     * Same value as FINGER_SERVICE_UUID.
     */
    val FINGER_THRESHOLD_SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    /**
     * Key bytes handed to SecretKeySpec when FingerModeDataCallback decrypts the 32-byte
     * serial-number payload.
     */
    val AES_KEY = "YOUR_AES_KEY_16B".toByteArray(Charsets.UTF_8)
    /**
     * Ciphertext buffer that persists between notifications. FingerModeDataCallback appends 16
     * bytes per serial frame and empties the buffer whenever a frame marked 0x02 arrives, whether
     * or not decryption runs.
     */
    val encryptedData = ArrayList<Byte>()

    /**
     * Writes each byte as two uppercase hex digits with no separator, treating it as unsigned.
     * Byte -1 becomes "FF" and byte 10 becomes "0A", so an n-byte array yields 2n characters and
     * an empty array yields "".
     */
    fun ByteArray.toHexString(): String {
        val hexChars = "0123456789ABCDEF".toCharArray()
        val result = CharArray(size * 2)
        forEachIndexed { index, byte ->
            val value = byte.toInt() and 0xFF
            result[index * 2] = hexChars[value shr 4]
            result[index * 2 + 1] = hexChars[value and 0x0F]
        }
        return String(result)
    }

    /**
     * Bind callback for bleNotifyMode: success is ignored, while a failed bind calls clear() on
     * the mirror it was built with.
     */
    private class NotifyModeClearCallback(private var deviceMirror: DeviceMirror) : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

        }

        override fun onFailure(exception: BleException) {
            deviceMirror.clear()
        }
    }


    /**
     * Parses frames from HE_CHAR_UUID by the type byte at index 1. The minimum length checked in
     * each branch is one past the last index it reads, so shorter frames of a known type are
     * dropped without a post.
     */
    private class NotifyModeDataCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            if (bluetoothGattChannel.characteristicUUID == HE_CHAR_UUID && data.size > 2) {
                when (data[1]) {
                    // Type 0x00 splits the frame into bytes 2 to 11 (10 bytes) and bytes 12 to 16
                    // (5 bytes); anything after index 16 is ignored.
                    0x00.toByte() -> if (data.size >= 17) EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12), data.copyOfRange(12, 17)))
                    // Type 0x02 sends bytes 2 to 5 as unsigned values, so a byte of 0xC8 arrives
                    // as 200 rather than -56.
                    0x02.toByte() -> if (data.size >= 6) EventBus.getDefault().post(RealTimeDataBean((data[2].toInt() and 0xFF), (data[3].toInt() and 0xFF), (data[4].toInt() and 0xFF), (data[5].toInt() and 0xFF)))
                    // Type 0x01 turns bytes 13 and 14 into signed decimal strings (0xFF gives
                    // "-1") and passes bytes 2 to 12 as an 11-byte array.
                    0x01.toByte() -> if (data.size >= 15) EventBus.getDefault().post(DriveGainBean(data[13].toString(), data[14].toString(), data.copyOfRange(2, 13)))
                    0x04.toByte() -> {
                        var str = ""
                        for (i in data.indices)
                            str += data[i].toInt().toString()
                    }
                }
            }
        }

        override fun onFailure(exception: BleException) {
            Log.d(TAG, "NotifyFailure")
        }
    }

    /**
     * Bind callback for bleHandMode, with the same behaviour as NotifyModeClearCallback: clear()
     * on failure, nothing on success.
     */
    private class HandModeClearCallback(private var deviceMirror: DeviceMirror) : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

        }

        override fun onFailure(exception: BleException) {
            deviceMirror.clear()
        }
    }

    /**
     * Uses the same frame layout as NotifyModeDataCallback, but only for HAND_CHAR_UUID, with a
     * longer type 0x02 payload and no branch for type 0x04.
     */
    private class HandModeDataCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            if (bluetoothGattChannel.characteristicUUID == HAND_CHAR_UUID && data.size > 2) {
                when (data[1]) {
                    0x00.toByte() -> if (data.size >= 17) EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12), data.copyOfRange(12, 17)))
                    // Type 0x02 needs 8 bytes because byte 7 extends the third value: byte 7 times
                    // 250 is added to unsigned byte 4, so bytes 4 = 0x10 and 7 = 0x01 give 16 +
                    // 250 = 266. Byte 7 is multiplied as a signed byte, so a value of 0x80 or
                    // above subtracts instead.
                    0x02.toByte() -> if (data.size >= 8) EventBus.getDefault().post(RealTimeDataBean((data[2].toInt() and 0xFF), (data[3].toInt() and 0xFF), (data[4].toInt() and 0xFF) + (data[7] * 250), (data[5].toInt() and 0xFF)))
                    0x01.toByte() -> if (data.size >= 15) EventBus.getDefault().post(DriveGainBean(data[13].toString(), data[14].toString(), data.copyOfRange(2, 13)))
                }
            }
        }

        override fun onFailure(exception: BleException) {
            Log.d(TAG, "NotifyFailure")
        }
    }

    /**
     * Enables notifications on the given characteristic using CCCD_UUID as descriptor. The three
     * calls run in order: bind with a callback that clears the mirror on failure, register (false
     * selects notify, matching PROPERTY_NOTIFY), then route incoming data for this channel's
     * gattInfoKey to NotifyModeDataCallback.
     */
    fun bleNotifyMode(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(CCCD_UUID)
            .builder()
        deviceMirror.bindChannel(NotifyModeClearCallback(deviceMirror), bluetoothGattChannel)
        deviceMirror.registerNotify(false)
        deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, NotifyModeDataCallback())
    }

    /**
     * Like bleNotifyMode but with no descriptor. The bind callback sends the command FF 04 03 on
     * success, and the data callback also assembles the encrypted serial number.
     */
    fun bleNotifyFingerMode(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(FingerModeWriteCallback(deviceMirror), bluetoothGattChannel)
        deviceMirror.registerNotify(false)
        deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, FingerModeDataCallback())
    }

    /**
     * Same as bleNotifyFingerMode, except that bind success sends FF 05 04 and the data callback
     * expects a plain 6-byte serial frame instead of an encrypted one.
     */
    fun bleNotifyFingerMode2(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(FingerMode2WriteCallback(deviceMirror), bluetoothGattChannel)
        deviceMirror.registerNotify(false)
        deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, FingerMode2DataCallback())
    }

    /**
     * Like bleNotifyMode but with no descriptor, and incoming frames go to HandModeDataCallback,
     * which reads an extra byte for type 0x02.
     */
    fun bleHandMode(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_NOTIFY)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(HandModeClearCallback(deviceMirror), bluetoothGattChannel)
        deviceMirror.registerNotify(false)
        deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, HandModeDataCallback())
    }

    // Splits data into packets of at most 20 bytes.
    private fun splitPacketFor20Byte(data: ByteArray?): Queue<ByteArray> {
        val splitQueues: Queue<ByteArray> = LinkedList()
        if (data != null) {
            var index = 0
            // The do-while runs at least once. A 45-byte array yields packets of 20, 20 and 5
            // bytes, a null array yields an empty queue, and an empty array yields one empty
            // packet.
            do {
                val surplusLength = data.size - index
                val subPackage = ByteArray(surplusLength)
                System.arraycopy(data, index, subPackage, 0, data.size - index)
                val realSubPackage: ByteArray
                // When 20 or fewer bytes remain, the whole remainder becomes the last packet;
                // otherwise the next 20 bytes are copied straight from data and the loop
                // continues.
                if (surplusLength <= 20) {
                    realSubPackage = ByteArray(surplusLength)
                    System.arraycopy(subPackage, 0, realSubPackage, 0, surplusLength)
                    index += surplusLength
                } else {
                    realSubPackage = ByteArray(20)
                    System.arraycopy(data, index, realSubPackage, 0, 20)
                    index += 20
                }
                splitQueues.offer(realSubPackage)
            } while (index < data.size)
        }
        return splitQueues
    }

    /**
     * Each call binds a fresh write channel for the characteristic and writes the whole array in
     * one writeData call. Results go to WriteDataCallback, which ignores both success and failure,
     * so callers get no signal of the outcome.
     */
    fun bleWriteData(deviceMirror: DeviceMirror, data: ByteArray, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_WRITE)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(WriteDataCallback(), bluetoothGattChannel)
        deviceMirror.writeData(data)
    }

    private class WriteDataCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

        }

        override fun onFailure(exception: BleException) {

        }
    }

    /**
     * Issues a read on the characteristic. The value only reaches the log through ReadDataCallback
     * and is neither returned nor posted.
     */
    fun bleReadData(deviceMirror: DeviceMirror, seruuid: UUID, charuuid: UUID) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_READ)
            .setServiceUUID(seruuid)
            .setCharacteristicUUID(charuuid)
            .setDescriptorUUID(null)
            .builder()
        deviceMirror.bindChannel(ReadDataCallback(), bluetoothGattChannel)
        deviceMirror.readData()
    }

    private class ReadDataCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            Log.d(TAG, "bleReadsuccess${Arrays.toString(data)}")
        }

        override fun onFailure(exception: BleException) {
            Log.d(TAG, "bleReadFailure$exception")
        }
    }

    /**
     * Subscribes to indications on HE_SERVICE_UUID/HE_CHAR_UUID with CCCD_UUID, passing true to
     * registerNotify to match PROPERTY_INDICATE. Both callbacks only log sizes, so this channel
     * posts no events.
     */
    fun bleIndicateMode(deviceMirror: DeviceMirror) {
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
            .setBluetoothGatt(deviceMirror.bluetoothGatt)
            .setPropertyType(PROPERTY_INDICATE)
            .setServiceUUID(HE_SERVICE_UUID)
            .setCharacteristicUUID(HE_CHAR_UUID)
            .setDescriptorUUID(CCCD_UUID)
            .builder()
        deviceMirror.bindChannel(IndicateLogCallback(), bluetoothGattChannel)
        deviceMirror.registerNotify(true)
        deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, IndicateSuccessCallback())
    }

    private class IndicateLogCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            Log.d(TAG, "bleIndicateSuccess" + data.size)
        }

        override fun onFailure(exception: BleException) {
            Log.d(TAG, "bindonFailure")
        }
    }

    private class IndicateSuccessCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            Log.d(TAG, "BleCallbackSuccess" + data.size)
        }

        override fun onFailure(exception: BleException) {

        }
    }

    /**
     * Bind callback for bleNotifyFingerMode. When the notify channel reports success, it writes
     * the three bytes FF 04 03 to FINGER_TXCHAR_UUID and swallows any exception from that write;
     * on bind failure it clears the mirror.
     */
    private class FingerModeWriteCallback(private var deviceMirror: DeviceMirror) : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            try {
                bleWriteData(deviceMirror, byteArrayOf(0xFF.toByte(), 0x04.toByte(), 0x03.toByte()), FINGER_SERVICE_UUID, FINGER_TXCHAR_UUID)
            } catch (e: Exception) {
            }
        }

        override fun onFailure(exception: BleException) {
            deviceMirror.clear()
        }
    }

    /**
     * Runs each finger notification through two independent try blocks, first the encrypted
     * serial-number check and then the real-time parsing, so an exception in one does not stop the
     * other.
     */
    private class FingerModeDataCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            try {
                // The encrypted serial number arrives in two 16-byte chunks; decrypt once both are collected.
                if (data.size == 20 && data[0] == 0xFE.toByte() && data[1] == 0x05.toByte()) {
                    // Bytes 3 to 18 are the 16 ciphertext bytes; byte 2 is the chunk marker and
                    // byte 19 is left out.
                    val subData = data.copyOfRange(3, 19)
                    encryptedData.addAll(subData.toList())
                    // Decryption runs only when the chunk marked 0x02 brings the buffer to exactly
                    // 32 bytes. For example, a 0x01 chunk followed by a 0x02 chunk gives 16 + 16 =
                    // 32.
                    if (data[2] == 0x02.toByte() && encryptedData.size == 32) {
                        val encryptedBytes = encryptedData.toByteArray()
                        // The buffer is emptied before decrypting, so even a failed decryption
                        // starts the next serial number from an empty buffer.
                        encryptedData.clear()
                        var decryptedData: String? = null
                        try {
                            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
                            val key = SecretKeySpec(AES_KEY, "AES")
                            cipher.init(Cipher.DECRYPT_MODE, key)
                            val decryptedBytes = cipher.doFinal(encryptedBytes)
                            // Trim removes leading and trailing whitespace from the decoded text
                            // before it is split into first4 and last4.
                            decryptedData = decryptedBytes.toString(Charsets.UTF_8).trim()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (decryptedData != null) {
                            // take and takeLast do not throw on short text; with fewer than four
                            // characters both return the whole string.
                            first4 = decryptedData.take(4)
                            last4 = decryptedData.takeLast(4)
                            EventBus.getDefault().post(SerialNumBean(decryptedData, first4, last4))
                        }
                    } else if (data[2] == 0x02.toByte()) {
                        encryptedData.clear()
                    }
                }
            } catch (e: Exception) {
            }
            try {
                // Serial frames also reach this block, but their type byte 0x05 matches no branch
                // below.
                if ((bluetoothGattChannel.characteristicUUID == FINGER_CHAR_UUID || bluetoothGattChannel.characteristicUUID == FINGER_CHAR_UUID_2) && data.size > 2) {
                    when (data[1]) {
                        // Unlike the notify and hand modes, type 0x00 has no length check and
                        // posts five zero bytes as the second array. A frame shorter than 12 bytes
                        // throws in copyOfRange, and the outer catch drops it.
                        0x00.toByte() -> EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12), byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00)))
                        // Type 0x02 needs exactly 8 bytes and reads each pair swapped: byte 3 then
                        // 2, byte 5 then 4. Frame bytes 2 to 5 of 10, 20, 30, 40 therefore post
                        // 20, 10, 40, 30.
                        0x02.toByte() -> if (data.size == 8) EventBus.getDefault().post(RealTimeDataBean((data[3].toInt() and 0xFF), (data[2].toInt() and 0xFF), (data[5].toInt() and 0xFF), (data[4].toInt() and 0xFF)))
                        // There is no length check here either, so a type 0x01 frame shorter than
                        // 15 bytes throws and the catch drops it.
                        0x01.toByte() -> EventBus.getDefault().post(DriveGainBean(data[13].toString(), data[14].toString(), data.copyOfRange(2, 13)))
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onFailure(exception: BleException) {
            Log.d(TAG, "NotifyFailure")
        }
    }

    /**
     * Bind callback for bleNotifyFingerMode2; it matches FingerModeWriteCallback except that the
     * command written on success is FF 05 04.
     */
    private class FingerMode2WriteCallback(private var deviceMirror: DeviceMirror) : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            try {
                bleWriteData(deviceMirror, byteArrayOf(0xFF.toByte(), 0x05.toByte(), 0x04.toByte()), FINGER_SERVICE_UUID, FINGER_TXCHAR_UUID)
            } catch (e: Exception) {
            }
        }

        override fun onFailure(exception: BleException) {
            deviceMirror.clear()
        }
    }

    /**
     * Uses the same two-stage handling as FingerModeDataCallback, except that the first stage
     * looks for an unencrypted serial frame and nothing is buffered between notifications.
     */
    private class FingerMode2DataCallback : IBleCallback {
        override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
            try {
                if (data.size == 8 && data[0] == 0xFE.toByte() && data[1] == 0x06.toByte()) {
                    // The six bytes after the header become 12 hex characters: 01 02 0A 0B FF 00
                    // gives "01020A0BFF00".
                    val serialData = data.copyOfRange(2, 8).toHexString()
                    EventBus.getDefault().post(SerialNoDataBean(serialData))
                }
            } catch (e: Exception) {
            }
            try {
                // An 8-byte serial frame has type byte 0x06 and falls through the branches below,
                // while an 8-byte frame with type 0x02 is parsed as real-time data.
                if ((bluetoothGattChannel.characteristicUUID == FINGER_CHAR_UUID || bluetoothGattChannel.characteristicUUID == FINGER_CHAR_UUID_2) && data.size > 2) {
                    when (data[1]) {
                        0x00.toByte() -> EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12), byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00)))
                        0x02.toByte() -> if (data.size == 8) EventBus.getDefault().post(RealTimeDataBean((data[3].toInt() and 0xFF), (data[2].toInt() and 0xFF), (data[5].toInt() and 0xFF), (data[4].toInt() and 0xFF)))
                        0x01.toByte() -> EventBus.getDefault().post(DriveGainBean(data[13].toString(), data[14].toString(), data.copyOfRange(2, 13)))
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onFailure(exception: BleException) {
            Log.d(TAG, "NotifyFailure")
        }
    }
}
