/*
 * Request to write data to a card from a start sector and block.
 */
package com.zenretra.facesdk.icidconnection.serialport.bean

data class WriteCardInfo(
    ///开始扇区
    var sector: Int,
    ///开始块
    var block: Int,
    ///密码类型
    var passwordType: SectorPasswordType,
    ///密码
    var password: String,
    ///写入的数据
    var data:List<String>,
) {

    /**
     * An empty data list still passes.
     */
    fun isValid(): Boolean {
        return sector >= 0 && block >= 0 && password.isNotEmpty()
    }
}
