/*
 * Serializable pair of byte arrays; data-class equality compares the arrays by reference.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class RealTimeBean(val ppgdata : ByteArray,val rpdata : ByteArray) : Serializable {
}
