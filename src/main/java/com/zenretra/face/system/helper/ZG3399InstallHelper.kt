/*
 * Installs an APK through the platform PackageInstaller in a fixed order: create a session, stream
 * the file into it, then commit it. Each step catches only IOException and prints its trace, so
 * installApk reports nothing back; the commit outcome arrives later as a broadcast to
 * ZGInstallReceiver.
 */
package com.zenretra.face.system.helper

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.zenretra.face.system.ESSystem
import com.zenretra.face.system.receiver.ZGInstallReceiver
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.concurrent.thread

class ZG3399InstallHelper {

    fun installApk(file: File) {
        // The whole sequence runs on a new thread, so installApk returns at once.
        thread {
            val packageInstaller = ESSystem.application().packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setSize(file.length())
            val sessionId = createSession(packageInstaller, params)
            // -1 means createSession hit an IOException; no session exists then, so there is
            // nothing to abandon.
            if (sessionId != -1) {
                val copySuccess = copyApkFile(packageInstaller, sessionId, file.absolutePath)
                if (copySuccess) {
                    install(packageInstaller, sessionId)
                } else {
                    // A failed copy leaves a partly written session; abandoning it discards the
                    // partial data.
                    packageInstaller.abandonSession(sessionId)
                }
            }
        }
    }

    private fun createSession(packageInstaller: PackageInstaller, sessionParams: PackageInstaller.SessionParams): Int {
        return try {
            packageInstaller.createSession(sessionParams)
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        }
    }

    private fun copyApkFile(packageInstaller: PackageInstaller, sessionId: Int, apkFilePath: String): Boolean {
        val file = File(apkFilePath)
        var success = false
        try {
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("app.apk", 0, file.length()).use { out: OutputStream ->
                    FileInputStream(file).use { inputStream ->
                        val buffer = ByteArray(65536)
                        // Copies in 64 KiB chunks until read returns -1; for example, a
                        // 150000-byte file is typically read as 65536, 65536 and 18928 bytes.
                        var bytesRead = inputStream.read(buffer)
                        while (bytesRead != -1) {
                            out.write(buffer, 0, bytesRead)
                            bytesRead = inputStream.read(buffer)
                        }
                    }
                    // fsync pushes the written bytes to storage before the stream closes. success
                    // is set only after it, so an IOException from opening, writing or syncing
                    // leaves it false.
                    session.fsync(out)
                    success = true
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return success
    }

    private fun install(packageInstaller: PackageInstaller, sessionId: Int) {
        try {
            packageInstaller.openSession(sessionId).use { session ->
                val intent = Intent(ESSystem.application(), ZGInstallReceiver::class.java)
                intent.action = Intent.ACTION_PACKAGE_REPLACED
                // Request code 1 with FLAG_UPDATE_CURRENT makes every install reuse the same
                // PendingIntent, updating it rather than creating another.
                val pendingIntent = PendingIntent.getBroadcast(ESSystem.application(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                val intentSender = pendingIntent.intentSender
                session.commit(intentSender)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

}
