/*
 * Provides static helpers that read addresses from the JVM's network interfaces and convert
 * between a dotted netmask and a prefix length. The address and MAC lookups walk NetworkInterface
 * enumerations and return null or an empty string when nothing matches. The mask helpers work only
 * on their arguments and share no state.
 */
package com.zenretra.face.system.network.zg

import java.net.NetworkInterface
import java.net.SocketException

class ZGIPUtil {
    companion object {

        @JvmStatic
        fun getIPAddress(useIPv4: Boolean): String? {
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val ni = interfaces.nextElement()
                    if (!ni.isUp) {
                        continue
                    }
                    val addresses = ni.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        if (!address.isLoopbackAddress) {
                            val sAddr = address.hostAddress
                            // The family is judged from the text alone: any colon means IPv6.
                            val isIPv4 = sAddr.indexOf(':') < 0
                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr
                            } else {
                                if (!isIPv4) {
                                    // For example, "fe80::1%wlan0" becomes "FE80::1".
                                    val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                    return if (delim < 0) sAddr.uppercase() else sAddr.substring(
                                        0,
                                        delim
                                    ).uppercase()
                                }
                            }
                        }
                    }
                }
            } catch (ignored: SocketException) {
                // A SocketException is printed, and the method then falls through to return null.
                ignored.printStackTrace()
            }
            return null
        }

        /**
         * Interface names are compared case-insensitively. An empty string means no interface
         * matched, the MAC could not be read, or enumeration threw.
         */
        fun getTargetMacAddress(targetName: String): String {
            return try {
                var address = ""
                val nets = NetworkInterface.getNetworkInterfaces()
                for (ni in nets) {
                    if (ni.name.equals(targetName, ignoreCase = true)) {
                        return readMacAddress(ni)
                    }
                }
                return address
            } catch (ex: Exception) {
                ex.printStackTrace()
                ""
            }

        }

        /**
         * Each byte is written as two uppercase hex digits followed by a colon, and the trailing
         * colon is then removed. For example, bytes 0x00 and 0xAB give "00:AB". If the interface
         * has no hardware address, the result is empty.
         */
        private fun readMacAddress(networkInterface: NetworkInterface): String {
            try {
                val macAsBytes = networkInterface.hardwareAddress ?: return ""
                val mac = StringBuilder()
                for (b in macAsBytes) {
                    mac.append(String.format("%02X:", b))
                }
                if (mac.isNotEmpty()) {
                    mac.deleteCharAt(mac.length - 1)
                }
                return mac.toString()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return ""
        }

        fun getEthernetMac(): String {
            return getTargetMacAddress("eth0")
        }

        fun calcMaskByPrefixLength(length: Int): String {
            // Zero needs its own case because an Int shift by 32 is masked to a shift of 0.
            // Without it, the mask would come out as 255.255.255.255.
            if (length == 0) {
                return "0.0.0.0"
            }
            var mask = -0x1 shl 32 - length
            val partsNum = 4
            val bitsOfPart = 8
            val maskParts = IntArray(partsNum)
            for (i in 0 until partsNum) {
                val offset = i * bitsOfPart
                maskParts[partsNum - 1 - i] = mask shr offset and 0xff
            }
            var result = "" + maskParts[0]
            for (i in 1 until partsNum) {
                result = "$result." + maskParts[i]
            }
            return result
        }

        fun calcPrefixLengthByMack(netMask: String): Int {
            // Builds the binary digits least significant first. The caller reverses them, although
            // the order does not affect the count.
            fun toBin(i: Int): StringBuffer {
                val stringBuffer = StringBuffer()
                stringBuffer.append(i%2)
                var x = i/2
                while(x > 0) {
                    stringBuffer.append(x%2)
                    x /= 2
                }
                return stringBuffer
            }

            val tmp = netMask.split(Regex("\\."))
            var count = 0
            tmp.forEach {
                val pos = toBin(it.toInt()).reverse().toString()
                var start = 0
                var first = 0
                while (first < pos.length) {
                    first = pos.indexOf('1', start)
                    if (first == -1) {
                        break
                    }
                    count++
                    start = first + 1
                }
            }
            // Also prints the count to standard output.
            println(count)
            return count
        }
    }

}
