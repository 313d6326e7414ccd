/*
 * Measures latency by resolving a host, running the system ping binary with a reply count and
 * deadline, and parsing its text summary into a PingResult. Any failure along that path yields
 * null. isConnected separately checks whether the active network uses Wi-Fi, cellular or Ethernet.
 */
package com.zenretra.facesdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.URI
import java.util.regex.Pattern

object PingUtil {
    const val BAIDU_URL = "www.baidu.com"

    private const val DEFAULT_COUNT = 10
    /**
     * Seconds passed to ping -w, a deadline for the whole run rather than per reply.
     */
    private const val TIME_OUT = 5
    /**
     * Matches a dotted IPv4 address whose four parts each range from 0 to 255.
     */
    private const val ipRegex =
        "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))"

    /**
     * min = 72.353, avg = 77.933, max = 89.638, mdev = 6.622,丢包率：0%
     * min 为最小延迟, avg 为平均延迟, max 为最大延迟, mdev为延迟的抖动，标准差
     */
    fun ping(url: String, count: Int = DEFAULT_COUNT, timeout: Int = TIME_OUT): PingResult? {
        try {
            // Resolution happens first, so a hostname may trigger a DNS lookup; failures throw and
            // are caught below.
            val pingHost = InetAddress.getByName(url).hostAddress
            val domain = getDomain(pingHost) ?: return null
            val pingCommand = createSimplePingCommand(count, timeout, domain)
            val result = ping(pingCommand)
            Log.i("", "getRTT: $result")
            if (null != result) {
                // The 19 skips "min/avg/max/mdev = ", and length - 4 drops " ms" plus the appended
                // newline. For example, "rtt min/avg/max/mdev = 72.353/77.933/89.638/6.622 ms"
                // leaves "72.353/77.933/89.638/6.622", which is split in that order. A missing
                // summary makes parsing throw, giving null.
                val index = result.indexOf("min/avg/max/mdev") + 19
                val rttString = result.substring(index, result.length - 4)
                val rttArrays = rttString.split("/").toTypedArray()
                val min = rttArrays[0].toFloat()
                val avg = rttArrays[1].toFloat()
                val max = rttArrays[2].toFloat()
                val mdev = rttArrays[3].toFloat()

                val receivedStringIndex = result.indexOf("received,")
                val receivedString = result.substring(receivedStringIndex)
                // After "received," the text up to "packet" is kept, so "10 received, 0% packet
                // loss" yields " 0% " with its spaces.
                val packetLossRate: String = receivedString.substring(9, receivedString.indexOf("packet"))
                Log.i(
                    "TAG",
                    "ping 结果响应： min:$min\navg: $avg\nmax: $max\nmdev: $mdev\n 丢包率：$packetLossRate"
                )
                return PingResult(min = min, max = max, avg = avg, mdev = mdev, packetLossRate = packetLossRate)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun getDomain(url: String): String? {
        var domain: String? = null
        try {
            domain = URI.create(url).host
            // A bare IPv4 string has no URI host, so the regex fallback returns the address
            // itself; anything else without a host gives null.
            if (domain == null && isMatch(ipRegex, url)) {
                domain = url
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return domain
    }

    private fun isMatch(regex: String, url: String): Boolean {
        return Pattern.matches(regex, url)
    }

    private fun ping(command: String): String? {
        var p: Process? = null
        try {
            // exec splits the command on whitespace, and the read loop below blocks until ping
            // exits.
            p = Runtime.getRuntime().exec(command)//开启进程执行ping命令
            //必须在destroy()之前处理完成，否则，p为null
            val `is` = p.inputStream
            val reader = BufferedReader(InputStreamReader(`is`))
            val ret = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                ret.append(line).append("\n")
            }
            reader.close()
            `is`.close()
            return ret.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            p?.destroy()
        }
        return null
    }

    private fun createSimplePingCommand(count: Int, timeout: Int, domain: String): String {
        return "/system/bin/ping -c $count -w $timeout $domain"
    }

    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null capabilities and thus false.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // Only these three transports count; a network with any other transport alone reports
        // false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

}
