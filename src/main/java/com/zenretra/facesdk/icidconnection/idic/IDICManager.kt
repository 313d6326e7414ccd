/*
 * Singleton that builds one reader through IDCardReadFactory on first use and returns that same
 * object for both ID and IC reading. Only the Activity from the first call reaches the factory;
 * later calls reuse the cached reader and ignore theirs. IC access is offered only for the listed
 * module types and only when the reader also implements ICardRead.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.app.Activity
import com.zenretra.facesdk.icidconnection.IDCardReadFactory
import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType

class IDICManager private constructor() {

    companion object {
        @Volatile
        private var INSTANCE: IDICManager? = null

        @JvmStatic
        fun instance() : IDICManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: IDICManager().also { INSTANCE = it }
            }
    }

    // 读取IDIC的对象
    private var mIIDCardRead : IIDCardRead? = null

    /**
     * 获取IC,ID读取对象
     */
    fun getIDCardRead(activity: Activity) : IIDCardRead {
        // 获取ID_IC/EID对象
        initIDCardRead(activity)

        // The non-null assertion depends on the factory having returned a reader.
        return mIIDCardRead!!
    }

    /**
     * 获取IC读取对象
     */
    fun getICCardRead(activity: Activity) : ICardRead? {
        // Any other module type gets null here, even when a reader already exists.
        if (idCardModuleType == IDCardModuleType.MODULE_TYPE_ID_IC
            || idCardModuleType == IDCardModuleType.MODULE_TYPE_EID
            || idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO
            || idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_TTL
            || idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_THREE) {
            // 获取ID_IC/EID对象
            initIDCardRead(activity)

            if (mIIDCardRead != null && mIIDCardRead is ICardRead)
                return mIIDCardRead as ICardRead
        }

        return null
    }

    /**
     * 创建IDIC的对象
     */
    private fun initIDCardRead(activity: Activity) {
        if (mIIDCardRead != null)
            return

        val idCardReadFactory = IDCardReadFactory()
        mIIDCardRead = idCardReadFactory.getIDCardRead(activity)
    }
}
