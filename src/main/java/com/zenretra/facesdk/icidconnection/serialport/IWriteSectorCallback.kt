package com.zenretra.facesdk.icidconnection.serialport

/**
 * 串口队一张M1卡数据写入的 结果回调
 */
interface IWriteSectorCallback {
    /**结果回调
     * @param code 状态码  0 写成功  1 扇区密码错误  2 防碰撞有错误  3 选卡失败 4 读扇区失败  10 未知错误
     * */
    fun onResult(code: Int, msg: String)

    /**
     * These values mirror the codes listed on onResult; 5 to 9 are not defined here.
     */
    companion object {
        /** 写成功*/
        const val CODE_SUCCESS = 0

        /**  扇区密码错误 */
        const val CODE_SECTOR_WRONG_PASSWORD = 1

        /**  防碰撞有错误 */
        const val CODE_ANTI_COLLISION_FAILURE = 2

        /**  选卡失败 */
        const val CODE_CARD_SELECTION_FAILED = 3

        /** 读扇区失败 */
        const val CODE_READ_BLOCK_FAILED = 4

        /** 未知错误 */
        const val CODE_UNKNOWN = 10
    }
}
