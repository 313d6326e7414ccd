/*
 * Builds paths under an esfacesdk folder on external storage for offline license files, creating
 * the license folder on each read of licenseDirectory.
 */
package com.zenretra.facesdk.helper

import android.os.Environment
import java.io.File

object ESStoreHelper {

    private val esFaceSdkDirectory: String
        get() = Environment.getExternalStorageDirectory().absolutePath + File.separator + "esfacesdk" + File.separator

    /**
     * 本地离线许可证存放目录
     */
    val licenseDirectory: String
        get() {
            // The returned path has no trailing separator, so eidTwoLicenseFilePath adds one
            // before the file name.
            val destFile = File(esFaceSdkDirectory, "license")
            if (!destFile.exists()) {
                destFile.mkdirs()
            }
            return destFile.absolutePath
        }

    /**
     * 人证二代标准证件库比对许可证存放路径
     */
    val eidTwoLicenseFilePath: String
        get() = licenseDirectory + File.separator + "eidtwo.lic"
}
