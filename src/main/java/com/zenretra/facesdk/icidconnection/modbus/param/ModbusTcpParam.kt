/*
 * Fluent builder for a Modbus TCP master: host, port (default 502) and the encapsulation flag go
 * into IpParameters, and keepAlive (default true) goes to the factory's createTcpMaster. Timeout
 * and retries are forwarded to the base class setters, and each setter returns this for chaining.
 */
package com.zenretra.facesdk.icidconnection.modbus.param

import com.zgkxzx.modbus4And.ModbusFactory
import com.zgkxzx.modbus4And.ModbusMaster
import com.zgkxzx.modbus4And.ip.IpParameters

class ModbusTcpParam : IModbusParam() {

    /**
     * There is no default host and the value is passed on unchecked, so set it before calling
     * createModbusMaster.
     */
    private var host: String? = null
    private var port: Int = 502
    private var encapsulated = false

    private var connected = false
    private var keepAlive = true

    fun setHost(host: String?): ModbusTcpParam {
        this.host = host
        return this
    }

    fun setPort(port: Int): ModbusTcpParam {
        this.port = port
        return this
    }

    fun setEncapsulated(encapsulated: Boolean): ModbusTcpParam {
        this.encapsulated = encapsulated
        return this
    }

    fun setTimeoutValue(timeout: Int): ModbusTcpParam {
        setTimeout(timeout)
        return this
    }

    fun setRetriesValue(retries: Int): ModbusTcpParam {
        setRetries(retries)
        return this
    }

    fun setConnected(connected: Boolean): ModbusTcpParam {
        this.connected = connected
        return this
    }

    fun setKeepAlive(keepAlive: Boolean): ModbusTcpParam {
        this.keepAlive = keepAlive
        return this
    }

    override fun createModbusMaster(): ModbusMaster {
        val mIpParameters = IpParameters()
        mIpParameters.setHost(host)
        mIpParameters.setPort(port)
        // When true, requests are framed as RTU messages carried over TCP rather than with the
        // Modbus TCP header.
        mIpParameters.setEncapsulated(encapsulated)
        return ModbusFactory().createTcpMaster(mIpParameters, keepAlive)
    }
}
