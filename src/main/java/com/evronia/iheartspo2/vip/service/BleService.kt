/*
 * Bound service that, on creation, connects to the mac saved by the bind screen and retries at
 * once on connect errors. Once connected, it picks a data mode from the device name and
 * advertising record, then starts notifications through BleHelpUtils after a short delay.
 * Connection state is published both in Constants.isbleconn and as a BleConnEvent on EventBus.
 * Clients reach the instance through BleBinder, and onDestroy disconnects and clears the held
 * mirror.
 */
package com.evronia.iheartspo2.vip.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.evronia.iheartspo2.vip.Constants
import com.evronia.iheartspo2.vip.Constants.Companion.FINGERNAME_2
import com.evronia.iheartspo2.vip.Constants.Companion.FINGER_MODE
import com.evronia.iheartspo2.vip.Constants.Companion.FINGER_MODE2
import com.evronia.iheartspo2.vip.Constants.Companion.HANDNAME
import com.evronia.iheartspo2.vip.Constants.Companion.HAND_MODE
import com.evronia.iheartspo2.vip.Constants.Companion.OXIMETER_TYPE_1
import com.evronia.iheartspo2.vip.Constants.Companion.OXIMETER_TYPE_2
import com.evronia.iheartspo2.vip.event.BleConnEvent
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_CHAR_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_CHAR_UUID_2
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.FINGER_SERVICE_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.HAND_CHAR_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.HAND_SERVICE_UUID
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.bleHandMode
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.bleNotifyFingerMode
import com.evronia.iheartspo2.vip.utils.BleHelpUtils.bleNotifyFingerMode2
import com.evronia.iheartspo2.vip.utils.SpUtils
import com.vise.baseble.ViseBle
import com.vise.baseble.callback.IConnectCallback
import com.vise.baseble.common.BleExceptionCode
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

class BleService : Service() {
    /**
     * Read once in onCreate. An empty value means no bound device and stops both the first attempt
     * and any retry.
     */
    var mac = ""
    var usercode = ""
    val TAG = BleService::class.java.simpleName
    private var mdeviceMirror: DeviceMirror? = null
    /**
     * Set only on the FINGER_MODE path, where it selects which characteristic UUID is used. The
     * value carries over to later reconnects.
     */
    private var oximeterType: String = ""//单手指型的蓝牙设备类型

    companion object {
        /**
         * Companion-level, so the count is shared by every BleService instance.
         */
        private var disconnectSeconds = 0
    }

    /**
     * Uses the main looper, so mRunnable runs on the main thread.
     */
    var mDisconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Once posted, reposts itself every 1000 ms, counting in disconnectSeconds, which the
     * companion shares across service instances.
     */
    var mRunnable: Runnable = object : Runnable {
        override fun run() {
            disconnectSeconds++
            mDisconnectHandler.postDelayed(this, 1000)
        }
    }


