/*
 * Holds a single Boolean flag, b, as an immutable data value.
 */
package com.evronia.iheartspo2.vip.event

data class BleConnEvent(val b: Boolean)
