/*
 * Holds the shared ID-card state and helpers: the folder for the reader's data files, the fixed
 * user id, and one global record of which module type was found. copyIDCardReadFile and
 * isIDCardReadFileExists put the two files in place and check for them. checkIDCardModule sorts a
 * USB device into a type once, trying each detector in turn.
 */
package com.zenretra.facesdk.icidconnection.idcard

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Environment
import com.zenretra.facesdk.icidconnection.eid.EIDCardRead
import com.zenretra.facesdk.icidconnection.eidthree.EIDCardThreeRead
import com.zenretra.facesdk.icidconnection.eidtwo.EIDCardTwoRead
import com.zenretra.facesdk.other.usb.isIDCardReader
import com.zenretra.facesdk.utils.FileUtil
import java.io.File

/**
 * Computed once, when this file's class is first loaded, from the external storage root.
 */
val ID_CARD_ROOT_FOLDER = Environment.getExternalStorageDirectory().absolutePath + "/wltlib"

/**
 * 读取身份证的用户id
 */
const val ID_CARD_USER_ID = "ID000001"

/**
 * 检测到的身份证设备类别
 */
var idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST

/**
 * 是否存在老架构的身份证和钱包模块
 */
fun isExistsIDCardAndICCardModule() =
    idCardModuleType == IDCardModuleType.MODULE_TYPE_ID_IC

fun copyIDCardReadFile(context: Context) {
    val rootFolder = ID_CARD_ROOT_FOLDER
    val baseDatFilePath = "$rootFolder/base.dat"
    val licenseFilePath = "$rootFolder/license.lic"

    // Each file is copied from assets only when it is missing, so an existing copy is never
    // overwritten.
    if (!File(baseDatFilePath).exists()) {
        FileUtil.copyFileByAssets(context, "base.dat", "base.dat", rootFolder)
    }
    if (!File(licenseFilePath).exists()) {
        FileUtil.copyFileByAssets(context, "license.lic", "license.lic", rootFolder)
    }
}

/**
 * 身份证读取需要的文件是否存在
 */
fun isIDCardReadFileExists(): Boolean {
    val rootFolder = ID_CARD_ROOT_FOLDER
    val baseDatFilePath = "$rootFolder/base.dat"
    val licenseFilePath = "$rootFolder/license.lic"

    if (!File(baseDatFilePath).exists()) {
        return false
    }
    if (!File(licenseFilePath).exists()) {
        return false
    }
    return true
}

/**
 * 判断是否包含身份证模块
 */
fun isIDCardAndICCardModule(device: UsbDevice?): Boolean{
    if(device == null){
        return false
    }
    val vendorId: Int = device.vendorId
    val productId: Int = device.productId
    // A device matches only with this exact vendor and product id pair plus a product name that
    // either contains both USB2.0 and Serial, ignoring case, or starts with the case-sensitive
    // prefix below. For example, USB2.0-Serial matches, while a null name does not.
    return when{
        // 身份证、自带的ic卡读卡器
        vendorId == 6790 && productId == 29987 -> {
            when (device.productName) {
                null -> false
                // N513 idCard & IccCard R10
                else -> (device.productName!!.contains("USB2.0", true) &&
                        device.productName!!.contains("Serial", true)) ||
                        device.productName!!.startsWith("N513 idCard")
            }
        }
        else -> false
    }
}

/**
 * 检测哪类型的身份证模块
 */
fun checkIDCardModule(device: UsbDevice?) {
    // The type is set at most once: after a match, later calls return at once. With no match it
    // stays MODULE_TYPE_NOT_EXIST, so another device can still be checked.
    if (idCardModuleType != IDCardModuleType.MODULE_TYPE_NOT_EXIST) {
        return
    }

    // Detectors are tried in this order and the first match wins, so a device that several
    // detectors accept gets the earliest type.
    if (isIDCardAndICCardModule(device)) {
        // 老架构的身份证模块
        idCardModuleType = IDCardModuleType.MODULE_TYPE_ID_IC
        return
    }
    if (EIDCardRead.isEidDevice(device)) {
        //  葫芦模块
        idCardModuleType = IDCardModuleType.MODULE_TYPE_EID
        return
    }
    if (EIDCardTwoRead.isEIDCardTwoDevice(device)) {
        // 电子身份证两代
        idCardModuleType = IDCardModuleType.MODULE_TYPE_EID_TWO
        return
    }

    if (EIDCardTwoRead.isEIDCardTwoSAMDevice(device)) {
        // 电子身份证两代SAM
        idCardModuleType = IDCardModuleType.MODULE_TYPE_EID_TWO_SAM
        return
    }

    if (EIDCardThreeRead.isEIDCardThreeDevice(device)) {
        idCardModuleType = IDCardModuleType.MODULE_TYPE_EID_THREE
        return
    }


    if (isIDCardReader(device)) {
        idCardModuleType = IDCardModuleType.MODULE_TYPE_COMMON
        return
    }
}
