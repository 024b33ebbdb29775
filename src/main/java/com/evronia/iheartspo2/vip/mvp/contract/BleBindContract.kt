/*
 * Pairs a view, which accepts a nullable BleBindBean list or an error message with code, with a
 * presenter bound to it through IPresenter that exposes startscan, stopscan and binddevice.
 */
package com.evronia.iheartspo2.vip.mvp.contract

import android.content.Context

import com.hazz.kotlinmvp.base.IBaseView
import com.hazz.kotlinmvp.base.IPresenter
import com.evronia.iheartspo2.vip.mvp.model.bean.BleBindBean

import java.util.ArrayList

interface BleBindContract {

    interface View : IBaseView {

        fun setBleList(itemlist: ArrayList<BleBindBean>?)

        fun showError(errorMsg: String, errorCode: Int)
    }

    interface Presenter : IPresenter<View> {
        fun startscan()
        fun stopscan()
        fun binddevice(i: Int,ctx:Context)
    }

}
