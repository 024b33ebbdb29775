/*
 * Serializable value that wraps a single non-null sn string.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class SerialNoDataBean(val sn: String) : Serializable
