/*
 * Request to replace a sector's key, authenticated by the current key of the given type.
 */
package com.zenretra.facesdk.icidconnection.serialport.bean

data class WritePasswordInfo(
    ///开始扇区
    var sector: Int,
    ///密码类型
    var passwordType: SectorPasswordType,
    ///密码
    var password: String,
    ///新密码
    var newPassword: String,
) {

    /**
     * Needs both keys non-empty.
     */
    fun isValid(): Boolean {
        return sector >= 0 && password.isNotEmpty() && newPassword.isNotEmpty()
    }
}
