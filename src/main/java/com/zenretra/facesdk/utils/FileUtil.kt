/*
 * Groups static file helpers: creating directories, converting between Base64 text and files,
 * deleting files or directory trees, copying an asset once, and saving a Bitmap as JPEG.
 * base64ToFile relies on deleteFile to clear the target before writing. base64ToFile and
 * copyFileByAssets log failures instead of throwing, while getBase64ByFilePath and saveBitmap
 * declare IOException.
 */
package com.zenretra.facesdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FileUtil {
    companion object {
        /**
         * 文件夹目录不存在则自动帮助创建目录
         * @param path 目录地址
         */
        @JvmStatic
        fun createIfNotExists(path: String) {
            val mediaStorage = File(path)
            val isExist = mediaStorage.exists()
            if (!isExist) {
                // mkdirs also creates missing parent directories; its result is ignored, so a
                // failed creation goes unreported.
                mediaStorage.mkdirs()
            }
        }

        /**
         * base64 字符类型转File
         * @param base64Str base64字符数据
         * @param path 转换生成的文件
         */
        fun base64ToFile(base64Str: String, path: File): Boolean {
            var flag = true
            try {
                // Base64解码
                val bytes = Base64.decode(base64Str, 0)
                for (i in bytes.indices) {
                    if (bytes[i] < 0) { // 调整异常数据
                        bytes[i] = (bytes[i] + 256).toByte()
                    }
                }
                // Clears whatever is at the path first, including a whole directory tree, so
                // FileOutputStream can create a fresh file.
                deleteFile(path)
                FileOutputStream(path).use { fos ->
                    fos.write(bytes)
                    fos.flush()
                }
            } catch (e: FileNotFoundException) {
                "异常 --- ${android.util.Log.getStackTraceString(e)}".logInfo()
                flag = false
            } catch (e: IOException) {
                "异常 --- ${android.util.Log.getStackTraceString(e)}".logInfo()
                flag = false
            } catch (e: Exception) {
                "异常 --- ${android.util.Log.getStackTraceString(e)}".logInfo()
                flag = false
            }
            return flag
        }

        /**
         * 将文件转换成Base64字符串
         * @param file 要转换的文件
         */
        @JvmStatic
        @Throws(IOException::class)
        fun getBase64ByFilePath(file: File?): String {
            // Every unusable case returns an empty string instead of throwing: null, missing, not
            // a regular file, unreadable, or zero bytes read.
            return if (file == null) {
                ""
            } else if (!file.exists()) {
                ""
            } else if (!file.isFile) {
                ""
            } else if (!file.canRead()) {
                ""
            } else {
                val inputFile = FileInputStream(file)
                val buffer = ByteArray(inputFile.available())
                inputFile.read(buffer)
                inputFile.close()
                if (buffer.isEmpty()) {
                    ""
                } else {
                    // DEFAULT wraps the output with line breaks, so the string spans several lines
                    // for larger files.
                    Base64.encodeToString(buffer, Base64.DEFAULT)
                }
            }
        }

        /**
         * 删除文件 递归方式
         * @param file 删除文件
         */
        @JvmStatic
        fun deleteFile(file: File?) {
            if (file == null) {
                return
            }
            if (!file.exists()) {
                return
            }
            if (file.isFile) {
                file.delete()
            } else if (file.isDirectory) {
                val nameList = file.listFiles()
                // listFiles gives null on an I/O error; in either case the directory itself is
                // then deleted.
                if (nameList == null || nameList.isEmpty()) {
                    file.delete()
                } else {
                    for (f in nameList) {
                        deleteFile(f)
                    }
                    // Children are removed first because File.delete fails on a non-empty
                    // directory.
                    file.delete()
                }
            }
        }

        /**
         * 复制assets下的文件到指定目录
         * @param context 上下文
         * @param fileName assets下的文件名
         * @param saveName 要保存的文件名
         * @param savePath 要保存的文件目录
         */
        fun copyFileByAssets(context: Context, fileName: String, saveName: String, savePath: String) {
            val file = File(savePath)
            if (!file.exists()) {
                // mkdir creates only the last level; if parents are missing, the stream open below
                // throws and the catch handles it.
                file.mkdir()
            }
            try {
                val of = File("$savePath/$saveName")
                // A non-empty existing file counts as already copied; a zero-length one is
                // rewritten.
                if (of.exists() && of.length() > 0L) {
                    "复制文件：$saveName 已经存在  ".logInfo()
                    return
                }

                FileOutputStream(of).use { osf ->
                    context.resources.assets.open(fileName).use { isf ->
                        val buffer = ByteArray(1024)
                        var len = 0
                        // The first pass writes zero bytes, then each read refills the buffer
                        // until read returns -1 at the end of the asset.
                        while (len != -1) {
                            osf.write(buffer, 0, len)
                            len = isf.read(buffer)
                        }
                    }
                }
            } catch (e: Exception) {
                "复制文件异常：${android.util.Log.getStackTraceString(e)}".logInfo()
                // Removes a partial copy so the length check above does not skip the next attempt.
                File("$savePath/$saveName").delete()
            }
        }

        /**
         * 保存图片 内部调用 IO密集型流 -必须在子线程中执行
         * @param savePath Bitmap 保存路径
         * @param bitmap 图片bitmap
         * @param quality  保存质量 100无损
         * @return 是否保存成功
         */
        @Throws(IOException::class)
        fun saveBitmap(savePath: String, bitmap: Bitmap, quality: Int = 100): Boolean {
            var bos: BufferedOutputStream? = null
            return try {
                val saveFile = File(savePath)
                if (!saveFile.exists()) {
                    saveFile.createNewFile()
                }
                bos = BufferedOutputStream(FileOutputStream(savePath))
                // Always encodes JPEG whatever the file extension; quality runs from 0 to 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                true
            } catch (e: Exception) {
                Log.getStackTraceString(e).logError()
                false
            } finally {
                // Flush and close run even after a failure; an IOException here escapes despite
                // the catch, hence @Throws.
                bos?.flush()
                bos?.close()
            }
        }
    }
}
