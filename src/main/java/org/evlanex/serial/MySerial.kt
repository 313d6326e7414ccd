/*
 * Wraps a SerialPort built from a Builder, turning its open and close exceptions into Boolean
 * results and exposing its streams. Builder collects the port settings and build() hands that same
 * Builder instance to MySerial, which constructs SerialPort from it. setDataCallback writes into
 * this shared Builder rather than into the port.
 */
package org.evlanex.serial

import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.getDeviceModel

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.evlanex.serial.utils.SerialPort

class MySerial(private val builder: Builder) {
    private var mSerialPort = SerialPort(builder)

    /**
     * Returns false instead of throwing when openPort fails with SecurityException or IOException,
     * after printing the stack trace.
     */
    fun openPort(): Boolean {
        return try {
            mSerialPort.openPort()
            true
        } catch (e: SecurityException) {
            e.printStackTrace()
            false
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Only SecurityException is caught, so any other exception from closePort propagates to the
     * caller.
     */
    fun closePort(): Boolean {
        return try {
            mSerialPort.closePort()
            true
        } catch (e: SecurityException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A null array is rejected with false before reaching the port; otherwise the result of send
     * is returned.
     */
    fun writePort(data: ByteArray?): Boolean {
        return if (data == null) false else mSerialPort.send(data)
    }

    /**
     * Stores the callback on the Builder instance that SerialPort was constructed with, not on a
     * copy.
     */
    fun setDataCallback(dataCallback: ISerialDataCallback) {
        builder.callback = dataCallback
    }

    fun getInputStream():InputStream? = mSerialPort.getInputStream()

    fun getOutStream():OutputStream? = mSerialPort.getOutStream()

    class Builder {


        var callback: ISerialDataCallback? = null

        var noAvailableCountSleep: Int? = null

        // 按设备型号选择默认串口路径
        var serialPath : String = run {
            // Evaluated once when each Builder is created: GTR229 and RK3566C use tTlPortTwo,
            // RK3128 uses tTlPortTwo only when getDeviceModel() returns 200, and any other device
            // uses the RS232 port.
            if (ESFaceUtils.isGTR229()) {
                ESSerialPort.tTlPortTwo
            }  else if (ESFaceUtils.isRK3128()) {
                if (getDeviceModel() == 200) {
                    ESSerialPort.tTlPortTwo
                } else {
                    ESSerialPort.tTlPort
                }
            }  else  if (ESFaceUtils.isRK3566C()) {
                ESSerialPort.tTlPortTwo
            } else {
                ESSerialPort.getRS232Port()
            }
        }
        var baudRate: Int = 9600

        // 链式设置，供 Builder().setSerialPath(..).setBaudRate(..) 的写法
        @JvmName("withSerialPath")
        fun setSerialPath(serialPath: String) = apply { this.serialPath = serialPath }

        // The var property already generates a JVM setter setBaudRate(Int), so the chainable
        // function is renamed to avoid a signature clash and Java sees it as withBaudRate.
        @JvmName("withBaudRate")
        fun setBaudRate(baudRate: Int) = apply { this.baudRate = baudRate }

        @JvmName("withCallback")
        fun setCallback(callback: ISerialDataCallback?) = apply { this.callback = callback }

        @JvmName("withFrameDataLength")
        fun setFrameDataLength(frameDataLength: Int) = apply { this.frameDataLength = frameDataLength }

        @JvmName("withReadBufferSize")
        fun setReadBufferSize(readBufferSize: Int?) = apply { this.readBufferSize = readBufferSize }

        @JvmName("withNoAvailableCountSleep")
        fun setNoAvailableCountSleep(noAvailableCountSleep: Int?) = apply { this.noAvailableCountSleep = noAvailableCountSleep }

        @JvmName("withUseDeprecatedMethod")
        fun setUseDeprecatedMethod(useDeprecatedMethod: Boolean) = apply { this.isUseDeprecatedMethod = useDeprecatedMethod }

        @JvmName("withWriteDataInterval")
        fun setWriteDataInterval(writeDataInterval: Int) = apply { this.writeDataInterval = writeDataInterval }

        @JvmName("withRereadCount")
        fun setRereadCount(rereadCount: Int) = apply { this.rereadCount = rereadCount }
        var frameDataLength = 1024
        var readBufferSize: Int? = null


        var isOnlyOpen: Boolean = false


        var writeDataInterval: Int = 0

        var rereadCount: Int = 1


        var rereadInterval: Int = 20



        var isUseDeprecatedMethod: Boolean = false
        // Passes this Builder itself, so later changes to it remain visible through MySerial.
        fun build(): MySerial {
            return MySerial(this)
        }
    }
}
