/*
 * Chooses the ID-card reader implementation from the shared idCardModuleType setting, so callers
 * get an IIDCardRead without knowing which hardware module is fitted.
 */
package com.zenretra.facesdk.icidconnection

import android.app.Activity
import com.zenretra.facesdk.icidconnection.eid.EIDCardRead
import com.zenretra.facesdk.icidconnection.eidthree.EIDCardThreeRead
import com.zenretra.facesdk.icidconnection.eidtwo.EIDCardTwoRead
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.IDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IDCardSerialPort
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.idic.IDICReadImpl

class IDCardReadFactory {

    fun getIDCardRead(activity: Activity): IIDCardRead {
        // The module type is read on each call. All three EID_TWO variants share EIDCardTwoRead,
        // and only the ID_IC reader receives the activity. Any other value, including ones added
        // later, falls back to IDCardRead.
        return when (idCardModuleType) {
            IDCardModuleType.MODULE_TYPE_ID_IC -> IDICReadImpl(activity)
            IDCardModuleType.MODULE_TYPE_EID -> EIDCardRead()
            IDCardModuleType.MODULE_TYPE_EID_TWO, IDCardModuleType.MODULE_TYPE_EID_TWO_SAM, IDCardModuleType.MODULE_TYPE_EID_TWO_TTL ->
                EIDCardTwoRead()
            IDCardModuleType.MODULE_TYPE_SERIAL_PORT_TTL -> IDCardSerialPort()
            IDCardModuleType.MODULE_TYPE_EID_THREE -> EIDCardThreeRead()
            else -> IDCardRead()
        }
    }
}
