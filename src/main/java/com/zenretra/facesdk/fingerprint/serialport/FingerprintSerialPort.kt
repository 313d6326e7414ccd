/*
 * Owns the serial link to the fingerprint reader. Opening powers the module and installs a
 * callback that appends incoming bytes to mBuffer. write clears that buffer and sends a request,
 * and read waits until a reply arrives and stops growing, then copies it out. Calls must go write
 * and then read, since the reset in write is what separates one reply from the next.
 */
package com.zenretra.facesdk.fingerprint.serialport

import android.os.SystemClock
import android.util.Log
import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.utils.ESGTUtils
import java.io.IOException
import java.lang.System.arraycopy
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial

/**
 * 指纹串口
 */
class FingerprintSerialPort {
    private var mMySerial: MySerial? = null
    private val mBuffer = ByteArray(1024 * 100)
    /**
     * Count of valid bytes in mBuffer; the callback appends here and write sets it to 0.
     */
    private var mCurrentSize = 0

    fun openSerialPort() {
        ESGTUtils.powerUpR336TTL()
        mMySerial = MySerial.Builder().apply {
           setSerialPath(ESSerialPort.tTlPort)
            setBaudRate(115200)
            setCallback(object : ISerialDataCallback {
                override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                    if (data != null && len > 0) {
                        // Bytes past mBuffer's 102400 capacity are dropped.
                        val count = minOf(len, data.size, mBuffer.size - mCurrentSize)
                        if (count > 0) {
                            arraycopy(data, 0, mBuffer, mCurrentSize, count)
                            mCurrentSize += count
                        }
                    }
                }
            })
        }.build().apply { openPort() }
    }

    fun closeSerialPort() {
        mMySerial?.closePort()
        mMySerial = null
        ESGTUtils.powerDownR336TTL()
    }

    /**
     * 等待数据到达，并在接收数据量连续三次不变后复制到 buffer
     */
    @Synchronized
    fun read(buffer: ByteArray, waitTime: Long): Int {
        val sleepTime = 10L
        // waitTime times 50 gives the number of 10 ms polls; waitTime 100 allows 500 polls, about
        // 5 seconds, for the first byte.
        val sleepCount = (waitTime * 50) / sleepTime
        val ints = IntArray(3)

        var i = 0L
        while (i < sleepCount) {
            if (mCurrentSize == 0) {
                SystemClock.sleep(sleepTime)
                i++
            } else break
        }

        if (mCurrentSize > 0) {
            var isReceived = false
            // Ends once three samples 10 ms apart match; ints starts at zeros, so at least three
            // samples are taken.
            while (!isReceived){
                ints[0] = ints[1]
                ints[1] = ints[2]
                ints[2] = mCurrentSize
                Log.i(
                    "",
                    "read2    mCurrentSize=$mCurrentSize"
                )
                isReceived = ints[0] == ints[1] && ints[1] == ints[2]
                SystemClock.sleep(sleepTime)
            }

        }
        // Copies at most the caller's buffer length and returns 0 if nothing arrived.
        val size = minOf(mCurrentSize, buffer.size)
        if (size > 0) {
            arraycopy(mBuffer, 0, buffer, 0, size)
        }
        return size
    }

    @Throws(IOException::class)
    @Synchronized
    fun write(data: ByteArray) {
        mCurrentSize = 0
        mMySerial?.writePort(data)
    }
}
