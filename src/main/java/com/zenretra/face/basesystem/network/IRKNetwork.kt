/*
 * Offers an RK Wi-Fi static-IP setter with an empty default body, so implementers may omit it.
 */
package com.zenretra.face.basesystem.network

interface IRKNetwork {
    /**
     *  静态ip 无线网络
     */
    fun setWifiStaticIpRK(
        ssid: String,
        ip: String,
        mask: String,
        gateway: String,
        dns1: String,
        dns2: String? = null,
        password: String? = null
    ) {
    }
}
