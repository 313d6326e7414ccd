/*
 * Satisfies INetwork with no effect: every setter returns without doing anything, and
 * getEthernetNetworkConfig always returns null, so callers must handle a missing ethernet
 * configuration.
 */
package com.zenretra.face.system.network

import com.zenretra.face.basesystem.network.INetwork
import com.zenretra.face.basesystem.network.NetworkConfig

class RemoteNetwork : INetwork {

    override fun setEthernetStaticIp(ip: String, mask: String, gateway: String, dns1: String, dns2: String?) {
    }

    override fun setEthernetStaticDhcp() {
    }

    override fun getEthernetNetworkConfig(): NetworkConfig? {
        return null
    }

    override fun setWifiStaticIp(ssid: String, ip: String, mask: String, gateway: String, dns1: String, dns2: String?) {

    }

    override fun setWifiDhcp(ssid: String) {

    }
}
