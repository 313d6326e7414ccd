package com.zenretra.facesdk.icidconnection.idcard

/**
 * 开始读取身份证的通用接口类
 */
interface IIDCardRead {

    /**
     * 开始读取身份证
     */
    fun startReadIDCard(readIDCardCallback: IReadIDCardCallback)

    /**
     * 停止读取身份证
     */
    fun stopReadIDCard()

}
