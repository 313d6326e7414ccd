/*
 * Shared constants: -1 sentinels marking invalid Int, Float and Long values, a data-type code and
 * an action string, all held in the companion object.
 */
package com.zenretra.facesdk.constants

class ESConstants {

    companion object {

        /** 无效的值：Int*/
        const val INVALID_VALUE_INT = -1

        /** 无效的值：Float */
        const val INVALID_VALUE_FLOAT = -1f

        /** 无效的值：Long */
        const val INVALID_VALUE_LONG = -1L

        /** 数据类型-232 */
        const val DATA_TYPE_232 = 0

        const val ACTION_REOPEN_USB = "action_reopen_usb"
    }
}
