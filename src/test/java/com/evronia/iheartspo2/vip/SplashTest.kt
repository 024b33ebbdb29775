/*
 * Drives SplashActivity under Robolectric: the language and settings it picks on first and later
 * launches, the first oximeter it binds from a scan, how it resumes after Bluetooth is enabled,
 * and how it still opens MainActivity when a permission is denied. Results are read straight from
 * the "SPO2_CONFIG" preferences. tearDown restores the JVM default locale, which two tests change,
 * and clears the shared ViseBle instance.
 */
package com.evronia.iheartspo2.vip

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import com.evronia.iheartspo2.vip.ui.activity.MainActivity
import com.evronia.iheartspo2.vip.ui.activity.SplashActivity
import com.evronia.iheartspo2.vip.utils.SpUtils
import com.vise.baseble.ViseBle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("SPO2_CONFIG", Context.MODE_PRIVATE)
    /**
     * Captured at construction so tearDown can undo Locale.setDefault.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(defaultLocale)
        ViseBle.getInstance().clear()
    }

    /**
     * The ids are in the same order as the expected string lists.
     */
    private fun texts(activity: SplashActivity) = listOf(R.id.tv_web_icon, R.id.tv_connecting, R.id.tv_alert, R.id.btn_close)
        .map { activity.findViewById<TextView>(it).text.toString() }

    @Test
    fun firstLaunchTakesTheLanguageFromTheLocaleAndResetsTheBindingAndVersion() {
        // isFirst is not stored, so this counts as a first launch; the preset values must be
        // overwritten.
        settings.edit().putBoolean("HAS_BOUND", true).putString("VERSION", "2").commit()
        Locale.setDefault(Locale.GERMANY)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(listOf("SpO2-Monitor", "Verbinden…", "Bitte schalten Sie das Oximeter ein", "Schließen"), texts(activity))
        val alertSize = activity.findViewById<TextView>(R.id.tv_alert).textSize
        // The German alert text is 20dp, while the TW case expects 30dp; both are compared in
        // pixels at the activity's density.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, activity.resources.displayMetrics), alertSize, 0.01f)
        assertEquals("DE", settings.getString("CURRENT_LANGUAGE", null))
        assertFalse(settings.getBoolean("HAS_BOUND", true))
        assertEquals("1", settings.getString("VERSION", null))
    }

    @Test
    fun laterLaunchesKeepTheStoredLanguage() {
        // With isFirst false, the stored "TW" wins over the Japanese locale.
        settings.edit().putBoolean("isFirst", false).putString("CURRENT_LANGUAGE", "TW").commit()
        Locale.setDefault(Locale.JAPAN)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(listOf("血氧監測", "連線中…", "請開啟血氧機", "關閉"), texts(activity))
        val alertSize = activity.findViewById<TextView>(R.id.tv_alert).textSize
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, activity.resources.displayMetrics), alertSize, 0.01f)
    }

    @Test
    fun theFirstOximeterFoundIsBoundAndMainActivityOpens() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = bluetoothOn()
        // This device is advertised first, yet the test expects the second one to be bound.
        Oximeter("00:11:22:33:55:01", "Speaker").advertise(adapter)
        val oximeter = Oximeter("00:11:22:33:55:02", "AIMO9-S2")
        oximeter.advertise(adapter)

        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // HAS_BOUND is the last sign of binding, so the test waits for it before checking the
        // other stored values.
        awaitMain { settings.getBoolean("HAS_BOUND", false) }

        assertEquals(oximeter.mac, SpUtils[app, SpUtils.DEVICE_MAC, ""])
        assertEquals(oximeter.name, SpUtils[app, SpUtils.DEVICE_NAME, ""])
        assertEquals(Constants.FINGER_MODE, SpUtils[app, SpUtils.DEVICE_MODE, 0])
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun acceptingTheBluetoothRequestGoesOnToBindTheOximeter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = bluetoothOn()
        // Powered on but not enabled, so the activity asks the user to enable Bluetooth.
        shadowOf(adapter).setEnabled(false)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Drains the intents started for a result until the enable request is found; first()
        // throws if none was started.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }

        shadowOf(adapter).setEnabled(true)
        Oximeter("00:11:22:33:55:03", "AIMO9-S3").advertise(adapter)
        // The adapter is enabled and the device advertised before RESULT_OK arrives, so the scan
        // started in response finds it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        awaitMain { settings.getBoolean("HAS_BOUND", false) }
        assertEquals("00:11:22:33:55:03", SpUtils[app, SpUtils.DEVICE_MAC, ""])
    }

    @Test
    fun aDeniedPermissionStartsNoScanAndTheFadeOpensMainActivityAnyway() {
        // No permissions are granted here, so the activity must request both.
        val adapter = bluetoothOn()
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        // Only runs the main looper once, letting the result handling finish.
        awaitMain { true }
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // Moves the clock past the fade, after which MainActivity must have been started even
        // without a scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
