/*
 * Holds one network configuration as mutable strings, with a readable dump and a basic validity
 * check.
 */
package com.zenretra.face.basesystem.network

/**
 * 网络配置实体类
 */
class NetworkConfig(
    var ip: String,
    var gateway: String,
    var mask: String,
    var mac: String,
    var dns1: String,
    var dns2: String,
    var ipAssignment: String
) {
    override fun toString(): String {
        return "ip:$ip gateway:$gateway mask:$mask mac:$mac dns1:$dns1 dns2:$dns2 ipAssignment:$ipAssignment"
    }

    /**
     * Fails when ip, gateway or mask is empty or all-zero (gateway also rejects "::"), while mac,
     * dns and ipAssignment go unchecked.
     */
    fun isValid(): Boolean {
        if (ip.isEmpty() || ip == "0.0.0.0") {
            return false
        }

        if (gateway.isEmpty() || gateway == "0.0.0.0" || gateway == "::") {
            return false
        }

        if (mask.isEmpty() || mask == "0.0.0.0") {
            return false
        }

        return true
    }
}
