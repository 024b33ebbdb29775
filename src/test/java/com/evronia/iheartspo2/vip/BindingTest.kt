/*
 * Runs BleBindingActivity against Robolectric's shadowed Bluetooth. Fake oximeters advertise, the
 * test reads the rows the device list shows and taps one, then checks what SpUtils saved and which
 * activity was started. Scan results reach the list asynchronously, so rows waits for them before
 * laying the list out and reading it.
 */
package com.evronia.iheartspo2.vip

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evronia.iheartspo2.vip.ui.activity.BleBindingActivity
import com.evronia.iheartspo2.vip.ui.activity.MainActivity
import com.evronia.iheartspo2.vip.utils.SpUtils
import com.vise.baseble.ViseBle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        adapter = bluetoothOn()
    }

    @After
    fun tearDown() {
        // ViseBle is reached through a process-wide instance, so its state is cleared between
        // tests.
        ViseBle.getInstance().clear()
    }

    /** The rows the list shows, as name to MAC, once the scan results have gone through. */
    private fun rows(activity: BleBindingActivity, count: Int): List<Pair<String, String>> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_device)
        // After count rows appear, the sleep and a further drain of the main looper let late or
        // duplicate results reach the list before it is read.
        awaitMain { list.adapter!!.itemCount >= count }
        Thread.sleep(200)
        awaitMain { true }
        // Measuring and laying the list out at 1080 by 1920 creates its view holders;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.tv_devicename).text.toString() to row.findViewById<TextView>(R.id.tv_mac).text.toString()
        }
    }

    private fun tap(activity: BleBindingActivity, name: String) {
        val list = activity.findViewById<RecyclerView>(R.id.rv_device)
        // A name not in the list gives -1, and the !! below then fails the test.
        val position = rows(activity, 1).indexOfFirst { it.first == name }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun listsTheMatchingDevicesOnceAndATapBindsTheTappedOne() {
        // The language is stored before the activity is built, so its labels come out in Japanese.
        app.getSharedPreferences("SPO2_CONFIG", Context.MODE_PRIVATE).edit().putString("CURRENT_LANGUAGE", "JP").commit()
        val activity = Robolectric.buildActivity(BleBindingActivity::class.java).setup().get()
        assertEquals("デバイスを登録", activity.findViewById<TextView>(R.id.tv_scan).text.toString())
        assertEquals("戻る", activity.findViewById<TextView>(R.id.tv_back).text.toString())

        val finger = Oximeter("00:11:22:33:66:01", "AIMO9-B1")
        val finger2 = Oximeter("00:11:22:33:66:02", "ZZ-FSRK-2")
        // Two matching names, one that matches neither, and the first one advertised a second time
        // to check that it is listed only once.
        finger.advertise(adapter)
        Oximeter("00:11:22:33:66:03", "Headset").advertise(adapter)
        finger2.advertise(adapter)
        finger.advertise(adapter)

        // Compared as a set because rows may come in any order; the size check below catches a
        // duplicate.
        assertEquals(setOf(finger.name to finger.mac, finger2.name to finger2.mac), rows(activity, 2).toSet())
        assertEquals(2, rows(activity, 2).size)

        tap(activity, finger2.name)
        assertEquals(finger2.mac, SpUtils[app, SpUtils.DEVICE_MAC, ""])
        assertEquals(finger2.name, SpUtils[app, SpUtils.DEVICE_NAME, ""])
        // A name containing FSRK is saved with FINGER_MODE2.
        assertEquals(Constants.FINGER_MODE2, SpUtils[app, SpUtils.DEVICE_MODE, 0])
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<TextView>(R.id.tv_back).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun acceptingTheBluetoothRequestStartsTheScan() {
        // With Bluetooth off, the activity is expected to ask for it to be enabled rather than
        // scan.
        shadowOf(adapter).setEnabled(false)
        val activity = Robolectric.buildActivity(BleBindingActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        shadowOf(adapter).setEnabled(true)
        // Bluetooth is on before the OK result arrives, so the scan can start from the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        val oximeter = Oximeter("00:11:22:33:66:04", "AIMO9-B4")
        oximeter.advertise(adapter)
        assertEquals(listOf(oximeter.name to oximeter.mac), rows(activity, 1))
    }

    @Test
    fun theModeFollowsTheName() {
        val activity = Robolectric.buildActivity(BleBindingActivity::class.java).setup().get()
        // A name starting with AIMO9 gives FINGER_MODE, one containing FSRK gives FINGER_MODE2,
        // and one with AIMO9 elsewhere gives WATCH_MODE.
        val modes = mapOf("AIMO9-C1" to Constants.FINGER_MODE, "X-FSRK-C2" to Constants.FINGER_MODE2, "X-AIMO9-C3" to Constants.WATCH_MODE)
        // The index i gives each device its own MAC, ending in 00, 01 or 02.
        modes.keys.forEachIndexed { i, name -> Oximeter("00:11:22:33:77:0$i", name).advertise(adapter) }
        rows(activity, 3)
        modes.forEach { (name, mode) ->
            tap(activity, name)
            assertEquals(name, SpUtils[app, SpUtils.DEVICE_NAME, ""])
            assertEquals(mode, SpUtils[app, SpUtils.DEVICE_MODE, 0])
        }
    }
}
