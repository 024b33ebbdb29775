/*
 * Serializable value pairing drive and gain strings with a ppgdata byte array.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class DriveGainBean(val drive : String,val gain : String,val ppgdata : ByteArray) : Serializable {
}