    /**
     * A null mirror is ignored entirely, and no connected event is sent.
     */
    private fun towork(deviceMirror: DeviceMirror?) {
        if (deviceMirror != null) {
            mdeviceMirror = deviceMirror
            // Connection is announced before the mode is worked out.
            sendBleConn(true)
            // For FINGER_MODE, the advertising record picks the subtype. A complete local name
            // gives TYPE_1, otherwise a short name gives TYPE_2, and neither gives TYPE_1. For
            // example, a record with only a short name selects FINGER_CHAR_UUID_2.
            if (deviceMirror.bluetoothLeDevice.name.length >= 5 && deviceMirror.bluetoothLeDevice.name
                    .substring(0, 5) == Constants.FINGERNAME
            ) {
                Constants.mMode = FINGER_MODE
                var shortNameLength = deviceMirror.bluetoothLeDevice.adRecordStore.mLocalNameShort.length//找服务的设备名字
                var completeNameLength =
                    deviceMirror.bluetoothLeDevice.adRecordStore.mLocalNameComplete.length//找服务的设备名字
                if (completeNameLength > 0) {
                    oximeterType = OXIMETER_TYPE_1
                } else if (shortNameLength > 0) {
                    oximeterType = OXIMETER_TYPE_2
                } else oximeterType = OXIMETER_TYPE_1
            } else if (deviceMirror.bluetoothLeDevice.name.contains(FINGERNAME_2)) {
                Constants.mMode = FINGER_MODE2
            } else if (deviceMirror.bluetoothLeDevice.name == HANDNAME) Constants.mMode = HAND_MODE
            else Constants.mMode = HAND_MODE
            // Notification setup runs 300 ms after connecting, on an io thread, not inside the
            // connect callback.
            Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe {

                    // Constants.mMode is read when the timer fires, so its global value at that
                    // moment decides which setup runs.
                    if (Constants.mMode == FINGER_MODE) {
                        if (oximeterType == OXIMETER_TYPE_1)
                            bleNotifyFingerMode(
                                deviceMirror,
                                FINGER_SERVICE_UUID,
                                FINGER_CHAR_UUID
                            )
                        else if (oximeterType == OXIMETER_TYPE_2)
                            bleNotifyFingerMode(
                                deviceMirror,
                                FINGER_SERVICE_UUID,
                                FINGER_CHAR_UUID_2
                            )
                    } else if (Constants.mMode == FINGER_MODE2) {
                        bleNotifyFingerMode2(
                            deviceMirror,
                            FINGER_SERVICE_UUID,
                            FINGER_CHAR_UUID
                        )
                    } else if (Constants.mMode == HAND_MODE) {
                        bleHandMode(deviceMirror, HAND_SERVICE_UUID, HAND_CHAR_UUID)
                    }
                }
        }
    }


    private fun sendBleConn(conn: Boolean) {
        // The flag is set before posting, so subscribers that read Constants.isbleconn see the new
        // state.
        Constants.isbleconn = conn
        EventBus.getDefault().post(BleConnEvent(conn))
    }


    /**
     * Each bind gets a new BleBinder, but getService always returns this same service.
     */
    override fun onBind(intent: Intent): IBinder? {
        //持有Service对象,供Activity和Service进行数据交换
        return BleBinder()
    }

    inner class BleBinder : Binder() {
        fun getService(): BleService {
            return this@BleService
        }

    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // SpUtils returns the stored value, or "" when none is saved, cast to String.
        mac = SpUtils[this, SpUtils.DEVICE_MAC, ""] as String
        usercode = SpUtils[this, SpUtils.USER_CODE, ""] as String
        if (mac.isEmpty()) {
            return
        } else {
            toconnet()
        }
    }


    private fun toconnet() {
        // Clears ViseBle's existing state before a fresh connect.
        ViseBle.getInstance().clear()
        ViseBle.getInstance().connectByMac(mac, object : IConnectCallback {
            override fun onConnectFailure(exception: BleException?) {
                // Only a CONNECT_ERR code, compared as text, triggers a retry, which is immediate
                // and unbounded while mac is non-empty. A null exception becomes "null" and ends
                // the attempts without posting false.
                if (exception?.code.toString() == BleExceptionCode.CONNECT_ERR.toString()) {
                    if (mac.isEmpty())
                        return
                    sendBleConn(false)
                    toconnet()
                }
            }

            override fun onConnectSuccess(deviceMirror: DeviceMirror?) {
                towork(deviceMirror)
            }

            // A disconnect posts false but starts no reconnect.
            override fun onDisconnect(isActive: Boolean) {
                sendBleConn(false)
                Log.d(TAG, "bleconnfalse")
            }
        }
        )
    }


    override fun onDestroy() {
        super.onDestroy()
        // Disconnects first, then releases the mirror held since the last successful connect.
        ViseBle.getInstance().disconnect()
        mdeviceMirror?.clear()
    }
}
