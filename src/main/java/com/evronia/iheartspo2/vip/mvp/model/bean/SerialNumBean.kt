/*
 * Serializable value holding sn, first4 and last4 strings, all non-null.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class SerialNumBean(val sn: String, val first4: String, val last4: String) : Serializable{
}
