/*
 * Implements the network interface for ZG3399 devices by passing every Ethernet and Wi-Fi request
 * to the ZG Ethernet and Wi-Fi helpers, along with the application context from ESSystem.
 */
package com.zenretra.face.system.network.zg

import com.zenretra.face.basesystem.network.INetwork
import com.zenretra.face.basesystem.network.NetworkConfig
import com.zenretra.face.system.ESSystem

class ZG3399Network : INetwork {
    override fun setEthernetStaticIp(ip: String, mask: String, gateway: String, dns1: String, dns2: String?) {
        ZGEthernetUtils.setStaticIP(ESSystem.application(), ip, mask, gateway, dns1, dns2)
    }

    override fun setEthernetStaticDhcp() {
        ZGEthernetUtils.setDHCPIP(ESSystem.application())
    }

    override fun getEthernetNetworkConfig(): NetworkConfig? {
        return ZGEthernetUtils.getNetworkInfo(ESSystem.application())
    }

    /**
     * Only the address, mask and gateway reach the Wi-Fi helper; the ssid and both DNS values are
     * not passed on.
     */
    override fun setWifiStaticIp(ssid: String, ip: String, mask: String, gateway: String, dns1: String, dns2: String?) {
        ZGWifiIPUtils.setStaticIP(ESSystem.application(), ip, mask, gateway)
    }

    /**
     * The ssid is not passed on, so the helper gets only the application context.
     */
    override fun setWifiDhcp(ssid: String) {
        ZGWifiIPUtils.setDHCPIP(ESSystem.application())
    }

}
