/*
 * Writes RK display and camera settings. Camera rotation and facing become persistent system
 * properties, followed by a reboot. Screen orientation is kept in a system property on RK3128 and
 * in a file elsewhere, and is read back from the same place.
 */
package com.zenretra.facesdk.utils

import com.zenretra.face.system.ESSystem
import java.io.File

object ESRKUtils {
    fun setSystemCameraParams(
        rotation: Int,
        camera0Facing: Boolean,
        camera1Facing: Boolean
    ): Boolean {
        if (!ESFaceUtils.isRK())
            return false
        // true maps to "FRONT" and false to "BACK" for each camera index.
        val front = if (camera0Facing) "FRONT" else "BACK"
        val behind = if (camera1Facing) "FRONT" else "BACK"
        ESSystem.instance().systemManager.setSystemProperties("persist.camera.rotation", "$rotation")
        ESSystem.instance().systemManager.setSystemProperties("persist.camera0.facing", front)
        ESSystem.instance().systemManager.setSystemProperties("persist.camera1.facing", behind)
        ESFaceUtils.reboot("change system camera params")
        return true
    }

    /**
     * Relative path, resolved against the process working directory.
     */
    const val ORIENTATION_PATH = "sys/storage/orientation"
    fun setOrientation(value: String): Boolean {
        return try {
            if (ESFaceUtils.isRK3128()) {
                ESSystem.instance().systemManager
                    .setSystemProperties("persist.sf.hwrotation", value.removePrefix("R"))
            } else {
                File(ORIENTATION_PATH).writeText(value)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getOrientation(): String? {
        return try {
            if (ESFaceUtils.isRK3128()) {
                ESSystem.instance().systemManager
                    .getSystemProperties("persist.sf.hwrotation")
            } else {
                // Only the first line is returned; an empty file or any exception gives null.
                File(ORIENTATION_PATH).readLines().getOrNull(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
