package com.evronia.iheartspo2.vip

class Constants {
    companion object {
        // Device names: a finger oximeter's name starts with FINGERNAME or holds FINGERNAME_2
        const val FINGERNAME = "AIMO9"
        const val FINGERNAME_2 = "FSRK"
        const val HANDNAME = "HAND"

        const val FINGER_MODE = 1
        const val FINGER_MODE2 = 2
        const val WATCH_MODE = 3
        const val HAND_MODE = 4

        // Finger oximeter types, told apart by the local names in the advertisement
        const val OXIMETER_TYPE_1 = "TYPE_1"
        const val OXIMETER_TYPE_2 = "TYPE_2"

        var mMode = 0
        var isbleconn = false
    }
}
