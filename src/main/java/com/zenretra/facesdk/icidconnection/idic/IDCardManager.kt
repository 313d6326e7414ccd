/*
 * Caches this caller's IC and ID reader references from the IDICManager singleton, and releases
 * each by stopping its mode and dropping the reference.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.app.Activity
import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead

class IDCardManager {

    // IC卡对象
    private var iICCardRead : ICardRead? = null

    // ID卡对象
    private var iIDCardRead : IIDCardRead? = null

    /**
     * 获取ID卡对象
     */
    fun getIDCardRead(activity: Activity) : IIDCardRead {
        if (iIDCardRead == null)
            iIDCardRead = IDICManager.instance().getIDCardRead(activity)

        return iIDCardRead!!
    }

    /**
     * 释放ID卡对象
     */
    fun releaseReadIDCard() {
        iIDCardRead?.stopReadIDCard()
        iIDCardRead = null
    }

    /**
     * 获取IC卡对象
     */
    fun getEidICCardRead(activity: Activity) : ICardRead? {
        // A null result is not cached, so later calls ask IDICManager again.
        if (iICCardRead == null)
            iICCardRead = IDICManager.instance().getICCardRead(activity)

        return iICCardRead
    }

    /**
     * 释放IC卡对象
     */
    fun releaseReadICCard() {
        // Both references can be the same object, since IDICManager hands out one shared reader
        // for both kinds of reading.
        iICCardRead?.stopRead()
        iICCardRead = null
    }

}
