/*
 * Wraps one UsbDevice as a single UsbSerialPort. open scans every interface, claiming each one,
 * and picks a control interface and the bulk IN and OUT endpoints. setParameters sends the CDC
 * line coding and raises DTR and RTS over control transfers. read and write are bulk transfers,
 * and close releases the interfaces. Every operation except open needs the connection that open
 * stores.
 */
package com.zenretra.facesdk.other.hid.postserialport.usbserial

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

/**
 * USB CDC-ACM 串口驱动：一个设备一个端口，控制接口设置波特率，数据接口收发 bulk 数据
 */
class ESCdcAcmSerialDriver(val device: UsbDevice) {

    val ports: List<UsbSerialPort> = listOf(AcmPort())

    private inner class AcmPort : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var control: UsbInterface? = null
        private var readEndpoint: UsbEndpoint? = null
        private var writeEndpoint: UsbEndpoint? = null

        override fun open(connection: UsbDeviceConnection) {
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                // Only the first communications-class interface becomes the control interface;
                // later ones are claimed but get no control requests.
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_COMM && control == null) {
                    control = usbInterface
                }
                for (e in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(e)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    // Only bulk endpoints count, and the first IN and first OUT found across all
                    // interfaces win, whichever interface holds them.
                    if (endpoint.direction == UsbConstants.USB_DIR_IN && readEndpoint == null) readEndpoint = endpoint
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT && writeEndpoint == null) writeEndpoint = endpoint
                }
                // The claim uses force, detaching a kernel driver if one is bound. On failure, the
                // interfaces before index i are released before the throw.
                if (!connection.claimInterface(usbInterface, true)) {
                    releaseInterfaces(connection, i)
                    throw IOException("Could not claim interface $i")
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                releaseInterfaces(connection, device.interfaceCount)
                throw IOException("No bulk endpoints")
            }
            // The connection is stored last, so the other calls throw Port not open unless open
            // completed.
            this.connection = connection
        }

        private fun releaseInterfaces(conn: UsbDeviceConnection, count: Int) {
            for (i in 0 until count) conn.releaseInterface(device.getInterface(i))
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val conn = connection ?: throw IOException("Port not open")
            val stop = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
            // This is the seven-byte CDC line coding: the baud rate as four little-endian bytes,
            // then stop bits, parity and data bits. For example, 9600 (0x2580) starts 80 25 00 00.
            val lineCoding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                stop.toByte(), parity.toByte(), dataBits.toByte()
            )
            // The request is addressed to the control interface's number, or to interface 0 when
            // open found no communications-class interface.
            val index = control?.id ?: 0
            if (conn.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, index, lineCoding, lineCoding.size, 1000) < 0) {
                throw IOException("SET_LINE_CODING failed")
            }
            conn.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, DTR_RTS, index, null, 0, 1000)
        }

        override fun read(buffer: ByteArray, timeoutMillis: Int): Int {
            val conn = connection ?: throw IOException("Port not open")
            // A failed or timed-out transfer returns a negative value, which is reported here as 0
            // bytes read.
            return conn.bulkTransfer(readEndpoint, buffer, buffer.size, timeoutMillis).coerceAtLeast(0)
        }

        override fun write(buffer: ByteArray, timeoutMillis: Int) {
            val conn = connection ?: throw IOException("Port not open")
            if (conn.bulkTransfer(writeEndpoint, buffer, buffer.size, timeoutMillis) < 0) throw IOException("Write failed")
        }

        override fun close() {
            val conn = connection ?: throw IOException("Port not open")
            // Once the connection is cleared, every port call throws Port not open until open runs
            // again.
            connection = null
            for (i in 0 until device.interfaceCount) conn.releaseInterface(device.getInterface(i))
        }
    }

    private companion object {
        const val REQUEST_TYPE = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        const val DTR_RTS = 0x03
    }
}
