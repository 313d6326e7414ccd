/*
 * Finds the current process's name in procfs and checks whether it equals the app's package name,
 * which Android gives the default process.
 */
package com.zenretra.face.basesystem.utils

import android.content.Context
import android.text.TextUtils
import com.zenretra.face.basesystem.other.log.ESLogHelper
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object BaseSystemUtils {

    /**
     * 读取 /proc/[pid]/cmdline 获取进程名称，失败返回 null
     */
    @JvmStatic
    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            // cmdline holds NUL-separated arguments and no newline, so readLine returns the whole
            // content; trimming every char up to a space strips the trailing NUL bytes.
            var processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return null
    }

    fun isMainProcess(context: Context): Boolean {
        val currentProcessName = getProcessName(android.os.Process.myPid())
        ESLogHelper.sysPrintln("Process Name：$currentProcessName")
        // A failed read gives null, which never equals the package name, so failure counts as not
        // main.
        return currentProcessName == context.packageName
    }

}
