/*
 * Routes NFC reading of ID cards and IC cards through one lazily built reader that both kinds of
 * read share. The first start call builds it: EIDCardTwoRead when the configured module type is
 * MODULE_TYPE_EID_TWO_NFC, NFCHelperTwo otherwise. It stays cached until release. Stop calls and
 * onNewIntent do nothing until a start call has built the reader. release stops both reads and
 * then drops the reader, so the next start builds a new one and checks the module type again.
 */
package com.zenretra.facesdk.icidconnection.nfc

import android.content.Intent
import com.zenretra.facesdk.icidconnection.eidtwo.EIDCardTwoRead
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.icidconnection.idic.BaseIDICManager

/**
 * ic和id帮助类，封装两个帮助类
 * */
object NFCReadHelper {
    /**
     * One reader backs both ID and IC reads; it is null before the first start call and after
     * release.
     */
    private var mNFCHelperTwo: BaseIDICManager? = null

    /**初始化IC帮助类*/
    private fun initNFCHelper(){
        // The module type is checked only when the reader is built, so a later change takes effect
        // only after release.
        if (mNFCHelperTwo == null) {
            mNFCHelperTwo = if (idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_NFC) {
                EIDCardTwoRead()
            } else {
                NFCHelperTwo()
            }

        }
    }

    /**
     * 读取身份证开始
     * @param readIDCardCallback 结果 回调
     * */
    fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        initNFCHelper()
        mNFCHelperTwo?.startReadIDCard(readIDCardCallback = readIDCardCallback)
    }

    /**读取身份证结束*/
    fun stopReadIDCard() {
        mNFCHelperTwo?.stopReadIDCard()
    }

    /**
     * 读IC卡开始
     * @param readCardCallback 结果 回调
     * */
    fun startReadICCard(readCardCallback: IReadCardCallback) {
        initNFCHelper()
        mNFCHelperTwo?.startRead(readCardCallback = readCardCallback)
    }

    /**读IC卡结束*/
    fun stopReadICCard() {
        mNFCHelperTwo?.stopRead()
    }

    /**释放 IC 和 ID  NFC读取器相关工具类(包含停止读取)*/
    fun release() {
        // Both stops must run before the reference is cleared, or they would reach no reader.
        stopReadIDCard()
        stopReadICCard()
        mNFCHelperTwo = null
    }

    /**
     * 读数据时，回调过来的intent处理。
     * 建议再Activit的onNewIntent里面，调用一下，否则有些小概率情况下读不到卡
     * */
    fun onNewIntent(intent: Intent) {
        // Only the two known reader types get the intent; any other BaseIDICManager ignores it.
        mNFCHelperTwo?.let {
            when(it){
                is EIDCardTwoRead ->it.onNewIntent(intent)
                is NFCHelperTwo ->it.onNewIntent(intent)
                else ->{}
            }
        }
    }

}
