/*
 * Identifies the board by exact matches on Build.MODEL, with a Build.DISPLAY prefix in one check,
 * and parses a number out of Build.DISPLAY. Several checks are built on others: isRK3566 also
 * accepts the model that isRK3566C matches, and isRK3568 also accepts isRKK56, which in turn
 * accepts isYMYTRKK56. isRK3568Large also reads a system property through the system manager that
 * ESSystem holds.
 */
package com.zenretra.face.system.utils

import android.os.Build
import com.zenretra.face.system.ESSystem

class RKUtils {
    companion object {

        /**
         * Reads the number inside the last parentheses of Build.DISPLAY,
         * using only the part before the first '.'; 0 if absent or invalid.
         */
        @JvmStatic
        fun getSystemVersionModifyDate(): Long{
            try {
                val fingerprint = Build.DISPLAY
                if(fingerprint.contains("(") && fingerprint.contains(")")){
                    // Example: for "X(123.4)", start is just after the last '(' and end is at the
                    // last ')', so timeStr is "123.4", the split keeps "123", and the result is
                    // 123. If the last ')' comes before the last '(', subSequence throws and the
                    // catch falls through to 0.
                    val start = fingerprint.lastIndexOf("(") + 1
                    val end = fingerprint.lastIndexOf(")")
                    val timeStr = fingerprint.subSequence(start, end).toString()
                    if(timeStr.contains(".")){
                        val timeList = timeStr.split(".")
                        return timeList[0].toLongOrNull()?:0L
                    }else{
                        return timeStr.toLongOrNull()?:0L
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
            return 0L
        }

        @JvmStatic
        fun isRK3399(): Boolean {
            return Build.MODEL == "rk3399"
        }

        fun isZG3399(): Boolean {
            return Build.MODEL == "pes-x2"
        }

        @JvmStatic
        fun isRK3288(): Boolean {
            return Build.MODEL == "rk3288"
        }

        @JvmStatic
        fun isRK3128(): Boolean {
            return Build.MODEL == "rk3128"
        }

        @JvmStatic
        fun isRK3566(): Boolean {
            return Build.MODEL == "F66V1_0" || isRK3566C()
        }

        @JvmStatic
        fun isRK3568(): Boolean {
            return Build.MODEL == "F68V1_0" || isRKK56()
        }

        fun isRK3566C(): Boolean {
            return Build.MODEL == "F66C"
        }

        @JvmStatic
        fun isRKK56(): Boolean{
            return Build.MODEL == "K56" || isYMYTRKK56();
        }

        @JvmStatic
        fun isYMYTRKK56(): Boolean {
            return Build.MODEL == "YT"
        }

        fun isRK3568Large(): Boolean{
            // True when persist.qz.single_lamp reads exactly "true", or on any model that isRKK56
            // accepts ("K56" or "YT").
            return ESSystem.instance()
                .systemManager
                .getSystemProperties("persist.qz.single_lamp") == "true"
                    || isRKK56()
        }

        fun isK28RK3288(): Boolean {
            val display = Build.DISPLAY
            return isRK3288() && display.startsWith("K28")
        }

    }
}
