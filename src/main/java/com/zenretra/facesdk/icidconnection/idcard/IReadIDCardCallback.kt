/*
 * Receives ID-card read events. Only onReadResult must be implemented; onInitSuccess and
 * onReadFailure do nothing unless overridden. The companion lists failure codes for onReadFailure.
 */
package com.zenretra.facesdk.icidconnection.idcard

interface IReadIDCardCallback {

    /**
     * result defaults to null, so a caller may report without card data.
     */
    fun onReadResult(result: IDCardInfo? = null)

    fun onInitSuccess(samId: String) {
    }

    /**
     * @param code 错误码，参见 FAILURE_CODE_
     */
    fun onReadFailure(code: Int, msg: String) {

    }

    companion object {
        /**
         * 初始化失败
         */
        const val FAILURE_CODE_INIT_FAILURE = 1

        /**
         * 葫芦身份证初始化失败 - 网络错误
         */
        const val FAILURE_EID_CODE_NETWORK_ERROR = 10

        /**
         * 葫芦身份证初始化失败 - 解码失败
         */
        const val FAILURE_EID_CODE_DECODING_FAILED = 11

        /**
         * 葫芦身份证初始化失败 - 鉴权失败
         */
        const val FAILURE_EID_CODE_UNAUTHORIZED = 20

        /**
         * 葫芦身份证初始化失败 - 错误待重启
         */
        const val FAILURE_EID_CODE_ERROR_PLEASE_REBOOT = 30

        /**
         * 四方葫芦电子身份证2.0初始化失败
         */
        const val FAILURE_EID_TWO_NEW_UNAUTHORIZED = 50
    }
}
