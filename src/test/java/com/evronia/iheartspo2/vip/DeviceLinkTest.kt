/*
 * Each test fixes the mode through the advertised name and the services the device accepts, then
 * either sends notification packets and checks the beans that arrive, or breaks the link and
 * checks BleConnEvent and Constants.isbleconn. Constants.mMode, Constants.isbleconn and
 * BleHelpUtils.encryptedData persist from test to test, so setUp resets them, and tearDown clears
 * ViseBle.
 */
package com.evronia.iheartspo2.vip

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import com.evronia.iheartspo2.vip.event.BleConnEvent
import com.evronia.iheartspo2.vip.mvp.model.bean.DriveGainBean
import com.evronia.iheartspo2.vip.mvp.model.bean.RealTimeBean
import com.evronia.iheartspo2.vip.mvp.model.bean.RealTimeDataBean
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNoDataBean
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNumBean
import com.evronia.iheartspo2.vip.service.BleService
import com.evronia.iheartspo2.vip.utils.BleHelpUtils
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_CHAR_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_CHAR_UUID_2
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_SERVICE_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_TXCHAR_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.HAND_CHAR_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.HAND_SERVICE_UUID
import com.evronia.iheartspo2.vip.utils.SpUtils
import com.vise.baseble.ViseBle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * BleService, created as Android creates it, connects the saved oximeter through the BLE
 * replacement, and BleHelpUtils turns what the oximeter sends into events.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var recorder: EventRecorder
    /**
     * The finger layout: FINGER_CHAR_UUID carries the readings, and FINGER_TXCHAR_UUID sits beside
     * it; tests that need another layout pass their own map.
     */
    private val finger = mapOf(FINGER_SERVICE_UUID to listOf(FINGER_CHAR_UUID, FINGER_TXCHAR_UUID))

    @Before
    fun setUp() {
        adapter = bluetoothOn()
        recorder = EventRecorder().register()
        Constants.isbleconn = false
        Constants.mMode = 0
        // This keeps a serial chunk left by an earlier test from carrying into this one.
        BleHelpUtils.encryptedData.clear()
    }

    @After
    fun tearDown() {
        recorder.unregister()
        ViseBle.getInstance().clear()
    }

    private fun startService(oximeter: Oximeter): ServiceController<BleService> {
        // The device advertises and its MAC is saved before the service is created, since without
        // a saved MAC the service does nothing.
        oximeter.advertise(adapter)
        SpUtils.put(app, SpUtils.DEVICE_MAC, oximeter.mac)
        val service = Robolectric.buildService(BleService::class.java).create()
        // A GATT client on the device shows that the service found it and began connecting.
        awaitMain { shadowOf(oximeter.device).bluetoothGatts.isNotEmpty() }
        return service
    }

    private fun connect(oximeter: Oximeter, services: Map<UUID, List<UUID>>): ServiceController<BleService> {
        val service = startService(oximeter)
        oximeter.accept(services)
        awaitMain { recorder.of<BleConnEvent>().contains(BleConnEvent(true)) }
        assertTrue(Constants.isbleconn)
        return service
    }

    /** Sends the packet until the notification channel is set up and the event arrives. */
    private inline fun <reified T> sendUntilPosted(oximeter: Oximeter, service: UUID, characteristic: UUID, packet: ByteArray): T {
        // Packets only reach the app once it has subscribed, which happens some time after
        // connecting, so the packet is resent until the event appears.
        awaitMain {
            oximeter.notify(service, characteristic, packet)
            recorder.of<T>().isNotEmpty()
        }
        return recorder.of<T>().first()
    }

    private fun encryptedSerialPackets(serial: String): List<ByteArray> {
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(BleHelpUtils.AES_KEY, "AES"))
        val encrypted = cipher.doFinal(serial.toByteArray())
        // A 16-byte serial encrypts to 32 bytes, because PKCS7 adds a full padding block to
        // block-aligned input.
        assertEquals(32, encrypted.size)
        // Each packet is FE 05, the part number 1 or 2, that part's 16 ciphertext bytes and a
        // trailing 0, making 20 bytes.
        return listOf(1, 2).map { part ->
            bytes(0xFE, 0x05, part) + encrypted.copyOfRange((part - 1) * 16, part * 16) + bytes(0)
        }
    }

    @Test
    fun fingerModeStreamsValuesWaveDriveGainAndTheDecryptedSerial() {
        val oximeter = Oximeter("00:11:22:33:44:01", "AIMO9-A1", 0x09)
        connect(oximeter, finger)
        assertEquals(Constants.FINGER_MODE, Constants.mMode)
        // Waits until the last write to the device is FF 04 03.
        awaitMain { oximeter.written()?.contentEquals(bytes(0xFF, 0x04, 0x03)) == true }

        // 0x02: SpO2, PR, RP, PI
        val values = sendUntilPosted<RealTimeDataBean>(oximeter, FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x02, 97, 72, 5, 12, 0, 0))
        // Bytes 2 to 5 map to SpO2 97, PR 72, RP 5 and PI 12.
        assertEquals(RealTimeDataBean(pr = 72, spo = 97, pi = 12, rp = 5), values)

        // Sent once with no retry, because the subscription is already up; single also checks that
        // one packet makes one bean.
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10))
        val wave = recorder.of<RealTimeBean>().single()
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), wave.ppgdata)
        assertArrayEquals(ByteArray(5), wave.rpdata)

        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x01, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 7, 3))
        val driveGain = recorder.of<DriveGainBean>().single()
        // With 11 bytes after FF 01, drive is taken from byte 13 and gain from byte 14, both as
        // strings.
        assertEquals("7" to "3", driveGain.drive to driveGain.gain)

        encryptedSerialPackets("AB12CD34EF56GH78").forEach { oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, it) }
        // The two chunks make one bean holding the whole serial plus its first and last four
        // characters.
        assertEquals(listOf(SerialNumBean("AB12CD34EF56GH78", "AB12", "GH78")), recorder.of<SerialNumBean>())
    }

    @Test
    fun aShortLocalNameOnlyPicksTheSecondFingerCharacteristic() {
        val oximeter = Oximeter("00:11:22:33:44:02", "AIMO9-B2", 0x08)
        // With 0x08 as the third argument, only FINGER_CHAR_UUID_2 is offered, and readings arrive
        // on it in the same layout.
        connect(oximeter, mapOf(FINGER_SERVICE_UUID to listOf(FINGER_CHAR_UUID_2)))
        val values = sendUntilPosted<RealTimeDataBean>(oximeter, FINGER_SERVICE_UUID, FINGER_CHAR_UUID_2, bytes(0xFF, 0x02, 95, 80, 4, 9, 0, 0))
        assertEquals(RealTimeDataBean(pr = 80, spo = 95, pi = 9, rp = 4), values)
    }

    @Test
    fun fingerMode2WritesItsStartCommandAndPostsTheSerialAsHex() {
        val oximeter = Oximeter("00:11:22:33:44:03", "PO-FSRK-3", 0x09)
        connect(oximeter, finger)
        // A name containing FSRK selects FINGER_MODE2, whose start command is FF 05 04.
        assertEquals(Constants.FINGER_MODE2, Constants.mMode)
        awaitMain { oximeter.written()?.contentEquals(bytes(0xFF, 0x05, 0x04)) == true }
        val serial = sendUntilPosted<SerialNoDataBean>(oximeter, FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFE, 0x06, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F))
        // The six bytes after FE 06 are posted as upper-case hex, two digits each.
        assertEquals("0A1B2C3D4E5F", serial.sn)
    }

    @Test
    fun anyOtherNameIsHandModeWithPiCarriedInTwoBytes() {
        val oximeter = Oximeter("00:11:22:33:44:04", "WRIST-4", 0x09)
        connect(oximeter, mapOf(HAND_SERVICE_UUID to listOf(HAND_CHAR_UUID)))
        // With neither AIMO9 nor FSRK in the name, the mode is HAND_MODE on the hand service.
        assertEquals(Constants.HAND_MODE, Constants.mMode)
        // 0x02: PR, SpO2, PI low, RP, -, -, PI high (x250)
        val values = sendUntilPosted<RealTimeDataBean>(oximeter, HAND_SERVICE_UUID, HAND_CHAR_UUID, bytes(0xFF, 0x02, 70, 98, 20, 9, 0, 1))
        // PI is the low byte plus 250 times the high byte: 20 + 1 × 250 = 270. Byte 2 is PR and
        // byte 3 is SpO2, the reverse of the finger layout.
        assertEquals(RealTimeDataBean(pr = 70, spo = 98, pi = 270, rp = 9), values)
    }

    @Test
    fun shortAndForeignPacketsAreDropped() {
        val oximeter = Oximeter("00:11:22:33:44:05", "AIMO9-E5", 0x09)
        connect(oximeter, finger)
        sendUntilPosted<RealTimeDataBean>(oximeter, FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x02, 97, 72, 5, 12, 0, 0))
        // Clearing after one good reading means any event recorded below came from a packet that
        // should have been dropped.
        recorder.events.clear()

        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x02, 97, 72, 5, 12, 0)) // values need 8 bytes
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x02))
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_TXCHAR_UUID, bytes(0xFF, 0x02, 97, 72, 5, 12, 0, 0)) // not the notify channel
        val (first, second) = encryptedSerialPackets("AB12CD34EF56GH78")
        // The same 20 bytes as the first chunk, but with 07 as the second header byte.
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFE, 0x07) + first.copyOfRange(2, 20)) // foreign header
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, second.copyOfRange(0, 19)) // a chunk is 20 bytes
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, second)
        // Draining the main looper lets any late event be recorded before the check.
        awaitMain { true }
        assertEquals(emptyList<Any>(), recorder.events)

        // The lone final chunk leaves no half serial behind: the next full pair is decrypted.
        listOf(first, second).forEach { oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, it) }
        assertEquals(listOf(SerialNumBean("AB12CD34EF56GH78", "AB12", "GH78")), recorder.of<SerialNumBean>())
    }

    @Test
    fun aConnectErrorIsReportedAndRetried() {
        val oximeter = Oximeter("00:11:22:33:44:06", "AIMO9-F6", 0x09)
        startService(oximeter)
        // A failed connection status with the state disconnected is expected to make the service
        // open a second GATT client.
        shadowOf(oximeter.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        awaitMain { shadowOf(oximeter.device).bluetoothGatts.size == 2 }
        // The failure is posted exactly once, as BleConnEvent(false).
        assertEquals(listOf(BleConnEvent(false)), recorder.of<BleConnEvent>())
    }

    @Test
    fun aLostLinkIsReported() {
        val oximeter = Oximeter("00:11:22:33:44:07", "AIMO9-G7", 0x09)
        connect(oximeter, finger)
        shadowOf(oximeter.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // Checks the last event, since the connected event is already recorded.
        awaitMain { recorder.of<BleConnEvent>().last() == BleConnEvent(false) }
        assertTrue(!Constants.isbleconn)
    }

    @Test
    fun destroyingTheServiceReportsItsLinkAsDown() {
        val oximeter = Oximeter("00:11:22:33:44:08", "AIMO9-H8", 0x09)
        // destroy runs the service's onDestroy right after the link is up.
        connect(oximeter, finger).destroy()
        assertEquals(BleConnEvent(false), recorder.of<BleConnEvent>().last())
        assertTrue(!Constants.isbleconn)
    }

    @Test
    fun withoutASavedMacNothingIsScannedOrConnected() {
        Robolectric.buildService(BleService::class.java).create()
        awaitMain { true }
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
