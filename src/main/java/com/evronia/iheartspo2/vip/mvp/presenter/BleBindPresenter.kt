/*
 * Runs the scan-and-bind step for BLE devices. startscan hooks the model's scan callback, skips
 * addresses it has already seen, keeps only names containing "FSRK" or "AIMO9", and pushes the
 * growing list to the attached view. binddevice then saves the chosen entry's mac, its name and a
 * mode derived from that name. The two methods share deviceSet and devices, so a position given to
 * binddevice indexes the list last sent through setBleList.
 */
package com.evronia.iheartspo2.vip.mvp.presenter

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.evronia.iheartspo2.vip.Constants
import com.evronia.iheartspo2.vip.Constants.Companion.FINGERNAME
import com.evronia.iheartspo2.vip.Constants.Companion.FINGERNAME_2
import com.evronia.iheartspo2.vip.Constants.Companion.FINGER_MODE
import com.evronia.iheartspo2.vip.Constants.Companion.FINGER_MODE2
import com.evronia.iheartspo2.vip.Constants.Companion.WATCH_MODE
import com.evronia.iheartspo2.vip.base.BasePresenter
import com.evronia.iheartspo2.vip.mvp.contract.BleBindContract
import com.evronia.iheartspo2.vip.mvp.model.BleBindModel
import com.evronia.iheartspo2.vip.mvp.model.bean.BleBindBean
import com.evronia.iheartspo2.vip.utils.SpUtils
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers

class BleBindPresenter : BasePresenter<BleBindContract.View>(), BleBindContract.Presenter {


    private val TAG = BleBindPresenter::class.java.simpleName

    private val bleModel by lazy {
        BleBindModel()
    }

    /**
     * Addresses already handled; add returns false for a repeat, so each mac is processed once per
     * presenter, across repeated scans too.
     */
    private var deviceSet: MutableSet<String>? = mutableSetOf()
    /**
     * Grows in discovery order, and the same instance is handed to the view on every update.
     */
    private var devices: ArrayList<BleBindBean>? = ArrayList()
    private var count = 0

    override fun stopscan() {
        bleModel.stopScan()
    }

    /**
     * position must index devices as last sent to the view, and the chosen device's mac and name
     * must be non-null.
     */
    override fun binddevice(position: Int, context: Context) {
        if (devices != null) {
            // The scan is stopped before saving, so no later result changes the list after a
            // choice.
            bleModel.stopScan()
            SpUtils.put(
                context, SpUtils.DEVICE_MAC, devices!![position]
                    .mac!!
            )
            SpUtils.put(
                context, SpUtils.DEVICE_NAME, devices!![position].name!!

            )
            // The first five characters equal to FINGERNAME give FINGER_MODE, and a name
            // containing FINGERNAME_2 gives FINGER_MODE2. Any other name stores WATCH_MODE without
            // touching Constants.mMode.
            if (devices!![position].name!!.length >= 5 && devices!![position].name!!
                    .substring(0, 5) == FINGERNAME
            ) {
                Constants.mMode = FINGER_MODE
                SpUtils.put(context, SpUtils.DEVICE_MODE, FINGER_MODE)
            } else if (devices!![position].name!!.length >= 5 && devices!![position].name!!
                    .contains(FINGERNAME_2)
            ) {
                Constants.mMode = FINGER_MODE2
                SpUtils.put(context, SpUtils.DEVICE_MODE, FINGER_MODE2)
            } else SpUtils.put(context, SpUtils.DEVICE_MODE, WATCH_MODE)
        }

    }


    override fun startscan() {
        checkViewAttached()
        bleModel.getDeviceList()

        // Each scan result is wrapped in an Observable that emits at most once and is delivered on
        // the main thread, so list changes and view calls happen there.
        bleModel.onScanListListener = { device ->
            val t =
                Observable
                    .create(ObservableOnSubscribe<BluetoothDevice> { emitter ->
                        if (device != null) {
                            emitter.onNext(device.device)
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())


            t.subscribe {
                // A SecurityException thrown while reading the name or address is swallowed, and
                // that device is skipped.
                try {
                    val name = it?.name
                    val address = it?.address
                    val b = deviceSet?.add(address!!)
                    if (b!!) {
                        // Every first-seen device whose name fails this test, including unnamed
                        // ones, calls showError, so one scan can report NotFound many times.
                        if (name != null && (name.contains("FSRK") || name.contains("AIMO9"))) {
                            devices?.add(BleBindBean(name, address!!, 0))
                            if (devices != null && mRootView != null) {
                                mRootView!!.setBleList(devices)
                            }
                        } else if (mRootView != null) {
                            mRootView!!.showError("NotFound", 0)
                        }

                    }
                } catch (e: SecurityException) {

                }
            }
        }

        // Scan state is only asserted non-null and is otherwise ignored.
        bleModel.onScanStateListListener = {
            it!!
        }
    }
}
