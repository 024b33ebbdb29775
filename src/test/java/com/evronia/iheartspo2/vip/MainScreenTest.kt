/*
 * Drives MainActivity under Robolectric through three flows. The first binds BleService and shows
 * the connection state and readings once a simulated oximeter connects. The second covers tap
 * navigation and a serial number that arrives over EventBus. The third checks how the loading
 * overlay behaves under back presses and recreation. setUp stores "DE" as the language and marks
 * Bluetooth as disconnected, so the expected strings are German and the overlay appears unless a
 * test sets Constants.isbleconn itself.
 */
package com.evronia.iheartspo2.vip

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.evronia.iheartspo2.vip.event.BleConnEvent
import com.evronia.iheartspo2.vip.mvp.model.bean.SerialNoDataBean
import com.evronia.iheartspo2.vip.service.BleService
import com.evronia.iheartspo2.vip.ui.activity.BleBindingActivity
import com.evronia.iheartspo2.vip.ui.activity.HomeActivity
import com.evronia.iheartspo2.vip.ui.activity.MainActivity
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_CHAR_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_SERVICE_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_TXCHAR_UUID
import com.evronia.iheartspo2.vip.utils.SpUtils
import com.vise.baseble.ViseBle
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test must assign this before it ends, because tearDown destroys it unconditionally.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Constants.isbleconn is global and the second test sets it to true, so it is reset here;
        // while it is false, MainActivity opens with the loading overlay.
        Constants.isbleconn = false
        // commit() writes synchronously, so the language is stored before any activity is built.
        app.getSharedPreferences("SPO2_CONFIG", Context.MODE_PRIVATE).edit().putString("CURRENT_LANGUAGE", "DE").commit()
    }

    @After
    fun tearDown() {
        controller.destroy()
        // ViseBle is a process-wide singleton; clear() stops its connect scans and drops every
        // link, so nothing carries into the next test.
        ViseBle.getInstance().clear()
    }

    /**
     * Calls controller.get() each time, so it always reads the activity the controller currently
     * holds.
     */
    private fun text(id: Int) = controller.get().findViewById<TextView>(id).text.toString()

    @Test
    fun bindsBleServiceAndShowsTheConnectionAndReadingsBehindTheLoadingOverlay() {
        val adapter = bluetoothOn()
        val oximeter = Oximeter("00:11:22:33:88:01", "AIMO9-M1")
        // Advertising before setup works because advertise also registers the result for scans
        // that start later.
        oximeter.advertise(adapter)
        SpUtils.put(app, SpUtils.DEVICE_MAC, oximeter.mac)
        val service = Robolectric.buildService(BleService::class.java).create().get()
        // Robolectric returns this service's binder to any bindService call for BleService, so the
        // activity must end up holding the very same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BleService::class.java), service.onBind(Intent()))

        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The bind completes through the main looper, so the test waits for it instead of checking
        // at once.
        awaitMain { activity.bleService != null }
        assertSame(service, activity.bleService)
        val overlay = activity.supportFragmentManager.findFragmentByTag("loading") as LoadingDialogFragment
        // The German message shows that the "DE" setting from setUp reached the overlay.
        assertEquals("Verbindung wird hergestellt, bitte warten", overlay.requireView().findViewById<TextView>(R.id.tvLoadingMsg).text.toString())

        // accept() works on the newest BluetoothGatt of the device, so the test first waits for
        // the app to open one.
        awaitMain { shadowOf(oximeter.device).bluetoothGatts.isNotEmpty() }
        oximeter.accept(mapOf(FINGER_SERVICE_UUID to listOf(FINGER_CHAR_UUID, FINGER_TXCHAR_UUID)))
        awaitMain { text(R.id.tv_status) == "Connected" }
        // Once the status reads Connected, the overlay must already be gone.
        assertNull(activity.supportFragmentManager.findFragmentByTag("loading"))

        awaitMain {
            // The packet is sent inside the condition, so it is resent on every pass until the
            // screen shows it; the result then does not depend on when the app starts handling
            // notifications.
            oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x02, 97, 72, 5, 12, 0, 0))
            text(R.id.tv_spo) == "SpO2 97"
        }
        assertEquals("PR 72" to "PI 12", text(R.id.tv_pr) to text(R.id.tv_pi))
        // A second packet kind; the drive and gain texts expected next come from it.
        oximeter.notify(FINGER_SERVICE_UUID, FINGER_CHAR_UUID, bytes(0xFF, 0x01, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 7, 3))
        awaitMain { text(R.id.tv_drive_ir) == "Drive 7" }
        assertEquals("Gain 3", text(R.id.tv_gain_ir))
    }

    @Test
    fun tapsOpenTheBindingScreenAndTheReportsOfTheReceivedSerial() {
        // With the flag already true, no overlay is added, as the next assertion checks.
        Constants.isbleconn = true
        SpUtils.put(app, SpUtils.DEVICE_MAC, "00:11:22:33:88:02")
        SpUtils.put(app, SpUtils.DEVICE_NAME, "PO-FSRK-2")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertNull(activity.supportFragmentManager.findFragmentByTag("loading"))
        assertEquals("PO-FSRK-2 00:11:22:33:88:02", text(R.id.tv_mac_bind))

        activity.findViewById<TextView>(R.id.tv_mac_bind).performClick()
        assertEquals(BleBindingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Opening the binding screen also finishes MainActivity.
        assertTrue(activity.isFinishing)

        // The activity is finishing but has not been destroyed, so it still handles this post and
        // its title updates.
        EventBus.getDefault().post(SerialNoDataBean("0A1B2C3D4E5F"))
        awaitMain { text(R.id.tv_title) == "SN 0A1B2C3D4E5F" }
        activity.findViewById<TextView>(R.id.tv_his_data).performClick()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Both uid and uid0 carry the received serial, lang is the stored "DE" in lower case, and
        // his is "1".
        assertEquals(
            listOf("0A1B2C3D4E5F", "0A1B2C3D4E5F", "de", "1"),
            listOf("uid", "uid0", "lang", "his").map { home.getStringExtra(it) }
        )
    }

    @Test
    fun theOverlayIgnoresBackAndStaysOneThroughRecreationUntilTheDeviceConnects() {
        SpUtils.put(app, SpUtils.DEVICE_MAC, "00:11:22:33:88:03")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val overlay = controller.get().supportFragmentManager.findFragmentByTag("loading") as LoadingDialogFragment
        // The dialog should ignore back; after the looper runs it must still be showing.
        overlay.requireDialog().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlay.requireDialog().isShowing)

        // Recreation restores the dialog fragment from saved state, so exactly one overlay means
        // the new activity did not add a second one.
        controller.recreate()
        // A lambda, because recreate replaces the activity and each call must read the current
        // one.
        val overlays = { controller.get().supportFragmentManager.fragments.filterIsInstance<LoadingDialogFragment>() }
        assertEquals(1, overlays().size)
        // Posting the connected event directly is enough to dismiss the restored overlay.
        EventBus.getDefault().post(BleConnEvent(true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<LoadingDialogFragment>(), overlays())
    }
}
