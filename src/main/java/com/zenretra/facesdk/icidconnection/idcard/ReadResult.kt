/*
 * Holds one read: dataType says whether cardNumber or idCardInfo carries the data, and both
 * default to null.
 */
package com.zenretra.facesdk.icidconnection.idcard

data class ReadResult(
    var dataType: Int,
    var cardNumber: String? = null,
    var idCardInfo: IDCardInfo? = null
) {

    companion object {
        /**
         * 数据类型为身份证信息
         */
        const val READ_DATA_TYPE_ID_CARD = 1
        /**
         * 数据类型为读卡卡号
         */
        const val READ_DATA_TYPE_CARD_NUMBER = 0
    }

}
