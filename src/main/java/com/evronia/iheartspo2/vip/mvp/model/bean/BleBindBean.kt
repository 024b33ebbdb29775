/*
 * Serializable value holding a nullable name, a non-null mac string and an Int type.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class BleBindBean(val name: String?, val mac: String, val type: Int) : Serializable {

}
