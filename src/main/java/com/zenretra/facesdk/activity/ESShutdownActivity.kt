/*
 * Full-screen step that announces an imminent reboot, releases the ESSystem helper after five
 * seconds, and then reboots or shuts down after ten seconds, depending on the action extra passed
 * through start().
 */
package com.zenretra.facesdk.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.R
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafeDelayed
import com.zenretra.facesdk.utils.ESFaceUtils

/**
 * 自定义的关机 / 重启窗口
 * */
class ESShutdownActivity : Activity() {

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_REASON = "reason"

        const val ACTION_REBOOT = 0
        const val ACTION_SHUTDOWN = 1

        fun start(context: Context, action: Int, reason: String) {
            val intent = Intent(context, ESShutdownActivity::class.java)
            // Needed because the caller's context may be an Application or a service rather than
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(KEY_ACTION, action)
            intent.putExtra(KEY_REASON, reason)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_es_shutdown)

        // A missing action reads as -1 and takes the else branch, which finishes the activity at
        // once.
        val action = intent.getIntExtra(KEY_ACTION, -1)
        val reason = intent.getStringExtra(KEY_REASON) ?: ""

        sendBroadcast(Intent("com.zenretra.ES_ACTION_ABOUT_TO_REBOOT"))

        if (ESFaceUtils.isGT()) {
            val progressBar = findViewById<View>(R.id.progressBar)
            progressBar?.visibility = View.GONE
            try {
                val idReboot =
                    resources.getIdentifier("reboot_to_update_reboot", "string", "android")
                // getIdentifier returns 0 when the platform has no such string, and in that case
                // the layout's own hint is kept.
                if (idReboot != 0) {
                    findViewById<TextView>(R.id.tvHint)?.text = getString(idReboot)
                }
            } catch (ignore: Exception) {
            }
        }

        // The five-second release is scheduled ahead of the ten-second power action, so the helper
        // is released before the reboot or shutdown is requested.
        mainSafeDelayed(this, 5000, SafeRunnable {
            ESSystem.instance().release()
        })

        when (action) {
            ACTION_REBOOT -> {
                mainSafeDelayed(this, 10000, SafeRunnable {
                    ESSystem.instance().systemManager.reboot(reason)
                })
            }
            ACTION_SHUTDOWN -> {
                mainSafeDelayed(this, 10000, SafeRunnable {
                    ESSystem.instance().systemManager.shutDownRK(reason)
                })
            }
            else -> {
                finish()
            }
        }
    }
}
