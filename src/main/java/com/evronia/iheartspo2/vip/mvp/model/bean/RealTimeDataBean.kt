/*
 * Serializable value of four nullable Ints: pr, spo, pi and rp.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class RealTimeDataBean(val pr: Int?, val spo: Int? , val pi : Int? , val rp : Int?) :Serializable{
}
