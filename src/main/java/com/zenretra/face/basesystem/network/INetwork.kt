package com.zenretra.face.basesystem.network

/**
 * Implementers inherit setWifiStaticIpRK from IRKNetwork with an empty default body, so a class
 * that does not override it ignores that call without any error.
 */
interface INetwork : IRKNetwork {

    /**
     * 静态ip 有线网络
     * @param ip              The IP address.
     * @param mask            The subnet mask.
     * @param gateway         Default gateway used for configured routes.
     * @param dns1            First DNS address to use target and all interfaces in
     *                        this link.
     * @param dns2            Second DNS address to use for all interfaces in this link
     */

    fun setEthernetStaticIp(
        ip: String,
        mask: String,
        gateway: String,
        dns1: String,
        dns2: String? = null
    )

    /**
     * dhcp 有线网络
     */
    fun setEthernetStaticDhcp()

    /**
     * DHCP 无线网络
     */
    fun setWifiDhcp(ssid: String)

    /**
     *  静态ip 无线网络
     */
    fun setWifiStaticIp(
        ssid: String,
        ip: String,
        mask: String,
        gateway: String,
        dns1: String,
        dns2: String? = null
    )

    /**
     * 获取有线网络配置信息
     */
    fun getEthernetNetworkConfig(): NetworkConfig?
}
