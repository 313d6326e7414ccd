/*
 * Implements INetwork by forwarding each call to one of two device objects from ESSystem:
 * qZhengIFManager for ethernet and qZWifiConfigHelper for Wi-Fi. Ethernet calls return when the
 * manager returns. Wi-Fi changes report their outcome only to a callback that logs it, so callers
 * never learn whether a Wi-Fi change succeeded.
 */
package com.zenretra.face.system.network

import com.mellavex.QZWifiConfigHelper
import com.zenretra.face.basesystem.network.INetwork
import com.zenretra.face.basesystem.network.NetworkConfig
import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.face.system.ESSystem

class RKNetwork : INetwork {

    override fun setEthernetStaticIp(ip: String, mask: String, gateway: String, dns1: String, dns2: String?) {
        ESSystem.instance().qZhengIFManager.setStaticEthernetIp(ip, mask, gateway, dns1, dns2)
    }

    override fun setEthernetStaticDhcp() {
        ESSystem.instance().qZhengIFManager.setEthernetDhcp()
    }

    override fun getEthernetNetworkConfig(): NetworkConfig? {
        val qZhengEthConfig = ESSystem.instance().qZhengIFManager.ethernetConfig
        // Returns null when the manager has no ethernet configuration. Otherwise each missing
        // field becomes an empty string, and a missing assignment mode reads as DHCP.
        return qZhengEthConfig?.let { config ->
            NetworkConfig(
                ip = config.mEthIpAddress ?: "",
                gateway = config.mEthGateway ?: "",
                mask = config.mEthNetmask ?: "",
                mac = config.mEthMac ?: "",
                dns1 = config.mEthdns1 ?: "",
                dns2 = config.mEthdns2 ?: "",
                ipAssignment = config.mIpAssignment ?: "DHCP",
            )
        }
    }

    override fun setWifiStaticIp(ssid: String, ip: String, mask: String, gateway: String, dns1: String, dns2: String?) {
        // Calls setWifiStaticIpRK without a password argument.
        setWifiStaticIpRK(ssid, ip, mask, gateway, dns1, dns2)
    }

    override fun setWifiDhcp(ssid: String) {
        // Only the SSID is passed; the password and all address fields are null.
        ESSystem.instance().qZWifiConfigHelper.setConfiguration(ssid, null, null, null, null, null, null, object :
            QZWifiConfigHelper.QZWifiConfigCallBack {
            override fun onSetConfiguration(result: Boolean) {
                ESLogHelper.sysPrintln("RKNetwork wifi ip setWifiDhcp $result")
            }
        })
    }

    override fun setWifiStaticIpRK(ssid: String, ip: String, mask: String, gateway: String, dns1: String, dns2: String?, password: String?) {
        ESSystem.instance().qZWifiConfigHelper.setConfiguration(ssid, password, ip, mask, gateway, dns1, dns2, object :
            QZWifiConfigHelper.QZWifiConfigCallBack {
            override fun onSetConfiguration(result: Boolean) {
                ESLogHelper.sysPrintln("RKNetwork wifi ip setWifiDhcp $result")
            }
        })
    }
}
