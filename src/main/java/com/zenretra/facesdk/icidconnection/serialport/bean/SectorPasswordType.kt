/*
 * Selects which of a sector's two keys, A or B, authenticates access.
 */
package com.zenretra.facesdk.icidconnection.serialport.bean

enum class SectorPasswordType {
    ///A密码
    PASSWORD_A,
    ///B密码
    PASSWORD_B
}
