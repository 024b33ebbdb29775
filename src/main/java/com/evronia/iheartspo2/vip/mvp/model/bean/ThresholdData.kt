package com.evronia.iheartspo2.vip.mvp.model.bean

import java.io.Serializable

/**
 * Equality compares the reference of b, not its bytes.
 */
data class ThresholdData @JvmOverloads constructor(val b: ByteArray) : Serializable
