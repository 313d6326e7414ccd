/*
 * Fluent builder for a Modbus RTU master on a serial line, defaulting to 9600 baud on
 * ESSerialPort.RS485PortRK; each setter returns this for chaining, and timeout and retries go to
 * the base class setters.
 */
package com.zenretra.facesdk.icidconnection.modbus.param

import com.zenretra.facesdk.icidconnection.modbus.ModbusSerialPort
import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zgkxzx.modbus4And.ModbusFactory
import com.zgkxzx.modbus4And.ModbusMaster

class ModbusSerialPortParam : IModbusParam() {

    private var baudRate: Int = 9600
    private var serialPath: String = ESSerialPort.RS485PortRK

    fun setBaudRate(baudRate: Int): ModbusSerialPortParam {
        this.baudRate = baudRate
        return this
    }

    fun setSerialPath(serialPath: String): ModbusSerialPortParam {
        this.serialPath = serialPath
        return this
    }


    fun setTimeoutValue(timeout: Int): ModbusSerialPortParam {
        setTimeout(timeout)
        return this
    }

    fun setRetriesValue(retries: Int): ModbusSerialPortParam {
        setRetries(retries)
        return this
    }

    /**
     * Each call makes a new port wrapper and a new master; the wrapper opens nothing until open()
     * or a stream is requested.
     */
    override fun createModbusMaster(): ModbusMaster {
        val wrapper = ModbusSerialPort(serialPath, baudRate)
        return ModbusFactory().createRtuMaster(wrapper)
    }
}
