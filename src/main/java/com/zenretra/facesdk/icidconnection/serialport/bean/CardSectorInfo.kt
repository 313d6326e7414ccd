/*
 * Read settings for one card sector and block.
 */
package com.zenretra.facesdk.icidconnection.serialport.bean

data class CardSectorInfo(
    var isEnable: Boolean,
    var readSector: Int,
    var readBlock: Int,
    var password: String,
) {
    /**
     * Outside the constructor, so equals, hashCode and copy ignore it.
     */
    var passwordType = SectorPasswordType.PASSWORD_A

    fun isValid(): Boolean {
        return isEnable && readSector >= 0 && readBlock >= 0 && password.isNotEmpty()
    }
}
