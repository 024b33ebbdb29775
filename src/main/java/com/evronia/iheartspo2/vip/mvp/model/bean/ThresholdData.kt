/*
 * Serializable wrapper of one byte array; equality compares its reference.
 */
package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

data class ThresholdData(val b: ByteArray) : Serializable
